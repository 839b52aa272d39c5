/*
 * Checks the screen for choosing and ordering the dictionaries used by word search. Dictionaries
 * are added with download(); the screen lists each with a checkbox and a drag handle. A drag
 * reorders the rows, and taking the screen through pause, stop and destroy saves the choice, after
 * which a CHECKLOCALDATA search must return groups only for ticked dictionaries, in the saved
 * order. Reopening must show the saved order and ticks.
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.altavel.Host;
import com.altavel.bean.localdict.CData;
import com.altavel.common.RemwordApp;
import com.altavel.tools.thread.DownDictRecord;
import com.altavel.view.DragSortListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class SettingDictSearchTest {
	private RemwordApp app;

	/** Adds catalogue dictionaries to the user's, as the introduction's add button does. */
	static void download(RemwordApp app, String... ids) {
		// Each id is wrapped in a CData with isimport 2 and handed to downdata, as the add button
		// would.
		for (String id : ids) {
			CData data = new CData();
			data.isimport = 2;
			data.id = id;
			DownDictRecord.downdata(data, null, app, 2);
		}
		// Polls until DownDictRecord.threads is empty, so the caller continues only after every
		// add has finished.
		while (!DownDictRecord.threads.isEmpty())
			Host.idle(200);
	}

	/**
	 * Returns the controller, not the activity, so a test can end the lifecycle that saves the
	 * choice.
	 */
	private ActivityController<SettingDictSearch> open() {
		ActivityController<SettingDictSearch> c = Robolectric.buildActivity(SettingDictSearch.class,
				new Intent(app, SettingDictSearch.class).putExtra("type", 0)).setup();
		Host.idle(300);
		return c;
	}

	private View row(SettingDictSearch screen, int i) {
		return ((DragSortListView) screen.findViewById(R.id.setting_dict_search_list)).getChildAt(i);
	}

	private String name(SettingDictSearch screen, int i) {
		return ((TextView) row(screen, i).findViewById(R.id.artist_name_textview)).getText().toString();
	}

	/**
	 * The rects come from getGlobalVisibleRect in screen coordinates; subtracting the list's
	 * screen location turns them into the list-local coordinates dispatchTouchEvent expects.
	 */
	private void touch(View list, int action, float x, float y) {
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		e.offsetLocation(-at[0], -at[1]);
		list.dispatchTouchEvent(e);
	}

	/** The dictionary names of a local word search's groups, as the search screen asks for them. */
	private String searched(String word) {
		StringBuilder names = new StringBuilder();
		for (Object group : (java.util.List<?>) app.getBNData(app.CHECKLOCALDATA, new String[] { "key" }, new String[] { word },
				new String[] { "skip", "limit", "type" }, new int[] { 0, 1000, 1 }).get("list"))
			names.append(((org.bson.BSONObject) group).get("name")).append(' ');
		return names.toString().trim();
	}

	@Test
	public void tickedDictionariesAreSavedInTheirDraggedOrderAndWordSearchFollows() {
		app = Host.device();
		RemwordActivityTest.loginToMain(app, "sam", "pw");
		download(app, "d1", "d2");
		ActivityController<SettingDictSearch> c = open();
		SettingDictSearch screen = c.get();
		assertEquals("基础英汉词典", name(screen, 0));
		assertEquals("英语短语词典", name(screen, 1));
		assertTrue(((CheckBox) row(screen, 1).findViewById(R.id.artist_box)).isChecked());
		View list = screen.findViewById(R.id.setting_dict_search_list);
		Rect handle = new Rect();
		row(screen, 1).findViewById(R.id.drag).getGlobalVisibleRect(handle);
		Rect first = new Rect();
		row(screen, 0).getGlobalVisibleRect(first);
		// Press on row 1's drag handle, move to row 0's vertical centre and release, so the second
		// dictionary moves to the top.
		touch(list, MotionEvent.ACTION_DOWN, handle.centerX(), handle.centerY());
		touch(list, MotionEvent.ACTION_MOVE, handle.centerX(), first.centerY());
		touch(list, MotionEvent.ACTION_UP, handle.centerX(), first.centerY());
		Host.idle(300);
		assertEquals("英语短语词典", name(screen, 0));
		// Ending the lifecycle is what saves the order; the search is checked only after it.
		c.pause().stop().destroy();
		assertEquals("英语短语词典 基础英汉词典", searched("hello"));

		c = open();
		screen = c.get();
		assertEquals("英语短语词典", name(screen, 0));
		assertTrue(((CheckBox) row(screen, 0).findViewById(R.id.artist_box)).isChecked());
		((CheckBox) row(screen, 1).findViewById(R.id.artist_box)).setChecked(false);
		c.pause().stop().destroy();
		assertEquals("英语短语词典", searched("hello"));
		// A further open confirms the untick was saved.
		assertFalse(((CheckBox) row(open().get(), 1).findViewById(R.id.artist_box)).isChecked());
	}
}
