/*
 * Runs OfflineResourceThread on dictionaries (type 0) and image packs (type 2), collecting what it
 * posts to a main-looper handler, then downloads one pack through OfflineDownThreadPool and
 * deletes it.
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.altavel.Host;
import com.altavel.bean.localvoice.VoiceData;
import com.altavel.common.RemwordApp;
import com.altavel.tools.thread.OfflineDownThreadPool;
import com.altavel.tools.thread.OfflineResourceThread;

import java.util.ArrayList;
import java.util.List;

import org.bson.BasicBSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineResourcesTest {
	/**
	 * Each message is copied because Looper recycles the original after handleMessage returns.
	 */
	private final List<Message> got = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			Message copy = new Message();
			copy.copyFrom(msg);
			got.add(copy);
		}
	};
	private RemwordApp app;

	/**
	 * Sets actionFlag 2 plus one key and value, starts the thread, idles 500 ms and returns the
	 * last message posted; it throws if nothing was posted.
	 */
	private Message run(int type, int action, String key, Object value) {
		OfflineResourceThread thread = new OfflineResourceThread(handler, app, type);
		thread.voiceAction = action;
		thread.data.append("actionFlag", 2).append(key, value);
		got.clear();
		thread.start();
		Host.idle(500);
		return got.get(got.size() - 1);
	}

	@Test
	public void unpaidDictionaryIsRefusedAnImagePackIsAddedDownloadedAndDeleted() {
		app = Host.device();
		RemwordActivityTest.loginToMain(app, "olga", "pw");

		// Action 6 lists dictionaries. Action 5 on the first is refused with what 7 and arg2 0,
		// action 0 lists none, and action 7 for d1 returns two items.
		List<?> dicts = (List<?>) run(0, 6, "x", 0).obj;
		Message refused = run(0, 5, "voice", dicts.get(0));
		assertEquals(7, refused.what);
		assertEquals(0, refused.arg2);
		assertTrue(((List<?>) run(0, 0, "x", 0).obj).isEmpty());
		assertEquals(2, ((List<?>) run(0, 7, "dict_id", "d1").obj).size());

		// Action 5 on image row 1 gives arg2 1. The download's first message has what 3 and its
		// last has what 1 with arg2 1. The local list then shows progress 1.0, and action 2 by id
		// empties it.
		BasicBSONObject image = (BasicBSONObject) ((List<?>) run(2, 6, "x", 0).obj).get(1);
		assertEquals(1, run(2, 5, "voice", image).arg2);
		VoiceData data = new VoiceData();
		data.voiceid = image.getString("id");
		got.clear();
		OfflineDownThreadPool.downdata(data, handler, app, 2);
		Host.idle(3000);
		assertEquals(3, got.get(0).what);
		assertEquals(1, got.get(got.size() - 1).what);
		assertEquals(1, got.get(got.size() - 1).arg2);
		BasicBSONObject local = (BasicBSONObject) ((List<?>) run(2, 0, "x", 0).obj).get(0);
		assertEquals(1.0, local.getDouble("progress"), 0);
		run(2, 2, "id", image.getString("id"));
		assertTrue(((List<?>) run(2, 0, "x", 0).obj).isEmpty());
	}
}
