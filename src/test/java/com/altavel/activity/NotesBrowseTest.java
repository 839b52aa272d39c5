/*
 * Robolectric tests of the notebook screens reached from MainInterface's notes tab: creating
 * notebooks through the text form, then browsing one in NotesBrowse with paging, search, entry
 * actions, bookmarks, sorting, sync and the per-notebook settings list. The helpers build on each
 * other. notebooks() logs in and creates notebooks through the form, and browse() makes "words"
 * and "verbs", opens "words", writes notes straight into the store with app.getBNData and asks the
 * screen to reload. menu() reaches any screen's option handler by reflection, field() reads
 * private state, and setting() returns the stored settings of the current book_id, which many
 * assertions read. The main and books fields set by notebooks() are reused later in the same test.
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.altavel.Host;
import com.altavel.common.RemwordApp;
import com.altavel.dialog.ButtonDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.bson.BasicBSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class NotesBrowseTest {
	private RemwordApp app;
	/**
	 * Set by notebooks(); tests later reopen notebooks from it after leaving NotesBrowse.
	 */
	private MainInterface main;
	/**
	 * Set by notebooks(); its adapter items are BSON objects whose id and info fields the tests
	 * read.
	 */
	private ListView books;

	@Before
	public void device() {
		app = Host.device();
	}

	/**
	 * Looks up the public onOptionsItemSelected that takes the sherlock MenuItem on the runtime
	 * class, so it works for any screen that declares or inherits it. Reflection failures are
	 * rethrown unchecked, and a 300 ms idle lets work posted by the selection run.
	 */
	static void menu(Activity screen, int id) {
		try {
			screen.getClass().getMethod("onOptionsItemSelected", com.actionbarsherlock.view.MenuItem.class)
					.invoke(screen, new ActionMenuItem(screen, 0, id, 0, 0, ""));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Host.idle(300);
	}

	/**
	 * Reads a field declared on the object's exact class, not on a superclass. The unchecked cast
	 * only fails where the caller uses the value.
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Types into the text form and confirms. */
	static Activity write(Activity form, String text) {
		((EditText) form.findViewById(R.id.rf_correction_content)).setText(text);
		// Option 1 submits the form; the callers' isFinishing checks show that a valid text closes
		// it.
		menu(form, 1);
		Host.idle(700);
		return form;
	}

	/** Logs in, goes to the notes tab and makes the notebooks through LocalnoteCreate. */
	private void notebooks(String user, String... names) {
		main = RemwordActivityTest.loginToMain(app, user, "pw");
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		Host.idle(300);
		for (String name : names) {
			// Option 1 on the main screen opens the create form, which Host.follow returns.
			menu(main, 1);
			assertTrue(write(Host.follow(main), name).isFinishing());
		}
		// The tab fragment, held in MainInterface's private notes field, is resumed by hand so
		// that its list shows the notebooks just made.
		android.support.v4.app.Fragment tab = field(main, "notes");
		tab.onResume();
		Host.idle(500);
		// The notebook list is the second child of the fragment view's first child, so this path
		// follows the tab's layout.
		books = (ListView) ((ViewGroup) ((ViewGroup) tab.getView()).getChildAt(0)).getChildAt(1);
	}

	private void tap(ListView list, int row) {
		// A fresh row view is built from the adapter so listeners that read the view get one, and
		// row is passed as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Host.idle(500);
	}

	/** Notebooks "words" (with the given free notes, added as CreateNewNotes sends them) and "verbs"; opens "words". */
	private NotesBrowse browse(String user, String... notes) {
		notebooks(user, "words", "verbs");
		tap(books, 0);
		NotesBrowse browse = (NotesBrowse) Host.follow(main);
		assertEquals("words", app.book_name);
		// Each note gets its name as title and the HTML body name<br/>about name, which is why a
		// moved entry later reads "about cat" as its desc.
		for (String note : notes)
			app.getBNData(app.ADDCUSTOMZINE, new String[] { "book_id", "title", "content" }, new String[] { app.book_id, note,
					note + "<br/>about " + note }, null, null);
		// Request code 1 with result 2 makes the browse screen reload the list with the inserted
		// notes.
		browse.onActivityResult(1, 2, null);
		Host.idle(500);
		return browse;
	}

	private ListView rows(NotesBrowse browse) {
		return (ListView) browse.findViewById(R.id.rf_notes_browse_list);
	}

	private String name(ListView list, int row) {
		// Rows are HashMaps, and their name key holds the entry title.
		return "" + ((HashMap<?, ?>) list.getAdapter().getItem(row)).get("name");
	}

	/**
	 * Depth-first search for the first ListView. When a child's subtree holds a match, that
	 * subtree is searched a second time to return it.
	 */
	private static ListView listIn(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (listIn(((ViewGroup) view).getChildAt(i)) != null)
				return listIn(((ViewGroup) view).getChildAt(i));
		return null;
	}

	private void back(Activity screen) {
		// Only the key-down event of the back key is sent, with no key-up.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle(300);
	}

	private BasicBSONObject setting(String key) {
		// Returns the whole stored settings object for the current app.book_id; callers read the
		// field they need from it.
		return app.getBNData(app.GET_NOTES_SETTING, new String[] { "book_id" }, new String[] { app.book_id }, null, null);
	}

	/**
	 * A blank name gets inputcontent and a repeated name gets createrepeat, and both leave the
	 * form open. A note added to "verbs" marks it pending; sync (option 3) sets its update back to
	 * 0 and its info to counts 1, 1. Tapping that row sets book_id and starts NotesBrowse.
	 */
	@Test
	public void notesTabMakesNotebooksRefusesBadNamesSyncsPendingAndOpensOne() {
		notebooks("nora", "words", "verbs");
		assertEquals(2, books.getAdapter().getCount());
		menu(main, 1);
		Activity form = Host.follow(main);
		write(form, " ");
		assertEquals(app.getString(R.string.inputcontent), ShadowToast.getTextOfLatestToast());
		write(form, "words");
		assertEquals(app.getString(R.string.createrepeat), ShadowToast.getTextOfLatestToast());
		assertTrue(!form.isFinishing());

		String id = "" + ((BasicBSONObject) books.getAdapter().getItem(1)).get("id");
		app.getBNData(app.ADDCUSTOMZINE, new String[] { "book_id", "title", "content" }, new String[] { id, "run", "run" }, null, null);
		menu(main, 3);
		Host.idle(1500);
		// The type-321 query returns the books list that pending() also scans; index 1 is "verbs".
		assertEquals(0, ((BasicBSONObject) ((List<?>) app.getBNData(321, null, null, null, null).get("books")).get(1)).getInt("update"));
		assertEquals(app.getString(R.string.notebook_counts, 1, 1), ((BasicBSONObject) books.getAdapter().getItem(1)).get("info"));
		tap(books, 1);
		assertEquals(id, app.book_id);
		assertEquals(NotesBrowse.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * 55 notes load as 50 rows. Row 49 opens w149 in the flipper's second child, and option 5
	 * moves on to w150, which also loads more rows.
	 */
	@Test
	public void browsePagesOpensEntriesNavigatesAndGoesBack() throws Exception {
		// Row i holds w(100+i), so row 49 is w149 and row 0 is w100.
		String[] notes = new String[55];
		for (int i = 0; i < notes.length; i++)
			notes[i] = "w" + (100 + i);
		NotesBrowse browse = browse("olga", notes);
		ListView list = rows(browse);
		assertEquals(50, list.getAdapter().getCount());
		tap(list, 49);
		ViewFlipper flipper = (ViewFlipper) browse.findViewById(R.id.rf_notes_browse_vf);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("w149", field(browse, "curitemid"));
		menu(browse, 5);
		assertEquals("w150", field(browse, "curitemid"));
		assertTrue(list.getAdapter().getCount() > 50);
		// OpenFS hides the action bar; a single back both shows it again and returns the flipper
		// to the list.
		browse.OpenFS();
		Host.idle(100);
		assertTrue(!browse.getSupportActionBar().isShowing());
		back(browse);
		assertTrue(browse.getSupportActionBar().isShowing());
		assertEquals(0, flipper.getDisplayedChild());
		tap(list, 0);
		// Option 4 on the first row stays on w100.
		menu(browse, 4);
		assertEquals("w100", field(browse, "curitemid"));
		// A package is registered under the speech service's name before the speech start below is
		// run.
		android.content.pm.PackageInfo speech = new android.content.pm.PackageInfo();
		speech.packageName = "com.iflytek.speechcloud";
		shadowOf(app.getPackageManager()).installPackage(speech);
		// A speech start waiting for its init holds up no destroy, and the destroy ends the wait.
		Thread speak = new Thread(() -> com.altavel.util.IflytekVoiceHelper.startIflytekTts(browse, "w100"));
		speak.start();
		Thread.sleep(500);
		Thread destroy = new Thread(com.altavel.util.IflytekVoiceHelper::onDestroyIflytekTts);
		destroy.start();
		destroy.join(2000);
		assertTrue(!destroy.isAlive());
		Host.idle(300);
		speak.join(2000);
		assertTrue(!speak.isAlive());
		// Option 15 moves through the entries by itself; the loop waits up to 40 × 250 ms = 10 s
		// for it to reach w102.
		menu(browse, 15);
		for (int i = 0; i < 40 && !"w102".equals(field(browse, "curitemid")); i++)
			Host.idle(250);
		assertEquals("w102", field(browse, "curitemid"));
		// The first back leaves the entry view and the second finishes the screen.
		back(browse);
		back(browse);
		assertTrue(browse.isFinishing());
		com.altavel.util.IflytekVoiceHelper.onDestroyIflytekTts(); // as onDestroy would: later tests run without the speech service
	}

	/**
	 * Typing apple fills the query list with the two titles containing it, apple and pineapple.
	 * From pineapple, option 4 steps to apple, so previous moves within the results and not to
	 * grape.
	 */
	@Test
	public void searchInTheNotebookPagesResultsAndOpensThem() {
		NotesBrowse browse = browse("pia", "apple", "grape", "pineapple", "plum");
		((EditText) browse.getSupportActionBar().getCustomView().findViewById(R.id.search_src_text)).setText("apple");
		Host.idle(800);
		ListView found = (ListView) browse.findViewById(R.id.rf_notes_browse_querylist);
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals(2, found.getAdapter().getCount());
		tap(found, 1);
		assertEquals("pineapple", field(browse, "curitemid"));
		menu(browse, 4);
		assertEquals("apple", field(browse, "curitemid"));
	}

	/**
	 * Option 6 on ant moves to bee, and option 7 with confirm deletes bee, leaving ant, cat and
	 * dog. Option 21 lists the other notebooks, and row 0 moves cat into "verbs". Option 8 on dog
	 * is logged under UMSnsService, and option 20 starts a chooser with subject dog. The action
	 * mode's item 1 then deletes ant, leaving only dog.
	 */
	@Test
	public void entryActionsForgetDeleteMoveAndMail() {
		NotesBrowse browse = browse("quin", "ant", "bee", "cat", "dog");
		ListView list = rows(browse);
		tap(list, 0);
		menu(browse, 6);
		Host.idle(500);
		assertEquals("bee", field(browse, "curitemid"));
		menu(browse, 7);
		((ButtonDialog) ShadowDialog.getLatestDialog()).confirm.performClick();
		Host.idle(500);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("cat", name(list, 1));
		tap(list, 1);
		menu(browse, 21);
		Host.idle(500);
		ListView others = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		tap(others, 0);
		Host.idle(500);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(app.getString(R.string.move_done), ShadowToast.getTextOfLatestToast());
		// books row 1 is "verbs", the second notebook browse() made.
		BasicBSONObject moved = (BasicBSONObject) ((List<?>) app.getBNData(app.PACKET_TYPE_LIST_NOTE_LIST, new String[] { "book_id" },
				new String[] { "" + ((BasicBSONObject) books.getAdapter().getItem(1)).get("id") }, null, null).get("list")).get(0);
		assertEquals("about cat", moved.getString("desc"));
		tap(list, 1);
		menu(browse, 8);
		List<org.robolectric.shadows.ShadowLog.LogItem> shares = org.robolectric.shadows.ShadowLog.getLogsForTag("UMSnsService");
		assertEquals("not shared: dog", shares.get(shares.size() - 1).msg);
		menu(browse, 20);
		Intent chooser = shadowOf(browse).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("dog", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
		// The long press on row 0 starts the action mode, and the mode's item 1 is then passed to
		// the callback held in custommode, along with the mode held in mMode.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		((com.altavel.tools.CustomActionMode) field(browse, "custommode")).onActionItemClicked(field(browse, "mMode"),
				new ActionMenuItem(browse, 0, 1, 0, 0, ""));
		Host.idle(500);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("dog", name(list, 0));
	}

	/**
	 * Deleting ant, the first row, and pressing option 4 shows NumberOne. With the voice key
	 * removed from bee and cat, option 5 from bee still reaches cat and stays in the entry view.
	 */
	@Test
	public void previousRightAfterDeletingTheFirstEntryAndRowsWithoutVoice() {
		NotesBrowse browse = browse("tina", "ant", "bee", "cat");
		ListView list = rows(browse);
		tap(list, 0);
		menu(browse, 7);
		((ButtonDialog) ShadowDialog.getLatestDialog()).confirm.performClick();
		menu(browse, 4);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.NumberOne)));
		Host.idle(500);
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++)
			((HashMap<?, ?>) list.getAdapter().getItem(i)).remove("voice");
		tap(list, 0);
		menu(browse, 5);
		assertEquals("cat", field(browse, "curitemid"));
		assertEquals(1, ((ViewFlipper) browse.findViewById(R.id.rf_notes_browse_vf)).getDisplayedChild());
	}

	/**
	 * The first line of the text becomes the title and the second the description. Option 328
	 * first shows a caution, and once its no-caution box is ticked, a later 328 starts NotesEditor
	 * directly. The main screen's create button then asks for a notebook, and row 1 adds the note
	 * to "verbs".
	 */
	@Test
	public void addANoteAndEditAnEntryThroughTheCaution() {
		NotesBrowse browse = browse("rita", "ant");
		menu(browse, 2);
		Activity form = Host.follow(browse);
		write(form, "bee\na flying insect");
		// The form's result code is handed back under request code 1.
		browse.onActivityResult(1, shadowOf(form).getResultCode(), null);
		Host.idle(500);
		ListView list = rows(browse);
		assertEquals(2, list.getAdapter().getCount());
		tap(list, 1);
		menu(browse, 328);
		ButtonDialog caution = (ButtonDialog) ShadowDialog.getLatestDialog();
		((android.widget.CheckBox) caution.findViewById(R.id.rf_nocaution_check)).setChecked(true);
		caution.confirm.performClick();
		Activity editor = Host.follow(browse);
		assertEquals(NotesEditor.class, editor.getClass());
		Host.idle(300);
		assertEquals("a flying insect", ((EditText) editor.findViewById(R.id.rf_correction_content)).getText().toString());
		write(editor, "a busy insect");
		// Request code 4 returns from the editor; the list keeps two rows and row 1's desc takes
		// the edited text.
		browse.onActivityResult(4, shadowOf(editor).getResultCode(), null);
		Host.idle(500);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("a busy insect", ((HashMap<?, ?>) list.getAdapter().getItem(1)).get("desc"));
		menu(browse, 328);
		assertEquals(NotesEditor.class.getName(), shadowOf(browse).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.rf_maincreatenote).performClick();
		write(Host.follow(main), "cow\na farm animal");
		ButtonDialog pick = (ButtonDialog) ShadowDialog.getLatestDialog();
		tap(listIn(pick.getWindow().getDecorView()), 1);
		pick.confirm.performClick();
		Host.idle(800);
		assertEquals(app.getString(R.string.addentrysuccess), ShadowToast.getTextOfLatestToast());
		android.support.v4.app.Fragment tab = field(main, "notes");
		tab.onResume();
		Host.idle(500);
		assertEquals(app.getString(R.string.notebook_counts, 1, 1), ((BasicBSONObject) books.getAdapter().getItem(1)).get("info"));
	}

	/**
	 * Adds entries of dictionary d1 with the int fields online 0 and voice 1, then reloads the
	 * list as browse() does.
	 */
	private void dictEntries(NotesBrowse browse, String... names) {
		for (String name : names)
			app.getBNData(app.PACKET_TYPE_DICT_ITEM_ADD_TO_BOOK, new String[] { "dict_id", "name", "book_id", "desc" },
					new String[] { "d1", name, app.book_id, name + "!" }, new String[] { "online", "voice" }, new int[] { 0, 1 });
		browse.onActivityResult(1, 2, null);
		Host.idle(500);
	}

	private void bookmark(NotesBrowse browse, String name) {
		// Option 17 prepares the dialog held in bookmarkEditDialog; the handler is called
		// directly, without menu()'s idle.
		browse.onOptionsItemSelected(new ActionMenuItem(browse, 0, 17, 0, 0, ""));
		ButtonDialog dialog = field(browse, "bookmarkEditDialog");
		((EditText) field(browse, "bookmarkEdit")).setText(name);
		dialog.confirm.performClick();
	}

	/**
	 * Tapping a d1 entry asks to download it; confirming shows it in the webview from a URL ending
	 * /d1-1.html. Option 5 to kiwi asks again, and confirming that download ends in the toast
	 * checked below.
	 */
	@Test
	public void anEntryMissingLocallyIsDownloadedFromTheCloud() {
		NotesBrowse browse = browse("xena");
		dictEntries(browse, "apple", "kiwi");
		tap(rows(browse), 0);
		((ButtonDialog) ShadowDialog.getLatestDialog()).confirm.performClick();
		Host.idle(800);
		assertEquals(1, ((ViewFlipper) browse.findViewById(R.id.rf_notes_browse_vf)).getDisplayedChild());
		assertTrue(shadowOf((android.webkit.WebView) field(browse, "webview")).getLastLoadedUrl().endsWith("/d1-1.html"));
		menu(browse, 5);
		((ButtonDialog) ShadowDialog.getLatestDialog()).confirm.performClick();
		Host.idle(800);
		assertEquals("下载词条失败", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * With no marks, option 19 toasts curnomark. A mark on book, then m1 to m18, make 19, and one
	 * more is refused with MarkNumlimit showing 19. Destroying the screen on cat saves 20 readpos
	 * items, the first being cat with flag 0. Reopened, the marks screen shows m18 at row 1, and
	 * its last row returns code 3, which jumps to book.
	 */
	@Test
	public void bookmarksAddListJumpAndTheReadingPositionIsKept() {
		NotesBrowse browse = browse("sara", "apple", "book", "cat");
		menu(browse, 19);
		assertEquals(app.getString(R.string.curnomark), ShadowToast.getTextOfLatestToast());
		tap(rows(browse), 1);
		browse.onOptionsItemSelected(new ActionMenuItem(browse, 0, 17, 0, 0, ""));
		// The bookmark name is prefilled with the current entry's title.
		assertEquals("book", ((EditText) field(browse, "bookmarkEdit")).getText().toString());
		((ButtonDialog) field(browse, "bookmarkEditDialog")).confirm.performClick();
		for (int i = 1; i < 19; i++)
			bookmark(browse, "m" + i);
		assertEquals(19, app.Marklist.size());
		bookmark(browse, "one too many");
		assertEquals(app.getString(R.string.MarkNumlimit).replace("[0]", "19"), ShadowToast.getTextOfLatestToast());
		tap(rows(browse), 2);
		browse.onDestroy();
		List<?> marks = (List<?>) setting("readpos").get("readpos");
		assertEquals(20, marks.size());
		assertEquals("cat", ((BasicBSONObject) marks.get(0)).getString("item_id"));
		assertEquals(0, ((BasicBSONObject) marks.get(0)).getInt("flag"));

		tap(books, 0);
		browse = (NotesBrowse) Host.follow(main);
		menu(browse, 19);
		Activity marksScreen = Host.follow(browse);
		ListView list = listIn(marksScreen.getWindow().getDecorView());
		assertEquals("m18", ((HashMap<?, ?>) list.getAdapter().getItem(1)).get("name"));
		tap(list, list.getAdapter().getCount() - 1);
		assertEquals(3, shadowOf(marksScreen).getResultCode());
		browse.onActivityResult(3, 3, shadowOf(marksScreen).getResultIntent());
		Host.idle(800);
		assertEquals("book", field(browse, "curitemid"));
		assertEquals(1, ((ViewFlipper) browse.findViewById(R.id.rf_notes_browse_vf)).getDisplayedChild());
	}

	/** The browse screen's own menu item (the refresh item takes the spinner as its action view). */
	private com.actionbarsherlock.view.MenuItem item(NotesBrowse browse, int id) {
		// Builds a real menu through the screen's own onCreateOptionsMenu, unlike the bare
		// ActionMenuItem that menu() sends.
		com.actionbarsherlock.internal.view.menu.MenuBuilder menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(browse);
		browse.onCreateOptionsMenu(menu);
		return menu.findItem(id);
	}

	/**
	 * Sort position 7 stores note_sort -2 and orders cat first and ant last. Once item 9 starts a
	 * sync, position 0 is refused with a toast and note_sort stays at -2.
	 */
	@Test
	public void sortPopupReordersAndSavesButIsRefusedDuringASync() {
		NotesBrowse browse = browse("uma", "cat", "ant", "bee");
		assertEquals("cat", name(rows(browse), 0));
		android.widget.AdapterView.OnItemClickListener sort = field(browse, "popItemClickListener");
		sort.onItemClick(null, null, 7, 7);
		Host.idle(500);
		assertEquals("cat", name(rows(browse), 0));
		assertEquals("ant", name(rows(browse), 2));
		assertEquals(-2, setting("note_sort").getInt("note_sort"));
		browse.onOptionsItemSelected(item(browse, 9));
		sort.onItemClick(null, null, 0, 0);
		assertEquals("正在同步，请稍后再试..", ShadowToast.getTextOfLatestToast());
		Host.idle(1000);
		assertEquals(-2, setting("note_sort").getInt("note_sort"));
	}

	private int pending() {
		// Returns the update count of the current book from the type-321 books list, or -1 if the
		// book is not there.
		for (Object b : (List<?>) app.getBNData(321, null, null, null, null).get("books"))
			if (app.book_id.equals(((BasicBSONObject) b).getString("id")))
				return ((BasicBSONObject) b).getInt("update");
		return -1;
	}

	private void settingRow(NotesBrowse browse, int position) {
		// The settings list is reached through option 3.
		ListView list = (ListView) browse.findViewById(R.id.rf_notes_browse_setting_list);
		tap(list, position);
	}

	/**
	 * With 40 notes, item 9 shows the progress panel and its button stops the sync, leaving all 40
	 * pending; a second sync runs to the end with 0 pending. Settings row 3 with confirm toasts
	 * modingfinish, and row 2 empties readpos.
	 */
	@Test
	public void syncCancelRepairAndReset() {
		String[] notes = new String[40];
		for (int i = 0; i < notes.length; i++)
			notes[i] = "n" + i;
		NotesBrowse browse = browse("vera", notes);
		View panel = browse.findViewById(R.id.rf_notesshowprogress);
		browse.onOptionsItemSelected(item(browse, 9));
		Host.idle(300);
		assertEquals(View.VISIBLE, panel.getVisibility());
		browse.findViewById(R.id.rf_noteprogress_button).performClick();
		Host.idle(1000);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(40, pending());
		browse.onOptionsItemSelected(item(browse, 9));
		Host.idle(300);
		// Two idles give the full sync time to finish.
		Host.idle(4000);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(0, pending());

		menu(browse, 3);
		settingRow(browse, 3);
		((ButtonDialog) ShadowDialog.getLatestDialog()).confirm.performClick();
		Host.idle(2500);
		assertEquals(app.getString(R.string.modingfinish), ShadowToast.getTextOfLatestToast());
		settingRow(browse, 2);
		((ButtonDialog) ShadowDialog.getLatestDialog()).confirm.performClick();
		Host.idle(2500);
		assertEquals(0, ((List<?>) setting("readpos").get("readpos")).size());

		// i runs from 40 to 50, adding 11 notes without a content field, which makes 51 in the
		// notebook.
		for (int i = notes.length; i <= 50; i++)
			app.getBNData(app.ADDCUSTOMZINE, new String[] { "book_id", "title" }, new String[] { app.book_id, "m" + i }, null, null);
		browse.onOptionsItemSelected(item(browse, 9));
		Host.idle(1000);
		com.altavel.dialog.ShowMessageDialog limit = null;
		// Every shown dialog is scanned and the last ShowMessageDialog is kept, so a newer dialog
		// of another type does not hide it.
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof com.altavel.dialog.ShowMessageDialog)
				limit = (com.altavel.dialog.ShowMessageDialog) shown;
		assertTrue(limit.isShowing());
		assertTrue(Host.texts(limit.getWindow().getDecorView()).toString().contains("VIP"));
		// The dialog's confirm button carries the taobaopay string.
		assertEquals(app.getString(R.string.taobaopay), limit.confirm.getText().toString());
	}

	/**
	 * Row 0 stores this book as default_book, 1 sets booktype 1, 4 renames, 5 sets remember_type
	 * 1, 7 sets reviewplay 0, 6 opens the interval screen, 8 sets the list review count and 9 the
	 * default view.
	 */
	@Test
	public void notebookSettingsDefaultReviewRenameMemoryAndLists() {
		NotesBrowse browse = browse("wendy", "ant");
		menu(browse, 3);
		settingRow(browse, 0);
		assertEquals(app.book_id, app.getBNData(app.GET_SYSTEM_SETTING, null, null, null, null).getString("default_book"));
		settingRow(browse, 1);
		BasicBSONObject info = app.getBNData(app.GET_BOOK_INFO, new String[] { "book_id" }, new String[] { app.book_id }, null, null);
		assertEquals(1, ((BasicBSONObject) info.get("info")).getInt("booktype"));
		settingRow(browse, 4);
		ButtonDialog rename = (ButtonDialog) ShadowDialog.getLatestDialog();
		EditText name = (EditText) rename.findViewById(R.id.rf_modify_notename);
		// A blank name is refused with inputnotename, and "verbs" with createrepeat because that
		// notebook exists; "lexicon" succeeds.
		name.setText(" ");
		rename.confirm.performClick();
		assertEquals(app.getString(R.string.inputnotename), ShadowToast.getTextOfLatestToast());
		name.setText("verbs");
		rename.confirm.performClick();
		Host.idle(500);
		assertEquals(app.getString(R.string.createrepeat), ShadowToast.getTextOfLatestToast());
		settingRow(browse, 4);
		rename = (ButtonDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.rf_modify_notename)).setText("lexicon");
		rename.confirm.performClick();
		Host.idle(500);
		assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		settingRow(browse, 5);
		assertEquals(1, setting("remember_type").getInt("remember_type"));
		settingRow(browse, 7);
		assertEquals(0, setting("reviewplay").getInt("reviewplay"));

		settingRow(browse, 6);
		Activity memory = Host.follow(browse);
		// The interval field is the second child of the content's first child. It starts at
		// 1,2,4,7,15,30, refuses 3,1 with memintervals and saves 1,3,9.
		EditText days = (EditText) ((ViewGroup) ((ViewGroup) memory.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		assertEquals("1,2,4,7,15,30", days.getText().toString());
		days.setText("3,1");
		menu(memory, 1);
		assertEquals(app.getString(R.string.memintervals), ShadowToast.getTextOfLatestToast());
		days.setText("1,3,9");
		menu(memory, 1);
		Host.idle(300);
		assertTrue(memory.isFinishing());
		assertEquals("1,3,9", setting("intervals").getString("intervals"));

		settingRow(browse, 8);
		ButtonDialog count = (ButtonDialog) ShadowDialog.getLatestDialog();
		((EditText) count.findViewById(R.id.rf_setting_edittext)).setText("");
		count.confirm.performClick();
		assertEquals(20, setting("listreviewcount").getInt("listreviewcount"));
		settingRow(browse, 8);
		count = (ButtonDialog) ShadowDialog.getLatestDialog();
		((EditText) count.findViewById(R.id.rf_setting_edittext)).setText("35");
		count.confirm.performClick();
		assertEquals(35, setting("listreviewcount").getInt("listreviewcount"));
		settingRow(browse, 9);
		// Row 1 of the view dialog's list stores defaultview 1.
		tap(listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()), 1);
		assertEquals(1, setting("defaultview").getInt("defaultview"));
	}
}
