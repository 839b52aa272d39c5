/*
 * Tests the settings screen opened from main menu item 4. Rows are found by their SettingViews id,
 * not their position: row() draws each adapter item and matches its tag, and click() passes that
 * drawn view to the list's item click listener. The first test toggles each switch, fills the
 * value dialogs, then leaves and reopens to check every shown value. The others open the VIP
 * purchase screen from the header and reset a notebook from the server.
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.altavel.Host;
import com.altavel.adapter.SettingAdapter;
import com.altavel.common.RemwordApp;
import com.altavel.dialog.ButtonDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class SystemSettingTest {
	private RemwordApp app;
	private SystemSetting screen;

	/**
	 * Keeps the screen in the field that row(), click() and shown() read.
	 */
	private SystemSetting open(MainInterface main) {
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, 4, 0, 0, ""));
		return screen = (SystemSetting) Host.follow(main);
	}

	/** The row with the given id, as the list draws it. */
	private SettingAdapter.SettingViews row(int id) {
		ListView list = (ListView) screen.findViewById(R.id.rf_system_setting_list);
		SettingAdapter adapter = (SettingAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View view = adapter.getView(i, null, list);
			if (view.getTag() instanceof SettingAdapter.SettingViews && ((SettingAdapter.SettingViews) view.getTag()).id == id) {
				// The view's id holds its list position, adapter index plus header count, which
				// click() reads back as the position for onItemClick.
				view.setId(i + list.getHeaderViewsCount());
				return (SettingAdapter.SettingViews) view.getTag();
			}
		}
		// A missing id fails the test instead of clicking a wrong row.
		throw new AssertionError("no row " + id);
	}

	private void click(int id) {
		ListView list = (ListView) screen.findViewById(R.id.rf_system_setting_list);
		// The root of the name widget is the row view whose id row() just set.
		View view = row(id).name.getRootView();
		list.getOnItemClickListener().onItemClick(list, view, view.getId(), 0);
		Host.idle(300);
	}

	private ButtonDialog dialog() {
		return (ButtonDialog) ShadowDialog.getLatestDialog();
	}

	private String shown(int id) {
		SettingAdapter.SettingViews v = row(id);
		// Checkbox rows report "true" or "false"; other rows report their info text.
		return v.box.getVisibility() == View.VISIBLE ? "" + v.box.isChecked() : v.info.getText().toString();
	}

	@Test
	public void everyRowActsAndItsValueShowsAgainAfterComingBack() throws Exception {
		app = Host.device();
		MainInterface main = RemwordActivityTest.loginToMain(app, "sam", "pw");
		open(main);
		// The header shows the current user and the used share of the permanent space.
		assertTrue(Host.texts(screen.getWindow().getDecorView()).contains("当前用户：sam\n永久空间：100M，已使用：0%"));
		// Each switch row is clicked once; after reopening, the first seven must read true and the
		// other five false.
		for (int id : new int[] { 101, 13, 5, 10, 17, 20, 403, 2, 3, 123, 8, 1001 })
			click(id);
		// Rows 11, 12 and 121 open a dialog with one text field; the values entered here must read
		// "5次", "1500毫秒" and "(50)" after reopening.
		click(11);
		((EditText) dialog().findViewById(R.id.rf_setting_edittext)).setText("5");
		dialog().confirm.performClick();
		click(12);
		((EditText) dialog().findViewById(R.id.rf_setting_edittext)).setText("1500");
		dialog().confirm.performClick();
		click(121);
		((EditText) dialog().findViewById(R.id.rf_setting_edittext)).setText("50");
		dialog().confirm.performClick();
		click(7);
		((EditText) dialog().findViewById(R.id.rf_time_start)).setText("8");
		((EditText) dialog().findViewById(R.id.rf_time_end)).setText("30");
		// An end hour of 30 is refused with reviewtimeinfo and the dialog stays open, so the end
		// can be set to 22 and confirmed again.
		dialog().confirm.performClick();
		assertEquals(app.getString(R.string.reviewtimeinfo), ShadowToast.getTextOfLatestToast());
		((EditText) dialog().findViewById(R.id.rf_time_end)).setText("22");
		dialog().confirm.performClick();
		click(6);
		ListView styles = AddLearnPlanTest.views(dialog().getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
		// Row 6 picks a review style from the dictreview array; item 1 must show at once and again
		// after reopening.
		shadowOf(styles).performItemClick(1);
		String style = app.getResources().getStringArray(R.array.dictreview)[1];
		assertEquals(style, shown(6));
		click(9);
		dialog().confirm.performClick();
		Host.idle(300);
		// Confirming row 9 shows the repairgarbledroot toast.
		assertEquals(app.getString(R.string.repairgarbledroot), ShadowToast.getTextOfLatestToast());
		File cached = new File(app.cachePath, "x.png");
		cached.createNewFile();
		click(100);
		// Clearing the cache deletes files in cachePath.
		assertFalse(cached.exists());
		assertEquals("缓存数据已清除", ShadowToast.getTextOfLatestToast());
		// With the cache directory itself deleted, a second clear must still show the same toast;
		// the reset before it ensures that toast is new.
		assertTrue(new File(app.cachePath).delete());
		ShadowToast.reset();
		click(100);
		assertEquals("缓存数据已清除", ShadowToast.getTextOfLatestToast());
		click(102);
		Host.idle(500);
		// Row 102 runs a repair ending in repairdone, row 420 starts SettingDictSearch, and row 16
		// starts a screen for result with type 3.
		assertEquals(app.getString(R.string.repairdone), ShadowToast.getTextOfLatestToast());
		click(420);
		assertEquals(SettingDictSearch.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		click(16);
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(3, pick.getIntExtra("type", 0));

		// The back key leaves the screen, and reopening reads the values back from storage.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		open(main);
		for (int id : new int[] { 101, 13, 5, 10, 17, 20, 123 })
			assertEquals("row " + id, "true", shown(id));
		for (int id : new int[] { 403, 2, 3, 8, 1001 })
			assertEquals("row " + id, "false", shown(id));
		assertEquals("5次", shown(11));
		assertEquals("1500毫秒", shown(12));
		assertEquals("(50)", shown(121));
		assertTrue(shown(7), shown(7).contains("8") && shown(7).contains("22"));
		assertEquals(style, shown(6));
	}

	@Test
	public void theHeaderOffersSpaceAndAnOrderStaysUnpaid() {
		app = Host.device();
		open(RemwordActivityTest.loginToMain(app, "vic", "pw"));
		assertTrue(Host.texts(screen.getWindow().getDecorView()).contains("点击购买空间"));
		ListView list = (ListView) screen.findViewById(R.id.rf_system_setting_list);
		list.getChildAt(0).performClick();
		UpdateVip vip = (UpdateVip) Host.follow(screen);
		List<ListView> offers = AddLearnPlanTest.views(vip.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>());
		assertEquals(2, offers.get(0).getAdapter().getCount());
		shadowOf(offers.get(0)).performItemClick(0);
		dialog().confirm.performClick();
		Host.idle(500);
		assertEquals(app.getString(R.string.vipunpaid), ShadowToast.getTextOfLatestToast());
		assertTrue(Host.texts(vip.getWindow().getDecorView()).toString(), Host.texts(vip.getWindow().getDecorView()).get(0).endsWith(app.getString(R.string.novip)));
	}

	@Test
	public void aNotebookIsResetFromTheServer() {
		app = Host.device();
		MainInterface main = RemwordActivityTest.loginToMain(app, "rita", "pw");
		String book = "" + app.getBNData(app.CREATEBOOK, new String[] { "name", "groupid" }, new String[] { "words", "all" }, null, null).get("book_id");
		app.getBNData(app.ADDCUSTOMZINE, new String[] { "book_id", "title" }, new String[] { book, "ant" }, null, null);
		open(main);
		click(21);
		ListView books = AddLearnPlanTest.views(dialog().getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
		// Scans the dialog rows by name, since the new book's position depends on other notebooks.
		int row = 0;
		while (!"words".equals(((java.util.Map<?, ?>) books.getAdapter().getItem(row)).get("name")))
			row++;
		shadowOf(books).performItemClick(row);
		dialog().confirm.performClick();
		dialog().confirm.performClick();
		Host.idle(2000);
		assertEquals(app.getString(R.string.resetsucess), ShadowToast.getTextOfLatestToast());
		int pending = -1;
		for (Object b : (List<?>) app.getBNData(321, null, null, null, null).get("books"))
			if (book.equals(((org.bson.BasicBSONObject) b).getString("id")))
				pending = ((org.bson.BasicBSONObject) b).getInt("update");
		assertEquals(0, pending);
	}
}
