/*
 * Drives the drawing screen from start to finish under Robolectric. It logs in, opens a notes
 * editor for one item, starts the palette from the editor's menu, draws one stroke, saves, and
 * hands the palette's result back to the editor. The assertions check each hand-off in order: the
 * save toast, a non-empty paint.png in the app cache, RESULT_OK on the palette, and last the
 * editor's content field starting with a base64 PNG data URI.
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.altavel.Host;
import com.altavel.common.RemwordApp;
import com.altavel.paint.PaintView;
import com.altavel.paint.Palette;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class PaletteTest {
	@Test
	public void aSavedDrawingGoesIntoTheEditedNote() {
		RemwordApp app = Host.device();
		RemwordActivityTest.loginToMain(app, "pat", "pw");
		NotesEditor editor = Robolectric.buildActivity(NotesEditor.class, new Intent(app, NotesEditor.class)
				.putExtra("book_id", "b1").putExtra("item_id", "apple")).setup().get();
		// Menu item id 2 on the editor is the one that starts the palette; Host.follow then
		// returns that started screen.
		editor.onOptionsItemSelected(new ActionMenuItem(editor, 0, 2, 0, 0, ""));
		Palette pad = (Palette) Host.follow(editor);
		PaintView view = (PaintView) pad.findViewById(R.id.rf_paint_view);
		pad.findViewById(R.id.rf_localnotes_paint7).performClick();
		long t = SystemClock.uptimeMillis();
		// A press at (10,10) and a move to (100,100) 50 ms later give the paint view a stroke, so
		// the save has something to write.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
		pad.onOptionsItemSelected(new ActionMenuItem(pad, 0, 4, 0, 0, ""));
		// The idle lets the save finish before the toast and the cached file are read.
		Host.idle(300);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertTrue(pad.isFinishing() && new File(app.cachePath, "paint.png").length() > 0);
		assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
		// The result goes in by hand with null data, so the editor must take the image from
		// somewhere other than the returned Intent.
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertTrue(((EditText) editor.findViewById(R.id.rf_correction_content)).getText().toString()
				.startsWith("<img src=\"data:image/png;base64,iVBOR"));
	}
}
