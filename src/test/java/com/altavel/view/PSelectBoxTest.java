/*
 * Checks the drop-down box view. A touch down opens a PopupWindow listing the items, and clicking
 * an item sets the box text, calls the choice listener with the index and text, and closes the
 * popup. On an xhdpi screen, the list buttons' text size must equal dip2px of 9.
 */
package com.altavel.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PSelectBoxTest {
	@Test
	public void aTouchOpensTheListAndAPickedItemIsShownAndReported() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		PSelectBox box = new PSelectBox(activity, null);
		activity.setContentView(box);
		box.setList(new String[] { "1", "2", "3" });
		// Index 7 is past the three items, yet the text reads 1, the first item.
		box.setSelectindex(7);
		assertEquals("1", box.getText());
		final String[] chosen = { "" };
		// The lambda stores index and string joined in a one-element array, since it cannot assign
		// a local variable.
		box.setChoiceListener((v, id, str) -> chosen[0] = id + str);
		long now = SystemClock.uptimeMillis();
		box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		((LinearLayout) popup.getContentView()).getChildAt(4).performClick();
		assertEquals("23", chosen[0]);
		assertEquals("3", box.getText());
		assertEquals(false, popup.isShowing());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void theListTextIsNineDpOnADenseScreen() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		PSelectBox box = new PSelectBox(activity, null);
		activity.setContentView(box);
		box.setList(new String[] { "1" });
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		// Compared with a tolerance of 0: the button's text size must equal exactly what dip2px
		// gives for 9 at xhdpi density.
		assertEquals(box.dip2px(activity, 9), ((Button) ((LinearLayout) popup.getContentView()).getChildAt(0)).getTextSize(), 0);
	}
}
