/*
 * Tests the main screen's dictionary tab and dictionary file import. Dictionary files are written
 * into Host.volume. The header gives name, desc, id or version lines, and after a blank line each
 * entry is a word and its description separated by a tab. importFile walks the same path a user
 * takes: menu item 11 opens the file picker, a row is tapped, and the picker's result intent goes
 * back to the main screen as request 1. The tests then check rejected files, too little space, one
 * import at a time and deleting the source file.
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.altavel.Host;
import com.altavel.common.RemwordApp;
import com.altavel.dialog.ButtonDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dictionaries tab of the main screen and the dictionary file import. */
@RunWith(RobolectricTestRunner.class)
public class LexiconTest {
	private RemwordApp app;

	@Before
	public void device() {
		app = Host.device();
	}

	private File file(String name, String text) throws Exception {
		File f = new File(Host.volume, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** Picks the file through SelectFile, as 词典导入 does, and hands the choice to the main screen. */
	private void importFile(MainInterface main, File file) {
		// Menu item id 11 opens the file picker, which Host.follow returns as the started
		// activity.
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, 11, 0, 0, ""));
		Activity pick = Host.follow(main);
		ClouddictTest.tapRow(pick, file.getName());
		main.onActivityResult(1, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
	}

	@Test
	public void importChecksFileAndSpaceTakesOneAtATimeAndOffersToDeleteTheFile() throws Exception {
		File words = file("words.txt", "name: 日常词汇\ndesc: 颜色\n\nred\tadj. 红色的\nblue\tadj. 蓝色的\n");
		File other = file("other.txt", "name: 另一本\n\ncat\tn. 猫\n");
		MainInterface main = RemwordActivityTest.loginToMain(app, "emil", "pw");
		importFile(main, file("note.txt", "shopping list\n"));
		Host.idle(800);
		assertEquals("不是词典文件: note.txt", ShadowToast.getTextOfLatestToast());
		// Registers 100 blocks with none free at app.path. The next import then cannot fit and
		// must offer the shift-file dialog, which names app.LimitSd.
		org.robolectric.shadows.ShadowStatFs.registerStats(app.path, 100, 0, 0);
		// Here 1 << 20 NUL chars become 1,048,576 'x' characters. After the 10-byte UTF-8 header
		// the file holds 1,048,586 bytes.
		File big = file("big.txt", "name: 大\n" + new String(new char[1 << 20]).replace('\0', 'x'));
		main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("path", big.getPath()));
		assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString()
				.contains(app.getString(panso.remwordfour.R.string.shiftfile).replace("[0]", "" + app.LimitSd)));
		ShadowDialog.getLatestDialog().dismiss();
		org.robolectric.shadows.ShadowStatFs.reset();
		importFile(main, words);
		// A second result arrives while the first import is still running, so it is refused with a
		// toast.
		main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("path", other.getPath()));
		assertEquals("不支持多本导入", ShadowToast.getTextOfLatestToast());
		Host.idle(1500);
		// After the import finishes, a dialog asks whether to delete the source file. Confirming
		// removes words.txt, and the new dictionary appears on the tab.
		ButtonDialog delete = (ButtonDialog) ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(delete.getWindow().getDecorView()).toString().contains("是否需要删除"));
		delete.confirm.performClick();
		Host.idle(800);
		assertTrue(!words.exists());
		assertTrue(ClouddictTest.screen(main), ClouddictTest.screen(main).contains("日常词汇"));
	}

	@Test
	public void tabUpdatesAnOldDictionaryStopsFromTheSpinnerAndShowsWords() throws Exception {
		MainInterface main = RemwordActivityTest.loginToMain(app, "fay", "pw");
		// Imports d1 at version 0 with one word so that the tab later treats it as out of date.
		importFile(main, file("old.txt", "name: 旧基础词典\nid: d1\nversion: 0\n\napple\tn. 苹果\n"));
		Host.idle(1500);
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(1, ClouddictTest.local(app, "d1").getInt("count"));
		// Menu item 3 starts updating the old dictionary. Clicking animView pauses it part way, so
		// progress stays strictly between 0 and 1. The same item resumes it.
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, 3, 0, 0, ""));
		Host.idle(1200);
		assertTrue(ClouddictTest.screen(main), ClouddictTest.screen(main).contains("正在下载..."));
		main.animView.performClick();
		Host.idle(1000);
		double progress = ClouddictTest.local(app, "d1").getDouble("progress");
		assertTrue(ClouddictTest.screen(main), progress > 0 && progress < 1 && ClouddictTest.screen(main).contains(app.getString(panso.remwordfour.R.string.hava_pause)));
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, 3, 0, 0, ""));
		Host.idle(3500);
		// After the update, d1 has 7 as its total_count and 0 as its count.
		assertEquals(7, ClouddictTest.local(app, "d1").getInt("total_count"));
		assertEquals(0, ClouddictTest.local(app, "d1").getInt("count"));
		// Group g5 must not list the dictionary, while group "all" does. Tapping it shows its
		// updated words.
		main.getGroupSubList("g5", 1);
		Host.idle(500);
		assertTrue(!ClouddictTest.screen(main).contains("旧基础词典"));
		main.getGroupSubList("all", 1);
		Host.idle(500);
		ClouddictTest.tapRow(main, "旧基础词典");
		assertTrue(ClouddictTest.screen(main), ClouddictTest.screen(main).contains("dog") && ClouddictTest.screen(main).contains("n. 狗"));
		// A notebook is seeded into the engine so that the add-to-notes dialog has a book to list.
		engine.Seed.book("生词本");
		main.findViewById(panso.remwordfour.R.id.rf_item_addnotes).performClick();
		Host.idle(800);
		assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("生词本"));
	}
}
