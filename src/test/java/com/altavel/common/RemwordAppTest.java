/*
 * Checks the app object against its local engine. Before each test, app.path is pointed at an
 * altavel4 folder in the files dir and the service is started. One test registers and logs in a
 * user and reads the default system settings. It then changes play_count with a raw request and
 * checks that the change and a dictlastid appended only in memory both survive a reload. The other
 * stops the engine after registering and expects a login over a new SocketClient to succeed.
 */
package com.altavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altavel.socket.SocketClient;

import java.io.File;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemwordAppTest {
	private RemwordApp app;

	@Before
	public void openEngine() {
		app = (RemwordApp) RuntimeEnvironment.getApplication();
		app.path = new File(app.getFilesDir(), "altavel4").getPath();
		app.IniService("ini");
	}

	/**
	 * Replies carry an ok field; a login counts as success above 0, and the socket login must give
	 * exactly 1.
	 */
	private int ok(BasicBSONObject reply) {
		return reply.getInt("ok");
	}

	@Test
	public void systemSettingsHaveDefaultsAndKeepWhatIsSet() {
		app.username = "erin";
		app.userpass = "pw";
		app.getBNData(app.USEREGISTER, new String[] { "user_name", "password" }, new String[] { "erin", "pw" }, null, null);
		assertTrue(ok(app.UserLogin()) > 0);
		app.GetSystemSetting();
		assertEquals(1, app.DefaultSetting.getInt("play_count"));
		assertEquals(1000, app.DefaultSetting.getInt("play_delay"));
		// dictlastid is set only in the in-memory DefaultSetting, and the assertion below requires
		// the reload to keep it.
		app.DefaultSetting.append("dictlastid", "g1");
		app.sendMsg(BSON.encode(new BasicBSONObject("opt", app.SET_SYSTEM_SETTING).append("play_count", 5)));
		app.GetSystemSetting();
		assertEquals(5, app.DefaultSetting.getInt("play_count"));
		assertEquals("g1", app.DefaultSetting.getString("dictlastid"));
	}

	@Test
	public void aRequestToAnEngineWithoutOpenDataIsAnsweredAfterReopeningAndAccountsOutlastARestart() {
		app.getBNData(app.USEREGISTER, new String[] { "user_name", "password" }, new String[] { "fred", "pw" }, null, null);
		engine.Engine.stop();
		SocketClient client = new SocketClient(app);
		BasicBSONObject login = new BasicBSONObject("opt", app.USERLOGIN).append("user_name", "fred").append("password", "pw");
		assertEquals(1, ok(client.sendMsg(BSON.encode(login))));
		client.closeSocket();
	}
}
