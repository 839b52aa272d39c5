/*
 * Tests leaving the main screen. A single back press only shows the "press again to exit" toast,
 * and a second back press finishes the screen. Menu item 14 opens the exit dialog. With its
 * checkbox ticked, confirming finishes the screen and clears the saved password, so the next
 * RemwordActivity start shows the guest screen's first-login button.
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.CheckBox;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.altavel.Host;
import com.altavel.common.RemwordApp;
import com.altavel.dialog.ButtonDialog;
import com.altavel.util.Constants;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class MainInterfaceTest {
	private RemwordApp app;

	@Before
	public void device() {
		app = Host.device();
	}

	private void back(android.app.Activity activity) {
		// Only an ACTION_DOWN event is dispatched, so each call counts as one back press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backTwiceLeavesTheMainScreen() {
		MainInterface main = RemwordActivityTest.loginToMain(app, "gina", "pw");
		back(main);
		assertEquals(app.getString(R.string.againexit), ShadowToast.getTextOfLatestToast());
		assertTrue(!main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void completeExitWithLogOutClearsThePasswordAndTheNextStartIsAGuest() {
		MainInterface main = RemwordActivityTest.loginToMain(app, "hank", "pw");
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, 14, 0, 0, ""));
		ButtonDialog dialog = (ButtonDialog) ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.rf_nocaution_check)).setChecked(true);
		dialog.confirm.performClick();
		assertTrue(main.isFinishing());
		// The default "x" separates a password stored as empty from a missing key.
		assertEquals("", Constants.SystemSetting.getString("userpass", "x"));
		RemwordActivity guest = Robolectric.buildActivity(RemwordActivity.class).setup().get();
		Host.idle(4500);
		assertNotNull(guest.findViewById(R.id.rf_frist_login_button));
		// On the guest screen a single back press finishes the activity.
		back(guest);
		assertTrue(guest.isFinishing());
	}
}
