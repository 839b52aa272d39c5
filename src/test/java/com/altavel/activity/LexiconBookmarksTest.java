/*
 * Bookmarks in a dictionary's entry list. A downloaded dictionary is opened from the local
 * dictionary list, a word is long-pressed, and confirming the dialog bookmarks it. The bookmark is
 * then listed near the end of the word list. The limit is checked by saving 20 marks directly
 * through a DictThread, which makes the next long-press report the limit.
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.altavel.Host;
import com.altavel.adapter.LocalDictAdapter;
import com.altavel.adapter.LocalEntryAdapter;
import com.altavel.common.RemwordApp;
import com.altavel.dialog.ButtonDialog;
import com.altavel.tools.thread.DictThread;

import java.util.ArrayList;

import org.bson.BasicBSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class LexiconBookmarksTest {
	/**
	 * Lists can be wrapped in a HeaderViewListAdapter. The wrapped adapter is unwrapped before its
	 * class is compared, which keeps the dictionary list and the word list apart.
	 */
	private ListView list(View v, Class<?> adapter) {
		if (v instanceof ListView) {
			Object a = ((ListView) v).getAdapter();
			if (a instanceof HeaderViewListAdapter)
				a = ((HeaderViewListAdapter) a).getWrappedAdapter();
			if (adapter.isInstance(a))
				return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i), adapter);
			if (l != null)
				return l;
		}
		return null;
	}

	private void longPressWord(ListView words, int position) {
		// The long-click listener is called directly with a null view, so position alone picks the
		// word.
		words.getOnItemLongClickListener().onItemLongClick(words, null, position, position);
		Host.idle(500);
		((ButtonDialog) ShadowDialog.getLatestDialog()).confirm.performClick();
		Host.idle(500);
	}

	@Test
	public void aLongPressedWordIsBookmarkedAndListedUntilTheLimit() throws Exception {
		RemwordApp app = Host.device();
		MainInterface main = RemwordActivityTest.loginToMain(app, "bea", "pw");
		SettingDictSearchTest.download(app, "d1");
		Host.idle(800);
		ListView dicts = list(main.getWindow().getDecorView(), LocalDictAdapter.class);
		dicts.performItemClick(null, 0, 0);
		Host.idle(800);
		ListView words = list(main.getWindow().getDecorView(), LocalEntryAdapter.class);
		longPressWord(words, 2);
		assertEquals("书签添加成功", ShadowToast.getTextOfLatestToast());
		// Selecting the last item brings the bookmark row into view so that its text can be read.
		words.setSelection(words.getCount() - 1);
		Host.idle(300);
		assertTrue(Host.texts(words).contains(app.getString(R.string.dictmark) + "book"));

		ArrayList<BasicBSONObject> full = new ArrayList<BasicBSONObject>();
		// Builds 20 mark records, m0 to m19, to fill the allowed number of bookmarks.
		for (int i = 0; i < 20; i++)
			full.add(new BasicBSONObject("marks_name", "m" + i).append("stack", 0).append("addmarks", 1));
		DictThread save = new DictThread(app, null);
		// Action 21 saves the readpos list for d1 in one call. Joining the thread ensures the
		// marks are stored before the next long-press.
		save.dictAction = 21;
		save.data.append("dict_id", "d1").append("key_action", "readpos").append("readpos", full);
		save.start();
		save.join();
		longPressWord(words, 3);
		// The limit message has its [0] placeholder filled with 20.
		assertEquals(app.getString(R.string.MarkNumlimit).replace("[0]", "20"), ShadowToast.getTextOfLatestToast());
	}
}
