/*
 * Exercises the voice-pack screen opened from the main screen's option item 6. Cloud packs are
 * downloaded, paused and resumed, refused a second time, and refused when storage is short. Zip
 * packs are imported through a file picker one at a time, then reordered and deleted from the
 * action mode. Every helper works on the voice field set by open, and Host.idle waits let
 * background work and dialogs settle before rows or files are checked. Audio is expected under
 * app.path as audio/ plus the word's md5 plus .mp3.
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.altavel.Host;
import com.altavel.common.RemwordApp;
import com.altavel.dialog.ButtonDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	private RemwordApp app;
	/**
	 * Set by open, and read by every helper below, so open must run first in each test.
	 */
	private Voice voice;

	@Before
	public void device() {
		app = Host.device();
	}

	private void open(String user) {
		MainInterface main = RemwordActivityTest.loginToMain(app, user, "pw");
		// A menu item with id 6 triggers the option that starts the voice screen; Host.follow then
		// yields the started activity.
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, 6, 0, 0, ""));
		voice = (Voice) Host.follow(main);
	}

	private ListView list() {
		return (ListView) voice.findViewById(R.id.rf_voice_listview);
	}

	private void tapRow(ListView list, int row) {
		// performItemClick needs the row's child view, so row must be a position that is currently
		// laid out.
		list.performItemClick(list.getChildAt(row), row, 0);
		Host.idle(300);
	}

	private void confirm() {
		((ButtonDialog) ShadowDialog.getLatestDialog()).confirm.performClick();
		Host.idle(300);
	}

	private String rowTexts(int row) {
		return Host.texts(list().getChildAt(row)).toString();
	}

	/** Popup row 0: the cloud list with the local ids; picking a pack returns it to the voice screen. */
	private VoiceListActivity cloudList() {
		// Position 0 of the popup listener opens the cloud list; position 1 opens the file picker
		// used by importFile.
		voice.popItemClickListener.onItemClick(null, null, 0, 0);
		Host.idle(300);
		return (VoiceListActivity) Host.follow(voice);
	}

	private void pick(VoiceListActivity cloud, int row) {
		tapRow((ListView) cloud.findViewById(R.id.rf_voice_download_list), row);
	}

	private void returnResult(Activity from) {
		// The result code and intent set by the finished activity are handed back to voice by hand
		// through its shadow.
		shadowOf(voice).receiveResult(new Intent(voice, from.getClass()), shadowOf(from).getResultCode(),
				shadowOf(from).getResultIntent());
		Host.idle(300);
	}

	@Test
	public void cloudPackDownloadsPausesResumesAndIsNotAddedTwice() {
		open("vera");
		VoiceListActivity cloud = cloudList();
		pick(cloud, 0);
		confirm();
		assertTrue(cloud.isFinishing());
		returnResult(cloud);
		Host.idle(700);
		// Back from the cloud list, the pack row shows the downloading state. Tapping it and
		// confirming pauses it, and the world audio file must not exist yet.
		assertTrue(rowTexts(0), rowTexts(0).contains("正在下载..."));
		tapRow(list(), 0);
		confirm();
		Host.idle(1000);
		assertTrue(rowTexts(0), rowTexts(0).contains("已经暂停"));
		assertFalse(new File(app.path, "audio/" + app.getMd5("world") + ".mp3").exists());

		tapRow(list(), 0);
		confirm();
		// The long wait lets the resumed download finish; row 0 then shows the notessnum text
		// followed by 7, and the world mp3 is non-empty.
		Host.idle(19000);
		assertTrue(rowTexts(0), rowTexts(0).contains(app.getString(R.string.notessnum) + 7));
		assertTrue(new File(app.path, "audio/" + app.getMd5("world") + ".mp3").length() > 0);

		// Picking the already added pack again only toasts the Addvoice string.
		pick(cloudList(), 0);
		assertEquals(app.getString(R.string.Addvoice), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noSpaceRefusesTheDownload() {
		open("nora");
		// The volume is registered with 1 << 20 blocks but zero free and zero available, so the
		// space check fails. The download is refused with a toast, and the row keeps the
		// needupdate text with 3.
		ShadowStatFs.registerStats(Host.volume, 1 << 20, 0, 0);
		VoiceListActivity cloud = cloudList();
		pick(cloud, 1);
		confirm();
		returnResult(cloud);
		assertEquals("SD卡存储空间不足", ShadowToast.getTextOfLatestToast());
		assertTrue(rowTexts(0), rowTexts(0).contains(app.getString(R.string.needupdate) + 3));
	}

	/**
	 * Writes a zip whose first entry, pack.txt, gives the id as both id and name, then one
	 * 4000-byte zero-filled mp3 entry per word. Try-with-resources closes the stream so the zip is
	 * complete before it is imported.
	 */
	private File packFile(String name, String id, String... words) throws Exception {
		File file = new File(Host.volume, name);
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("pack.txt"));
			zip.write(("id=" + id + "\nname=" + id + "\n").getBytes("UTF-8"));
			for (String word : words) {
				zip.putNextEntry(new ZipEntry(word + ".mp3"));
				zip.write(new byte[4000]);
			}
		}
		return file;
	}

	private void importFile(File file) {
		voice.popItemClickListener.onItemClick(null, null, 1, 0);
		SelectFile select = (SelectFile) Host.follow(voice);
		// The picker's list is taken as the first child of its content view.
		ListView files = (ListView) ((ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
		String[] names = Host.volume.list();
		java.util.Arrays.sort(names);
		// Rows follow the sorted names in Host.volume after one leading row; for example, if a.zip
		// sorts first it is tapped at row 1.
		tapRow(files, java.util.Arrays.asList(names).indexOf(file.getName()) + 1);
		returnResult(select);
	}

	@Test
	public void importOneAtATimeThenMoveAndDelete() throws Exception {
		String[] words = new String[30];
		for (int i = 0; i < words.length; i++)
			words[i] = "moon" + i;
		// The first pack holds 30 words so its import is still running when the second file is
		// picked, which toasts the one-at-a-time refusal.
		File first = packFile("a.zip", "mine", words), second = packFile("b.zip", "other", "sea");
		open("ivan");
		importFile(first);
		importFile(second);
		assertEquals("不支持多本导入", ShadowToast.getTextOfLatestToast());
		// Once the first import ends, confirming its dialog leaves a.zip gone and audio for
		// moon29, the last word, in place.
		Host.idle(3000);
		confirm();
		Host.idle(300);
		assertFalse(first.exists());
		assertTrue(new File(app.path, "audio/" + app.getMd5("moon29") + ".mp3").exists());
		importFile(second);
		Host.idle(2000);
		((ButtonDialog) ShadowDialog.getLatestDialog()).cancel.performClick();
		Host.idle(500);
		assertTrue(rowTexts(0).contains("other") && rowTexts(1).contains("mine"));

		// Long-pressing row 0, the pack other, starts the action mode whose menu action()
		// searches. Moving it down swaps the rows; deleting it then leaves one row, mine, and
		// removes the sea audio.
		list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(0), 0, 0);
		Host.idle(300);
		action("下移");
		assertTrue(rowTexts(0), rowTexts(0).contains("mine") && rowTexts(1).contains("other"));
		action("删除");
		assertEquals(1, list().getCount());
		assertTrue(rowTexts(0).contains("mine"));
		assertFalse(new File(app.path, "audio/" + app.getMd5("sea") + ".mp3").exists());
	}

	@Test
	public void aCancelledPickThatStillReturnsAPathImportsNothing() throws Exception {
		File pack = packFile("c.zip", "mine", "moon");
		open("una");
		voice.popItemClickListener.onItemClick(null, null, 1, 0);
		// A cancelled result that still carries a path extra must import nothing: the list stays
		// empty and moon gets no audio.
		shadowOf(voice).receiveResult(new Intent(voice, SelectFile.class), Activity.RESULT_CANCELED,
				new Intent().putExtra("path", pack.getPath()));
		Host.idle(3000);
		assertEquals(0, list().getCount());
		assertFalse(new File(app.path, "audio/" + app.getMd5("moon") + ".mp3").exists());
	}

	/** Taps an item of the action mode's menu (shown in its bar or its overflow). */
	private void action(String title) {
		// Every item whose title matches is performed, and the wait lets the list redraw before
		// rows are read.
		android.view.Menu menu = menu(voice.getWindow().getDecorView());
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
		Host.idle(800);
	}

	private android.view.Menu menu(View view) {
		// Searches depth-first from the decor view: a shown ActionMenuView returns its menu,
		// otherwise children are searched in order and the first non-null menu wins. A null result
		// means no action menu is visible, and action() would then throw NullPointerException.
		if (view instanceof android.widget.ActionMenuView && view.isShown())
			return ((android.widget.ActionMenuView) view).getMenu();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			android.view.Menu m = menu(((ViewGroup) view).getChildAt(i));
			if (m != null)
				return m;
		}
		return null;
	}
}
