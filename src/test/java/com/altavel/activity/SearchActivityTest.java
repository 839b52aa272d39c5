/*
 * Tests the search screen as a logged-in user with dictionaries d1 and d2 seeded, and as a guest.
 * It covers the suggestion dropdown, the local and network result pages, the entry view with next
 * and previous paging, the entry menu actions, comments, pronunciation and notebook hits. Screens
 * are opened through menus and followed with Host.follow, and results are read from the
 * SearchFragment instances the pager adapter returns. Background work is awaited with fixed
 * Host.idle calls or with polling loops of at most 30 steps of 100 ms.
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.altavel.Host;
import com.altavel.bean.localdict.ChildInfo;
import com.altavel.common.RemwordApp;
import com.altavel.inter.OnPlayCompletedListener;
import com.altavel.view.SearchFragment;

import org.bson.BasicBSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	private RemwordApp app;

	@Before
	public void device() {
		app = Host.device();
	}

	/** Logged in with dictionaries d1 and d2; the search screen opened from the main menu. */
	private SearchActivity open(String user) throws Exception {
		// The dictionaries are seeded after login but before any search, which is when they are
		// needed.
		MainInterface main = RemwordActivityTest.loginToMain(app, user, "pw");
		engine.Seed.dict("d1");
		engine.Seed.dict("d2");
		// Main menu item id 2 opens the search screen.
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, 2, 0, 0, ""));
		return (SearchActivity) Host.follow(main);
	}

	/**
	 * The first idle lets the typed text settle before StartSearch, and the second lets the
	 * results arrive.
	 */
	private void search(SearchActivity s, String word) {
		((EditText) s.searchView.findViewById(R.id.search_src_text)).setText(word);
		Host.idle(800);
		s.StartSearch();
		Host.idle(1500);
	}

	@Test
	public void suggestionsLocalAndNetworkPagesEntryAndBack() throws Exception {
		SearchActivity s = open("sue");
		((EditText) s.searchView.findViewById(R.id.search_src_text)).setText("hel");
		Host.idle(800);
		ListView dropdown = (ListView) s.findViewById(R.id.rf_searh_dropdown);
		assertEquals(View.VISIBLE, dropdown.getVisibility());
		// For "hel" the dropdown offers "hello" then "hello world", in that order.
		assertEquals("hello", dropdown.getAdapter().getItem(0));
		assertEquals("hello world", dropdown.getAdapter().getItem(1));
		dropdown.performItemClick(null, 0, 0);
		Host.idle(1500);
		SearchFragment local = (SearchFragment) s.mPager.getAdapter().instantiateItem(s.mPager, 0);
		// Clicking the first suggestion searches it; the first local group holds two hits.
		assertEquals(2, local.mList.get(0).size());
		assertTrue(Host.texts(local.mListView).contains("int. 你好"));
		// Opening row 1 switches the flipper to child 1, the entry view, loaded from a local HTTP
		// address.
		local.mListView.performItemClick(local.mListView.getChildAt(1), 1, 0);
		Host.idle(500);
		assertEquals(1, s.mFlipper.getDisplayedChild());
		assertEquals("hello", s.dict_name);
		assertTrue(shadowOf(s.mWebView).getLastLoadedUrl().startsWith("http://127.0.0.1:"));
		// Each call steps to the next hit; past the last one it toasts NumberLast instead of
		// moving.
		s.GetNextPrevNote(1);
		assertEquals("hello world", s.dict_name);
		s.GetNextPrevNote(1);
		assertEquals(app.getString(R.string.NumberLast), ShadowToast.getTextOfLatestToast());
		// Back from the entry returns to the results; a second back while results show finishes
		// the screen.
		s.onBackPressed();
		assertEquals(0, s.mFlipper.getDisplayedChild());

		// The fragment held before a new search must be taken off the screen and replaced, and the
		// new local page for "zzz" has no groups.
		SearchFragment replaced = s.mList.get(0);
		search(s, "zzz");
		assertTrue(!replaced.isAdded());
		local = (SearchFragment) s.mPager.getAdapter().instantiateItem(s.mPager, 0);
		assertTrue(local.mList.isEmpty());
		// Paging to 1 loads the network page, which for "zzz" is empty as well.
		s.mPager.setCurrentItem(1);
		Host.idle(1500);
		SearchFragment net = (SearchFragment) s.mPager.getAdapter().instantiateItem(s.mPager, 1);
		assertTrue(net.mList.isEmpty());
		s.onBackPressed();
		assertTrue(s.isFinishing());
	}

	/** Opens the local hit of row in the search results of word. */
	private void entry(SearchActivity s, String word, int row) {
		search(s, word);
		SearchFragment local = (SearchFragment) s.mPager.getAdapter().instantiateItem(s.mPager, 0);
		local.mListView.performItemClick(local.mListView.getChildAt(row), row, 0);
		Host.idle(300);
	}

	private void menu(SearchActivity a, int id) {
		a.onOptionsItemSelected(new ActionMenuItem(a, 0, id, 0, 0, ""));
		Host.idle(800);
	}

	private void setting(String key, String value) {
		app.getBNData(app.SET_SYSTEM_SETTING, new String[] { key }, new String[] { value }, null, null);
	}

	@Test
	public void entryMenuAddsToNotebookSharesCorrectsAndMails() throws Exception {
		SearchActivity s = open("mia");
		entry(s, "hello", 1);
		// Menu id 1 adds the entry to the default notebook: with none set it toasts addnotes1,
		// with a real book addentrysuccess, and with an id naming no notebook addnotes2.
		menu(s, 1);
		assertEquals(app.getString(R.string.addnotes1), ShadowToast.getTextOfLatestToast());
		String book = engine.Seed.book("Words");
		setting("default_book", book);
		menu(s, 1);
		assertEquals(app.getString(R.string.addentrysuccess), ShadowToast.getTextOfLatestToast());
		// The stored note keeps the dict_id and desc of the shown hit.
		BasicBSONObject note = (BasicBSONObject) ((java.util.List<?>) ((BasicBSONObject) ((BasicBSONObject) engine.Seed.me().get("books")).get(book)).get("entries")).get(0);
		assertEquals("d1", note.getString("dict_id"));
		assertEquals("int. 你好", note.getString("desc"));
		setting("default_book", "gone");
		menu(s, 1);
		assertEquals(app.getString(R.string.addnotes2), ShadowToast.getTextOfLatestToast());

		// Row 4 of "hell" is the notebook hit added above; it shows flipper child 2, whose first
		// row selects the note in book.
		entry(s, "hell", 4);
		assertEquals(2, s.mFlipper.getDisplayedChild());
		s.listView.performItemClick(s.listView.getChildAt(0), 0, 0);
		assertEquals(book, s.childInfo.id);
		// note is the stored object itself, so setting level 3 here and reading 0 after menu 5
		// shows that menu 5 resets the note's level.
		note.put("level", 3);
		menu(s, 5);
		assertEquals(0, note.getInt("level"));
		// Menu 7 logs a share text under the UMSnsService tag ending with the word and its
		// summary.
		menu(s, 7);
		assertTrue(ShadowLog.getLogsForTag("UMSnsService").get(0).msg.endsWith("hello\n内容摘要:int. 你好"));
		// Back from the note returns to the notebook list, child 2, not to the results.
		s.onBackPressed();
		assertEquals(2, s.mFlipper.getDisplayedChild());
		entry(s, "hello", 1);

		// Menu 9 starts a chooser; menu 8 opens the correction screen.
		menu(s, 9);
		assertEquals(android.content.Intent.ACTION_CHOOSER, shadowOf(s).getNextStartedActivity().getAction());
		menu(s, 8);
		CorrectionActivty c = (CorrectionActivty) Host.follow(s);
		View send = c.getSupportActionBar().getCustomView().findViewById(R.id.rf_user_send_commentview);
		// Sending with empty content is refused with correction1; after text is entered the send
		// posts, toasts correction2 and finishes.
		send.performClick();
		assertEquals(app.getString(R.string.correction1), ShadowToast.getTextOfLatestToast());
		((EditText) c.findViewById(R.id.rf_correction_content)).setText("你好；喂");
		send.performClick();
		Host.idle(800);
		assertEquals(app.getString(R.string.correction2), ShadowToast.getTextOfLatestToast());
		assertTrue(c.isFinishing());
	}

	@Test
	public void entryCommentsRefuseEmptyAndPostWithRating() throws Exception {
		SearchActivity s = open("cal");
		entry(s, "hello", 1);
		menu(s, 10);
		UserEntryComment c = (UserEntryComment) Host.follow(s);
		ListView list = (ListView) c.findViewById(R.id.rf_user_comment_view);
		// The adapter holds two rows besides the comments, so 0 here means no comments yet.
		assertEquals(0, list.getAdapter().getCount() - 2);
		View send = c.getSupportActionBar().getCustomView().findViewById(R.id.rf_user_send_commentview);
		send.performClick();
		// Two clicks on an empty form still end in the empty-content toast.
		send.performClick();
		Host.idle(800);
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		((android.widget.RatingBar) c.findViewById(R.id.comment_ratingbar)).setRating(4);
		((EditText) c.findViewById(R.id.rf_comment_content)).setText("常用问候");
		send.performClick();
		Host.idle(1200);
		assertEquals(1, list.getAdapter().getCount() - 2);
		assertTrue(Host.texts(list).contains("常用问候"));
		// The comment is stored under "d1/hello" with the rating 4 as its level.
		BasicBSONObject stored = (BasicBSONObject) ((List<?>) ((BasicBSONObject) engine.Seed.root().get("entrycomments")).get("d1/hello")).get(0);
		assertEquals(4, stored.getInt("level"));
	}

	/**
	 * Registers a 50 ms duration for the path with ShadowMediaPlayer, so a player given that file
	 * can prepare and complete.
	 */
	private File media(File f) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(50, 0));
		return f;
	}

	@Test
	public void pronounceFetchedElseSpokenElseStoredAndRepeats() throws Exception {
		SearchActivity s = open("pia");
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every created player is collected in order, so later steps can count plays and read each
		// source.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		search(s, "hello");
		SearchFragment local = (SearchFragment) s.mPager.getAdapter().instantiateItem(s.mPager, 0);
		ChildInfo hello = (ChildInfo) local.mListView.getChildAt(1).getTag();
		// The hit's audio is expected in audioPath under the md5 of its mp3url; registering it
		// before the click lets the fetched file play.
		File fetched = media(new File(app.audioPath, app.getMd5(hello.mp3url)));
		hello.play.performClick();
		// Polls until the first player has a data source, giving up after 30 steps.
		for (int i = 0; i < 30 && (players.isEmpty() || players.get(0).getDataSource() == null); i++)
			Host.idle(100);
		assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
		assertEquals(DataSource.toDataSource(fetched.getPath()), players.get(0).getDataSource());
		((ChildInfo) local.mListView.getChildAt(2).getTag()).play.performClick();
		for (int i = 0; i < 30 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++)
			Host.idle(100);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		// A one-byte file named by the md5 of the word plus ".mp3" in audioPath gives PlayWord
		// local audio for "hello".
		File pack = media(new File(app.audioPath, app.getMd5("hello") + ".mp3"));
		Files.write(pack.toPath(), new byte[] { 1 });
		int[] asked = { 0 }, done = { 0 };
		// Counts completions; OnInterrupt returns false only on its third call, and asked keeps
		// counting across both PlayWord calls.
		OnPlayCompletedListener listener = new OnPlayCompletedListener() {
			public void OnCompleted() {
				done[0]++;
			}

			public boolean OnInterrupt() {
				return ++asked[0] != 3;
			}
		};
		// After this call there are 3 players, the newest on the pack file, and no completion;
		// after the next, 5 players and one completion.
		assertTrue(app.PlayWord(s, "hello", "d1", 1, 0, 3, 0, listener));
		assertEquals(3, players.size());
		assertEquals(DataSource.toDataSource(pack.getPath()), players.get(2).getDataSource());
		assertEquals(0, done[0]);
		assertTrue(app.PlayWord(s, "hello", "d1", 0, 0, 2, 0, listener));
		assertEquals(5, players.size());
		assertEquals(1, done[0]);

		// auto_play is set as an int setting to 1, and a pack file for "hello world" exists, so
		// opening row 2 plays by itself and adds one player.
		app.getBNData(app.SET_SYSTEM_SETTING, null, null, new String[] { "auto_play" }, new int[] { 1 });
		Files.write(media(new File(app.audioPath, app.getMd5("hello world") + ".mp3")).toPath(), new byte[] { 1 });
		s = org.robolectric.Robolectric.buildActivity(SearchActivity.class).setup().get();
		Host.idle(500);
		entry(s, "hello", 2);
		Host.idle(500);
		assertEquals(6, players.size());
		// Steps back one hit, registers its mp3url, and menu 3 plays it: the newest player's
		// source is that url.
		s.GetNextPrevNote(-1);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s.mp3url), new ShadowMediaPlayer.MediaInfo(50, 0));
		menu(s, 3);
		assertEquals(DataSource.toDataSource(s.mp3url), players.get(players.size() - 1).getDataSource());
	}

	@Test
	public void guestPagesTheNetworkAndIsRefusedCorrectionAndNotebooks() {
		RemwordActivity guest = org.robolectric.Robolectric.buildActivity(RemwordActivity.class).setup().get();
		Host.idle(4500);
		EditText field = (EditText) guest.searchView.findViewById(R.id.search_src_text);
		field.setText("apple");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		SearchActivity s = (SearchActivity) Host.follow(guest);
		Host.idle(1000);
		assertTrue(s.findViewById(R.id.rf_search_pager).findViewById(R.id.rf_search_info).isShown());
		s.mPager.setCurrentItem(1);
		Host.idle(1500);
		SearchFragment net = (SearchFragment) s.mPager.getAdapter().instantiateItem(s.mPager, 1);
		// The first network group's first item is "apple" and the second group's is "apple pie".
		assertEquals("apple", ((BasicBSONObject) ((List<?>) net.mList.get(0).get(0).get("items")).get(0)).getString("name"));
		assertEquals("apple pie", ((BasicBSONObject) ((List<?>) net.mList.get(1).get(0).get("items")).get(0)).getString("name"));
		net.mListView.performItemClick(net.mListView.getChildAt(1), 1, 0);
		Host.idle(300);
		// Opening a network hit sets online to 1.
		assertEquals(1, s.online);
		// A guest is refused correction with correction3, and menu 1 shows a dialog containing the
		// logtip text instead of adding.
		menu(s, 8);
		assertEquals(app.getString(R.string.correction3), ShadowToast.getTextOfLatestToast());
		menu(s, 1);
		assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.logtip)));
		ShadowDialog.getLatestDialog().dismiss();
		s.onBackPressed();

		// Seeds 11 cloud dictionaries for "zebra"; the finally block clears them so later tests do
		// not see them.
		engine.Seed.cloud(11, "zebra");
		try {
			search(s, "zebra");
			s.mPager.setCurrentItem(0);
			s.mPager.setCurrentItem(1);
			Host.idle(1500);
			net = (SearchFragment) s.mPager.getAdapter().instantiateItem(s.mPager, 1);
			// The first network group shows 10 dictionaries; after the select button loads more,
			// the next group's first name is checked and the list has no footer.
			assertEquals(10, net.mList.get(0).size());
			net.mListView.findViewById(R.id.search_initnet_select_button).performClick();
			Host.idle(1500);
			assertEquals("词典10", net.mList.get(1).get(0).get("name"));
			assertEquals(0, net.mListView.getFooterViewsCount());
		} finally {
			engine.Seed.cloud(0, null);
		}
	}

	@Test
	public void aNotebookHitPlaysFromItsOwnDictionary() throws Exception {
		SearchActivity s = open("nia");
		setting("default_book", engine.Seed.book("Words"));
		entry(s, "hello", 1);
		menu(s, 1);
		entry(s, "hell", 4);
		((ChildInfo) s.listView.getChildAt(0).getTag()).play.performClick();
		for (int i = 0; i < 30 && !"下载完成".equals(ShadowToast.getTextOfLatestToast()); i++)
			Host.idle(100);
		assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
	}
}
