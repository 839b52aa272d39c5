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

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.bson.BasicBSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class NotesBrowseTest {
	private RemwordApp app;
	private MainInterface main;
	private ListView books;

	@Before
	public void device() {
		app = (RemwordApp) RuntimeEnvironment.getApplication();
		Host.addVolume(new File(app.getFilesDir(), "sdcard"));
	}

	static void menu(Activity screen, int id) {
		try {
			screen.getClass().getMethod("onOptionsItemSelected", com.actionbarsherlock.view.MenuItem.class)
					.invoke(screen, new ActionMenuItem(screen, 0, id, 0, 0, ""));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Host.idle(300);
	}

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
			menu(main, 1);
			assertTrue(write(Host.follow(main), name).isFinishing());
		}
		android.support.v4.app.Fragment tab = field(main, "notes");
		tab.onResume();
		Host.idle(500);
		books = (ListView) ((ViewGroup) ((ViewGroup) tab.getView()).getChildAt(0)).getChildAt(1);
	}

	private void tap(ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Host.idle(500);
	}

	/** Notebooks "words" (with the given free notes, added as CreateNewNotes sends them) and "verbs"; opens "words". */
	private NotesBrowse browse(String user, String... notes) {
		notebooks(user, "words", "verbs");
		tap(books, 0);
		NotesBrowse browse = (NotesBrowse) Host.follow(main);
		assertEquals("words", app.book_name);
		for (String note : notes)
			app.getBNData(app.ADDCUSTOMZINE, new String[] { "book_id", "title", "content" }, new String[] { app.book_id, note,
					note + "<br/>about " + note }, null, null);
		browse.onActivityResult(1, 2, null);
		Host.idle(500);
		return browse;
	}

	private ListView rows(NotesBrowse browse) {
		return (ListView) browse.findViewById(R.id.rf_notes_browse_list);
	}

	private String name(ListView list, int row) {
		return "" + ((HashMap<?, ?>) list.getAdapter().getItem(row)).get("name");
	}

	private static ListView listIn(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (listIn(((ViewGroup) view).getChildAt(i)) != null)
				return listIn(((ViewGroup) view).getChildAt(i));
		return null;
	}

	private void back(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle(300);
	}

	private BasicBSONObject setting(String key) {
		return app.getBNData(app.GET_NOTES_SETTING, new String[] { "book_id" }, new String[] { app.book_id }, null, null);
	}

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
		assertEquals(0, ((BasicBSONObject) ((List<?>) app.getBNData(321, null, null, null, null).get("books")).get(1)).getInt("update"));
		assertEquals(app.getString(R.string.notebook_counts, 1, 1), ((BasicBSONObject) books.getAdapter().getItem(1)).get("info"));
		tap(books, 1);
		assertEquals(id, app.book_id);
		assertEquals(NotesBrowse.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void browsePagesOpensEntriesNavigatesAndGoesBack() {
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
		back(browse);
		assertEquals(0, flipper.getDisplayedChild());
		tap(list, 0);
		menu(browse, 4);
		assertEquals("w100", field(browse, "curitemid"));
		back(browse);
		back(browse);
		assertTrue(browse.isFinishing());
	}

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
		tap(list, 1);
		menu(browse, 20);
		Intent chooser = shadowOf(browse).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("dog", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		((com.altavel.tools.CustomActionMode) field(browse, "custommode")).onActionItemClicked(field(browse, "mMode"),
				new ActionMenuItem(browse, 0, 1, 0, 0, ""));
		Host.idle(500);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("dog", name(list, 0));
	}

	@Test
	public void addANoteAndEditAnEntryThroughTheCaution() {
		NotesBrowse browse = browse("rita", "ant");
		menu(browse, 2);
		Activity form = Host.follow(browse);
		write(form, "bee\na flying insect");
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
		write(editor, "a busy insect");
		browse.onActivityResult(4, shadowOf(editor).getResultCode(), null);
		Host.idle(500);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("a busy insect", ((HashMap<?, ?>) list.getAdapter().getItem(1)).get("desc"));
		menu(browse, 328);
		assertEquals(NotesEditor.class.getName(), shadowOf(browse).getNextStartedActivity().getComponent().getClassName());
	}
}
