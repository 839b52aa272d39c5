/*
 * Tests the start screen: first-run setup and explanation paging, the register and login tabs with
 * their checks, and login from stored credentials. Accounts are created straight through getBNData
 * with USEREGISTER before the forms are used, so each check runs against a known account.
 * loginToMain is the shared way other screen tests reach a logged-in main screen. Each test starts
 * from a fresh Host.device().
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.altavel.Host;
import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class RemwordActivityTest {
	private RemwordApp app;

	@Before
	public void device() {
		app = Host.device();
	}

	/**
	 * The 4500 ms idle lets first-start preparation finish before any form is touched.
	 */
	private RemwordActivity start() {
		RemwordActivity activity = Robolectric.buildActivity(RemwordActivity.class).setup().get();
		Host.idle(4500);
		return activity;
	}

	private void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void account(String name, String password) {
		app.getBNData(app.USEREGISTER, new String[] { "user_name", "password" }, new String[] { name, password }, null, null);
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Returns null when nothing was started; Robolectric removes each started intent as it is
	 * read, so a second call sees the next one.
	 */
	private String startedScreen(Activity activity) {
		android.content.Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/** Logs in through the form and returns the main screen it opens. */
	static MainInterface loginToMain(RemwordApp app, String name, String password) {
		// Same steps as the tests below: build, wait, create the account, switch to the login tab,
		// fill both fields, submit.
		RemwordActivity activity = Robolectric.buildActivity(RemwordActivity.class).setup().get();
		Host.idle(4500);
		// The account must exist before submitting, or the login is refused as in the
		// wrong-password test.
		app.getBNData(app.USEREGISTER, new String[] { "user_name", "password" }, new String[] { name, password }, null, null);
		activity.findViewById(R.id.rf_frist_login_button).performClick();
		((EditText) activity.findViewById(R.id.rf_username)).setText(name);
		((EditText) activity.findViewById(R.id.rf_password)).setText(password);
		activity.findViewById(R.id.rf_userlogin_button).performClick();
		Host.idle(1000);
		// The cast fails if the login started anything other than the main screen.
		return (MainInterface) Host.follow(activity);
	}

	@Test
	public void firstStartPreparesDataAndPagesThroughExplanation() {
		RemwordActivity activity = start();
		// Setup stores the backup path as "altavel4" under the Host volume and must have created
		// its engine directory.
		String path = new File(Host.volume, "altavel4").getPath();
		assertEquals(path, Constants.SystemSetting.getString("bakpath", ""));
		assertTrue(new File(path, "engine").isDirectory());
		ViewFlipper explain = (ViewFlipper) activity.findViewById(R.id.rf_local_explain);
		// Passes only when rf_remword_welcome is not in the layout at all.
		assertEquals(View.GONE, activity.findViewById(R.id.rf_remword_welcome) == null ? View.GONE : -1);
		// Each fling runs right to left, x 300 to 50, with velocity -1000, so it advances one
		// page: the flipper shows child 1, then 2, and the third fling leaves the explanation for
		// the first-page layout.
		for (int page = 1; page <= 3; page++) {
			activity.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0),
					MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 100, 0), -1000, 0);
			if (page < 3)
				assertEquals(page, explain.getDisplayedChild());
		}
		assertTrue(activity.findViewById(R.id.rf_firstpage_liear).isShown());
	}

	@Test
	public void theTabsShowTheirFormsFromAnExplanationPage() {
		RemwordActivity activity = start();
		click(activity, R.id.rf_frist_reguser_button);
		assertTrue(activity.findViewById(R.id.rf_e_username).isShown());
		click(activity, R.id.rf_frist_login_button);
		assertTrue(activity.findViewById(R.id.rf_username).isShown());
	}

	@Test
	public void registerRefusesEmptyFieldsAndTakenNameThenOpensMain() {
		RemwordActivity activity = start();
		// "alice" already exists, so the register with her name must be refused with a toast
		// naming her.
		account("alice", "x");
		click(activity, R.id.rf_frist_reguser_button);
		// With both fields empty the name check wins, so the name is tested before the password.
		click(activity, R.id.rf_userreger_button);
		assertEquals(app.getString(R.string.usernameNotnull), ShadowToast.getTextOfLatestToast());
		type(activity, R.id.rf_e_username, "alice");
		click(activity, R.id.rf_userreger_button);
		assertEquals(app.getString(R.string.passwordNotnull), ShadowToast.getTextOfLatestToast());
		type(activity, R.id.rf_e_password, "secret");
		click(activity, R.id.rf_userreger_button);
		Host.idle(1000);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("alice"));
		// A refused register must start no screen.
		assertEquals(null, startedScreen(activity));
		// Only the name changes; "secret" stays in the password field from before.
		type(activity, R.id.rf_e_username, "bob");
		click(activity, R.id.rf_userreger_button);
		Host.idle(1000);
		assertEquals(MainInterface.class.getName(), startedScreen(activity));
		// A successful register stores the name under "username" in SystemSetting.
		assertEquals("bob", Constants.SystemSetting.getString("username", ""));
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPasswordThenOpensMainWithThreeTabs() {
		RemwordActivity activity = start();
		account("carol", "pw");
		click(activity, R.id.rf_frist_login_button);
		click(activity, R.id.rf_userlogin_button);
		assertEquals(app.getString(R.string.usernameNotnull), ShadowToast.getTextOfLatestToast());
		type(activity, R.id.rf_username, "carol");
		click(activity, R.id.rf_userlogin_button);
		assertEquals(app.getString(R.string.passwordNotnull), ShadowToast.getTextOfLatestToast());
		type(activity, R.id.rf_password, "bad");
		click(activity, R.id.rf_userlogin_button);
		Host.idle(1000);
		assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
		assertEquals(null, startedScreen(activity));
		type(activity, R.id.rf_password, "pw");
		click(activity, R.id.rf_userlogin_button);
		Host.idle(1000);
		// A successful login must set both IsChangeUser flags.
		assertTrue(app.IsChangeUser1 && app.IsChangeUser2);
		MainInterface main = (MainInterface) Host.follow(activity);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.pager);
		// The main screen's pager holds three tabs.
		assertEquals(3, pager.getAdapter().getCount());
	}

	@Test
	public void storedCredentialsLogInAtStartAndABadStoredPasswordIsCleared() {
		// The first start runs setup before credentials are stored, so the next start goes
		// straight to the stored login.
		start();
		account("dave", "pw");
		// Stored name and password make the next start log in without the form.
		Constants.editor.putString("username", "dave").putString("userpass", "pw").commit();
		RemwordActivity activity = Robolectric.buildActivity(RemwordActivity.class).setup().get();
		Host.idle(4500);
		assertEquals(MainInterface.class.getName(), startedScreen(activity));

		// Only the password is replaced, so the refusal comes from it alone; the start must show
		// LoginFalse, clear userpass and start nothing.
		Constants.editor.putString("userpass", "stale").commit();
		activity = Robolectric.buildActivity(RemwordActivity.class).setup().get();
		Host.idle(4500);
		assertEquals(app.getString(R.string.LoginFalse), ((android.widget.TextView) activity.findViewById(R.id.rf_alreadylogin_text)).getText().toString());
		// The default "x" tells a cleared empty value apart from a removed key.
		assertEquals("", Constants.SystemSetting.getString("userpass", "x"));
		assertEquals(null, startedScreen(activity));
	}
}
