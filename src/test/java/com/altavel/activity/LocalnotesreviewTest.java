/*
 * Tests the notebook review screen. userWithNotebook registers and logs in a user. It then stops
 * the engine, edits the engine's BSON file to add notebook b1, and restarts the engine on
 * app.port, so the review sees this data on its next request. openReview uses it with
 * "reviewcount" 3. The tests then drive card ratings, list-mode grading, the voice settings
 * dialog, and sharing after the last card.
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.altavel.Host;
import com.altavel.common.RemwordApp;
import com.altavel.dialog.ButtonDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class LocalnotesreviewTest {
	private RemwordApp app;
	private Localnotesreview review;

	/**
	 * A logged-in user with notebook b1: apple, banana, cherry due (in that order) and damson due
	 * tomorrow, written into the engine's data file while the engine is stopped.
	 */
	public static void userWithNotebook(RemwordApp app, String name) throws Exception {
		// Registers a volume under the app's files directory and points app.path at the folder
		// where the engine keeps its data.
		Host.addVolume(new File(app.getFilesDir(), "sdcard"));
		app.path = new File(app.getFilesDir(), "altavel4").getPath();
		app.IniService("ini");
		app.getBNData(app.USEREGISTER, new String[] { "user_name", "password" }, new String[] { name, "pw" }, null, null);
		app.username = name;
		app.userpass = "pw";
		app.UserLogin();
		// The engine is stopped before its file is read and rewritten, then started again on
		// app.port afterwards.
		engine.Engine.stop();
		File file = new File(app.path, "engine/db.bson");
		BasicBSONObject db = (BasicBSONObject) BSON.decode(Files.readAllBytes(file.toPath()));
		BasicBSONObject me = (BasicBSONObject) ((BasicBSONObject) db.get("users")).get(name);
		BasicBSONList entries = new BasicBSONList();
		long now = System.currentTimeMillis();
		String[] words = { "apple", "banana", "cherry", "damson" };
		for (int i = 0; i < words.length; i++)
			entries.add(new BasicBSONObject("dict_id", "d1").append("item_id", "i" + i).append("name", words[i])
					.append("desc", "desc of " + words[i]).append("time", now).append("level", 0)
					.append("next", i < 3 ? now - (3 - i) * 1000L : now + 86400000L).append("voice", 0));
		me.put("books", new BasicBSONObject("b1", new BasicBSONObject("id", "b1").append("name", "fruit").append("groupid", "g0")
				.append("open", 1).append("time", now).append("entries", entries).append("settings", new BasicBSONObject("defaultview", 1))
				.append("pending", 0)));
		Files.write(file.toPath(), BSON.encode(db));
		engine.Engine.start(app.port);
		app.book_id = "b1";
	}

	@Before
	public void openReview() throws Exception {
		app = (RemwordApp) RuntimeEnvironment.getApplication();
		userWithNotebook(app, "rosa");
		review = Robolectric.buildActivity(Localnotesreview.class, new Intent().putExtra("reviewcount", 3)).setup().get();
		Host.idle(1500);
	}

	private String leftCount() {
		// The count text is the leftreviewcount string followed by the number, and the assertions
		// build it the same way.
		return ((TextView) review.findViewById(R.id.rf_left_review_count)).getText().toString();
	}

	private void menu(int id) {
		review.onOptionsItemSelected(new ActionMenuItem(review, 0, id, 0, 0, ""));
		Host.idle(800);
	}

	/** Taps row position of the screen's popup (pWindow after the menu button, pWindow1 after the title). */
	private void popup(int button, String window, int position) throws Exception {
		review.getSupportActionBar().getCustomView().findViewById(button).performClick();
		// The popup window is read from the named field by reflection, and its list gets the item
		// click.
		Field f = Localnotesreview.class.getDeclaredField(window);
		f.setAccessible(true);
		ListView rows = ((IcsListPopupWindow) f.get(review)).getListView();
		rows.performItemClick(null, position, position);
		Host.idle(800);
	}

	private BasicBSONObject note(String name) {
		// Reads up to 20 notes of b1 due for review. A null result means the named word is no
		// longer due.
		BasicBSONObject book = (BasicBSONObject) app.getBNData(app.GETLIST_REVIEW_NOTE, new String[] { "book_id" },
				new String[] { "b1" }, new String[] { "skip", "limit" }, new int[] { 0, 20 });
		for (Object o : (BasicBSONList) book.get("list"))
			if (((BasicBSONObject) o).getString("name").equals(name))
				return (BasicBSONObject) o;
		return null;
	}

	@Test
	public void cardRatingsWalkTheDueEntriesUntilTheFinishDialogWhichReturnsToTheNotebook() throws Exception {
		assertEquals(app.getString(R.string.leftreviewcount) + 3, leftCount());
		// Row 2 of the title popup switches the title to the text checked on the next line.
		popup(R.id.rf_entry_state_layout, "pWindow1", 2);
		assertEquals("隐藏标题", ((TextView) review.findViewById(R.id.rf_actionbar_title)).getText().toString());
		// Menu item 5 rates the current card. Three ratings take the count from 3 to 0 and open
		// the finish dialog, whose two placeholders become 3 and 1.
		menu(5); // apple remembered: due again in a day
		assertEquals(app.getString(R.string.leftreviewcount) + 2, leftCount());
		assertEquals(null, note("apple"));
		menu(5);
		menu(5);
		ButtonDialog done = (ButtonDialog) ShadowDialog.getLatestDialog();
		assertTrue(done.isShowing());
		assertTrue(Host.texts(done.getWindow().getDecorView()).contains(
				app.getString(R.string.reviewSuccess).replace("[0]", "3").replace("[1]", "1")));
		assertEquals(app.getString(R.string.leftreviewcount) + 0, leftCount());
		// Cancelling the finish dialog finishes the screen with result code 2.
		done.cancel.performClick();
		assertTrue(review.isFinishing());
		assertEquals(2, shadowOf(review).getResultCode());
	}

	@Test
	public void listReviewSendsEveryRowsGradeAndReloadsTheForgottenOnes() throws Exception {
		// Row 0 of the menu popup switches to list review, with one row per due entry.
		popup(R.id.rf_review_switch, "pWindow", 0);
		ListView rows = (ListView) review.findViewById(R.id.pull_lisview);
		assertEquals(3, rows.getAdapter().getCount());
		Host.idle(300);
		// Marks row 1, banana, as forgotten. Menu item 6 submits every row's grade after
		// confirmation. The reload then leaves only banana, and the count drops to 1.
		rows.getChildAt(1).findViewById(R.id.rf_localnotes_rvforgetbutton).performClick();
		Host.idle(300);
		assertTrue(((TextView) rows.getChildAt(1).findViewById(R.id.rf_localnotes_review_word)).getText().toString()
				.equals("banana"));
		menu(6);
		((ButtonDialog) ShadowDialog.getLatestDialog()).confirm.performClick();
		Host.idle(1500);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("banana", ((com.altavel.bean.localnote.Localnoteswdetail) rows.getAdapter().getItem(0)).getDictitemid());
		assertEquals(app.getString(R.string.leftreviewcount) + 1, leftCount());
	}

	@Test
	public void voiceSettingsCancelRestoresAndConfirmKeepsTheCount() throws Exception {
		// Row 2 of the menu popup opens the voice settings dialog, whose repeat count starts at 1.
		popup(R.id.rf_review_switch, "pWindow", 2);
		ButtonDialog voices = (ButtonDialog) ShadowDialog.getLatestDialog();
		TextView count = (TextView) voices.findViewById(R.id.rf_reviewnotes_text1);
		voices.findViewById(R.id.rf_reviewnotesnum_add).performClick();
		voices.findViewById(R.id.rf_reviewnotesnum_add).performClick();
		assertEquals("3", count.getText().toString());
		// Cancelling puts the count back to its value when the dialog opened, so 3 returns to 1.
		voices.cancel.performClick();
		assertEquals("1", count.getText().toString());
		voices.findViewById(R.id.rf_reviewnotesnum_low).performClick();
		voices.findViewById(R.id.rf_reviewnotesnum_low).performClick();
		assertEquals("0", count.getText().toString());
		voices.findViewById(R.id.rf_reviewnotestime_add).performClick();
		// Confirming keeps the new values: reopening and cancelling leaves the count at 0 and the
		// second setting at 2.
		voices.confirm.performClick();
		assertTrue(!voices.isShowing());
		popup(R.id.rf_review_switch, "pWindow", 2);
		voices.cancel.performClick();
		assertEquals("0", count.getText().toString());
		assertEquals("2", ((TextView) voices.findViewById(R.id.rf_reviewnotes_text2)).getText().toString());
	}

	@Test
	public void shareAfterTheLastCardSyncsThenSharesTheEnginesTip() throws Exception {
		for (int i = 0; i < 3; i++)
			menu(5);
		// Registers ample free space at app.path before confirming the finish dialog, which syncs
		// and then shares.
		ShadowStatFs.registerStats(app.path, 100000, 100000, 100000);
		ButtonDialog done = (ButtonDialog) ShadowDialog.getLatestDialog();
		done.confirm.performClick();
		Host.idle(1500);
		boolean shared = false;
		// Any log line under the UMSnsService tag that contains "3" counts as the shared tip.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UMSnsService"))
			shared |= item.msg.contains("3");
		assertTrue(shared);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}
}
