/*
 * Covers the two screens other apps start, with a user logged in and dictionary d1 seeded before
 * each test. The search test resolves the "com.altavel.search" action through the package manager
 * and checks the window gravity, the query text and a local hit. The add test must first be
 * refused for lack of a default notebook, then succeed once one is set, finish, and leave the
 * entry first in that notebook's entries.
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Gravity;

import com.altavel.Host;
import com.altavel.common.RemwordApp;
import com.altavel.view.SearchFragment;

import java.util.List;

import org.bson.BasicBSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import panso.remwordfour.R;

/** The screens other apps start: the search for a given word and adding a word to a notebook. */
@RunWith(RobolectricTestRunner.class)
public class PluginSearchActivityTest {
	/**
	 * Reset in device() before each test, so state never carries between the two tests.
	 */
	private RemwordApp app;

	@Before
	public void device() throws Exception {
		app = Host.device();
		RemwordActivityTest.loginToMain(app, "pat", "pw");
		// Seeding d1 gives the search for "cat" and the add by did a dictionary to use.
		engine.Seed.dict("d1");
	}

	@Test
	public void searchesTheWordGivenByAnotherApp() {
		Intent intent = new Intent("com.altavel.search").putExtra("EXTRA_QUERY", "cat").putExtra("EXTRA_HEIGHT", 0.5f)
				.putExtra("EXTRA_GRAVITY", Gravity.BOTTOM);
		intent.setPackage(app.getPackageName());
		// Resolving the component from the action, rather than naming the class, checks that the
		// manifest routes this action to PluginSearchActivity.
		intent.setComponent(app.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
		PluginSearchActivity s = Robolectric.buildActivity(PluginSearchActivity.class, intent).setup().get();
		Host.idle(1500);
		// EXTRA_GRAVITY must end up in the window attributes, not only in the layout.
		assertEquals(Gravity.BOTTOM, s.getWindow().getAttributes().gravity);
		assertEquals("cat", s.searchView.getText());
		SearchFragment local = (SearchFragment) s.mPager.getAdapter().instantiateItem(s.mPager, 0);
		assertTrue(Host.texts(local.mListView).contains("n. 猫"));
	}

	@Test
	public void addNotePluginAddsToTheDefaultNotebookAndCloses() throws Exception {
		Intent intent = new Intent(app, AddNotePlugin.class).putExtra("did", "d1").putExtra("name", "cat").putExtra("desc", "n. 猫");
		AddNotePlugin plugin = Robolectric.buildActivity(AddNotePlugin.class, intent).setup().get();
		Host.idle(800);
		// No default notebook exists yet, so this first launch shows the addnotes1 toast instead
		// of adding.
		assertEquals(app.getString(R.string.addnotes1), ShadowToast.getTextOfLatestToast());
		String book = engine.Seed.book("Pets");
		// Writing default_book through SET_SYSTEM_SETTING is what lets the second launch with the
		// same intent succeed.
		app.getBNData(app.SET_SYSTEM_SETTING, new String[] { "default_book" }, new String[] { book }, null, null);
		plugin = Robolectric.buildActivity(AddNotePlugin.class, intent).setup().get();
		Host.idle(800);
		assertEquals(app.getString(R.string.addentrysuccess), ShadowToast.getTextOfLatestToast());
		assertTrue(plugin.isFinishing());
		// Reads the seeded user data directly to prove the entry was stored at position 0 of that
		// book's entries.
		List<?> notes = (List<?>) ((BasicBSONObject) ((BasicBSONObject) engine.Seed.me().get("books")).get(book)).get("entries");
		assertEquals("d1-3", ((BasicBSONObject) notes.get(0)).getString("item_id"));
	}
}
