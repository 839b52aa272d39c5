/*
 * Robolectric tests of the about screen opened from the main screen's menu, the feedback form it
 * opens, and how each AboutRemword swaps the JVM's default crash handler on create and destroy.
 * Each test starts from Host.device() and moves between screens with Host.follow.
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.altavel.Host;
import com.altavel.common.RemwordApp;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class AboutRemwordTest {
	@Test
	public void aboutSharesByMessageAndItsFeedbackFormRefusesEmptyTextAndSends() {
		RemwordApp app = Host.device();
		// Item 13 of the main options menu starts AboutRemword, which Host.follow builds and
		// returns.
		MainInterface main = RemwordActivityTest.loginToMain(app, "amy", "pw");
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, 13, 0, 0, ""));
		AboutRemword about = (AboutRemword) Host.follow(main);
		assertEquals("当前版本：4.1", ((TextView) about.findViewById(R.id.rf_about_version)).getText().toString());
		// The identifier shown after the imei label must be exactly 36 characters long.
		assertEquals(36, ((TextView) about.findViewById(R.id.rf_about_imei)).getText().length() - app.getString(R.string.imei).length());
		about.findViewById(R.id.rf_about_share).performClick();
		Intent sms = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertTrue(sms.getStringExtra("sms_body").endsWith(app.getPackageName()));

		about.findViewById(R.id.rf_about_feedback).performClick();
		FeedbackAbout form = (FeedbackAbout) Host.follow(about);
		// Sending with the content field still empty is refused with the inputcontent toast.
		form.findViewById(R.id.rf_user_send_commentview).performClick();
		assertEquals(app.getString(R.string.inputcontent), ShadowToast.getTextOfLatestToast());
		EditText content = (EditText) form.findViewById(R.id.rf_feedback_content);
		content.setText("  more words, please ");
		form.findViewById(R.id.rf_user_send_commentview).performClick();
		// Idling lets the send show its toast and clear the field before the checks.
		Host.idle(500);
		assertEquals(app.getString(R.string.correction2), ShadowToast.getTextOfLatestToast());
		assertEquals("", content.getText().toString());
	}

	@Test
	public void leavingAScreenPutsBackTheCrashHandlerItReplacedUnlessAnotherScreenHasInstalledOneSince() {
		Host.device();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.UncaughtExceptionHandler platform = (thread, e) -> {};
		// The default handler is shared by the whole JVM, so the finally block restores the one
		// found at the start and later tests are not affected.
		try {
			Thread.setDefaultUncaughtExceptionHandler(platform);
			// A screen that is created and then destroyed puts back the handler it replaced.
			Robolectric.buildActivity(AboutRemword.class).setup().destroy();
			assertSame(platform, Thread.getDefaultUncaughtExceptionHandler());

			ActivityController<AboutRemword> old = Robolectric.buildActivity(AboutRemword.class).setup();
			Robolectric.buildActivity(AboutRemword.class).setup();
			Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
			// The older screen is destroyed after a newer one installed its own handler, so the
			// newer handler must stay.
			old.destroy();
			assertSame(current, Thread.getDefaultUncaughtExceptionHandler());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
