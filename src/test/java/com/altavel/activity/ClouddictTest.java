/*
 * Robolectric tests for the dictionary catalogue screens: guest paging and search, the store's
 * category pager, buying, adding and stopping a dictionary from its introduction, and catalogue
 * search. The static helpers are shared with the other activity tests. They find the first shown
 * ListView, tap a visible row or touchable view by its text, read a screen's whole text, and look
 * a dictionary up in the app's local list. Each test starts from a fresh app obtained in device().
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.altavel.Host;
import com.altavel.common.RemwordApp;

import java.util.List;

import org.bson.BasicBSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class ClouddictTest {
	private RemwordApp app;

	@Before
	public void device() {
		app = Host.device();
	}

	/**
	 * Searches the tree depth first. A view is returned only if it is a ListView and shown;
	 * otherwise its children are tried in order and the first match wins. The result is null when
	 * no shown ListView exists.
	 */
	static ListView list(View view) {
		if (view instanceof ListView && view.isShown())
			return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = list(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	static void tapRow(Activity screen, String text) {
		ListView list = list(screen.getWindow().getDecorView());
		// Only rows that currently have a child view are searched. The adapter position is the
		// child index plus the first visible position, so child 2 with row 5 at the top clicks
		// position 7.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Host.texts(list.getChildAt(i)).toString().contains(text)) {
				list.performItemClick(list.getChildAt(i), i + list.getFirstVisiblePosition(), 0);
				Host.idle(1000);
				return;
			}
		// Failing loudly here means a missing row is reported by its text rather than by a later,
		// unrelated assertion.
		throw new AssertionError("no row " + text);
	}

	static String screen(Activity activity) {
		return Host.texts(activity.getWindow().getDecorView()).toString();
	}

	@SuppressWarnings("unchecked")
	static BasicBSONObject local(RemwordApp app, String id) {
		// Requests the dictionary list for group "all" and scans its "dicts" entries by id. A null
		// result lets tests assert that a dictionary was never stored locally.
		for (BasicBSONObject d : (List<BasicBSONObject>) app.getBNData(app.PACKET_TYPE_GET_DICT_LIST, new String[] { "groupid" },
				new String[] { "all" }, null, null).get("dicts"))
			if (d.getString("id").equals(id))
				return d;
		return null;
	}

	private Button button(Activity screen, int text) {
		// Only touchable Buttons whose text exactly equals the resource string match, and the
		// first one found is returned.
		for (View v : screen.getWindow().getDecorView().getTouchables())
			if (v instanceof Button && ((Button) v).getText().toString().equals(app.getString(text)))
				return (Button) v;
		throw new AssertionError("no button");
	}

	private BookIntroduction introduction(String id, String name) {
		// BookIntroduction reads the id, name and publisher from a "dict_info" bundle, so each
		// test only varies the id and name.
		Bundle info = new Bundle();
		info.putString("dict_id", id);
		info.putString("name", name);
		info.putString("publish", "pub1");
		BookIntroduction screen = Robolectric.buildActivity(BookIntroduction.class,
				new Intent(app, BookIntroduction.class).putExtra("dict_info", info)).setup().get();
		Host.idle(800);
		return screen;
	}

	/** Taps the first shown view reading text, or its clickable parent (a title of an indicator); a list is scrolled to its end first. */
	static void press(View view, String text) {
		// Selecting the last item lays out rows near the end of the list, such as a "query more"
		// row, before the touchables are collected.
		if (view instanceof ListView) {
			((ListView) view).setSelection(((ListView) view).getCount() - 1);
			Host.idle(300);
		}
		for (View v : view.getTouchables())
			if (Host.texts(v).contains(text)) {
				v.performClick();
				Host.idle(1000);
				return;
			}
		throw new AssertionError("nothing reads " + text);
	}

	@Test
	public void guestPageListsTheCatalogueInPagesAndSearches() {
		RemwordActivity guest = Robolectric.buildActivity(RemwordActivity.class).setup().get();
		Host.idle(4500);
		// Each fling runs from x 300 to x 50 with a horizontal velocity of -1000, and three of
		// them page through the guest catalogue.
		for (int page = 0; page < 3; page++)
			guest.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0),
					MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 100, 0), -1000, 0);
		Host.idle(1500);
		assertTrue(screen(guest), screen(guest).contains("基础英汉词典"));
		android.graphics.Bitmap logo = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) guest
				.findViewById(R.id.rf_sort_dict_logo)).getDrawable()).getBitmap();
		// The sort logo's bitmap must be square.
		assertEquals(logo.getWidth(), logo.getHeight());
		ListView rows = list(guest.getWindow().getDecorView());
		// The adapter counts one item beyond the dictionary rows. Pressing the query-more row adds
		// one dictionary, so the count goes from 2 + 1 to 3 + 1.
		assertEquals(2 + 1, rows.getAdapter().getCount());
		press(rows, app.getString(R.string.querymore));
		assertEquals(3 + 1, rows.getAdapter().getCount());
		assertTrue(screen(guest), screen(guest).contains("人民币：6"));
		View box = guest.getWindow().getDecorView().findViewById(R.id.search_src_text);
		((android.widget.TextView) box).setText("apple");
		// A down and an up ENTER event are both dispatched to the search box. The search screen
		// must then be started with "apple" in its "key" extra.
		box.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
		assertEquals("apple", shadowOf(guest).getNextStartedActivity().getStringExtra("key"));
	}

	@Test
	public void storeShowsCategoryPagesUnderTheirTitles() {
		MainInterface main = RemwordActivityTest.loginToMain(app, "cleo", "pw");
		// Menu item id 1 opens the store activity, which Host.follow returns.
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, 1, 0, 0, ""));
		Host.idle(500);
		Clouddict store = (Clouddict) Host.follow(main);
		View screen = store.getWindow().getDecorView();
		// The category pager is taken as the parent of the first shown list.
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) list(screen).getParent();
		// Pressing the category title moves the pager to page 1. The back key then returns it to
		// page 0 instead of finishing the store.
		press(screen, "专业 (1)");
		assertEquals(1, pager.getCurrentItem());
		assertTrue(Host.texts(pager.getChildAt(1)).contains("医学英语词典"));
		store.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(0, pager.getCurrentItem());
		assertTrue(!store.isFinishing());
		ListView english = list(screen);
		tapRow(store, "英语短语词典");
		// Tapping a dictionary row starts its introduction for result with request code 5. A
		// cancelled result still makes the store reload its first page, still 2 + 1 items.
		assertEquals(5, shadowOf(store).getNextStartedActivityForResult().requestCode);
		store.onActivityResult(5, Activity.RESULT_CANCELED, null);
		Host.idle(800);
		assertEquals(2 + 1, english.getAdapter().getCount());
	}

	@Test
	public void introductionAddsAFreeDictionaryButUnlocksNoPricedOne() {
		RemwordActivityTest.loginToMain(app, "dora", "pw");
		// Request 1014 with d2 and level 4 seeds d2 so that its comments screen later receives
		// comment_count "1".
		app.getBNData(1014, new String[] { "dict_id", "content" }, new String[] { "d2", "好用" }, new String[] { "level" }, new int[] { 4 });
		BookIntroduction priced = introduction("d3", "医学英语词典");
		// The priced dictionary's purchase does not complete. The screen reports it, and d3 must
		// stay absent from the local list.
		button(priced, R.string.dict_buy).performClick();
		Host.idle(500);
		assertTrue(screen(priced), screen(priced).contains("支付未完成，词典未购买"));
		assertEquals(null, local(app, "d3"));
		BookIntroduction free = introduction("d2", "英语短语词典");
		button(free, R.string.dictcomments).performClick();
		assertEquals("1", shadowOf(free).getNextStartedActivity().getBundleExtra("dictInfo").getString("comment_count"));
		android.net.ConnectivityManager net = app.getSystemService(android.net.ConnectivityManager.class);
		android.net.NetworkInfo up = net.getActiveNetworkInfo();
		// The active network is removed so that adding shows the no-network toast. It is then
		// restored so that the second tap really adds d2.
		shadowOf(net).setActiveNetworkInfo(null);
		button(free, R.string.dict_add).performClick();
		assertEquals(app.getString(R.string.intenetFalse), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		shadowOf(net).setActiveNetworkInfo(up);
		button(free, R.string.dict_add).performClick();
		Host.idle(2500);
		assertTrue(screen(free), screen(free).contains(app.getString(R.string.dict_added)));
		// Once added, d2 is stored locally with 4 as its total_count.
		assertEquals(4, local(app, "d2").getInt("total_count"));
		BookIntroduction stopped = introduction("d1", "基础英汉词典");
		button(stopped, R.string.dict_add).performClick();
		Host.idle(1000);
		// Cancelling right after adding stops d1 part way. Its stored progress must lie strictly
		// between 0 and 1, neither untouched nor complete.
		button(stopped, R.string.cancel).performClick();
		Host.idle(1000);
		assertTrue(screen(stopped), screen(stopped).contains(app.getString(R.string.dict_stopped)));
		double progress = local(app, "d1").getDouble("progress");
		assertTrue("" + progress, progress > 0 && progress < 1);
	}

	@Test
	public void catalogueSearchFindsByNameAndShowsInfoWhenNothingIsFound() {
		Robolectric.buildActivity(RemwordActivity.class).setup();
		Host.idle(4500);
		SearchDict search = Robolectric.buildActivity(SearchDict.class).setup().get();
		Host.idle(500);
		// Searching "英语" must list both dictionaries whose names contain it. Tapping one must open
		// BookIntroduction.
		search.searchView.setText("英语");
		search.StartSearch();
		Host.idle(800);
		assertTrue(screen(search), screen(search).contains("英语短语词典") && screen(search).contains("医学英语词典"));
		tapRow(search, "医学英语词典");
		assertEquals(BookIntroduction.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		search.searchView.setText("没有这个");
		search.StartSearch();
		Host.idle(800);
		// A search with no results shows the info view instead of rows.
		assertEquals(View.VISIBLE, search.findViewById(R.id.rf_search_dict_info).getVisibility());
		synchronized (engine.Engine.class) {// the engine answers once both searches have started
			search.searchView.setText("基础");
			search.StartSearch();
			search.searchView.setText("医学");
			search.StartSearch();
		}
		Host.idle(800);
		// Two searches start while the engine is held, and only the later one's results must
		// remain. The answer to "基础" must not replace or join the single "医学" match.
		assertEquals("医学英语词典", search.mList.get(0).getString("name"));
		assertEquals(1, search.mList.size());
	}
}
