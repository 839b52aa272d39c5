/*
 * Checks the clipboard lookup service, started with op 1, which shows a ClipboardResult overlay
 * window for each new primary clip. A word without an entry shows the nodata text with an empty
 * source line. Tapping the content starts the com.altavel.search action with the word and removes
 * the overlay. The setting button stores queryserv as 0, removes the overlay and stops the
 * service. The second test copies two words back to back and expects only the later one's result.
 */
package com.altavel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.altavel.Host;
import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;
import com.altavel.view.ClipboardResult;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class QueryServiceTest {
	/**
	 * Scans every view the window manager holds and returns the first attached ClipboardResult, or
	 * null once the overlay has been removed.
	 */
	private ClipboardResult overlay() {
		for (View v : WindowManagerGlobal.getInstance().getWindowViews())
			if (v instanceof ClipboardResult && v.isAttachedToWindow())
				return (ClipboardResult) v;
		return null;
	}

	@Test
	public void aNewClipWithoutResultShowsNoDataWhoseTapSearchesAndTheServiceCanBeTurnedOff() {
		RemwordApp app = Host.device();
		QueryService service = Robolectric.buildService(QueryService.class, new Intent().putExtra("op", 1)).create().startCommand(0, 1).get();
		app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "zyzzyva"));
		Host.idle(800);
		ClipboardResult popup = overlay();
		assertEquals("zyzzyva", ((TextView) popup.findViewById(R.id.query_dialog_title)).getText().toString());
		assertEquals(app.getString(R.string.nodata), ((TextView) popup.findViewById(R.id.query_content)).getText().toString());
		// The source line stays empty because nothing was found for the word.
		assertEquals("", ((TextView) popup.findViewById(R.id.query_from)).getText().toString());
		popup.findViewById(R.id.query_content).performClick();
		Intent search = shadowOf(app).getNextStartedActivity();
		assertEquals("com.altavel.search", search.getAction());
		assertEquals("zyzzyva", search.getStringExtra("EXTRA_QUERY"));
		assertEquals(null, overlay());

		app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "quux"));
		Host.idle(800);
		overlay().findViewById(R.id.query_dialog_setting).performClick();
		// The getInt default of 1 means a missing key fails the check; only a stored 0 passes.
		assertEquals(0, Constants.SystemSetting.getInt("queryserv", 1));
		assertEquals(null, overlay());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aWordWithoutEntryCopiedWhileTheWordBeforeIsStillLookedUpShowsNoData() {
		RemwordApp app = Host.device();
		Robolectric.buildService(QueryService.class, new Intent().putExtra("op", 1)).create().startCommand(0, 1);
		app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "apple"));
		// The second clip is set before the apple lookup can finish, so a late answer for apple
		// must not replace the title or content shown for zyzzq.
		app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "zyzzq"));
		Host.idle(800);
		ClipboardResult popup = overlay();
		assertEquals("zyzzq", ((TextView) popup.findViewById(R.id.query_dialog_title)).getText().toString());
		assertEquals(app.getString(R.string.nodata), ((TextView) popup.findViewById(R.id.query_content)).getText().toString());
	}
}
