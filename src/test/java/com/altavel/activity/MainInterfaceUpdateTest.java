/*
 * Robolectric tests that log in to MainInterface and drive its option handler, checking the
 * notes-tab group popup, the refresh spinner, the night-mode restart and the update flow. The
 * update flow covers the version prompt followed by a foreground download, a cancelled one, a
 * failed one and a background download run by AutoUpdateService. Each test starts from the app
 * that Host.device() returns. offered() lowers the installed versionCode so a check offers 4.1,
 * and signed() gives the downloaded archive the installed signer. Downloads read the served file
 * and land in temp.apk under temppath, and the tests compare the two lengths.
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.altavel.Host;
import com.altavel.common.RemwordApp;
import com.altavel.dialog.ButtonDialog;
import com.altavel.service.AutoUpdateService;
import com.altavel.util.Constants;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import panso.remwordfour.R;

/** The main screen's group popup and theme switch, and the update check with its downloads. */
@RunWith(RobolectricTestRunner.class)
public class MainInterfaceUpdateTest {
	private RemwordApp app;
	/**
	 * This is the package manager's mutable record for this app, so changes to versionCode and
	 * signatures here are what the app reads when it checks its own version.
	 */
	private PackageInfo installed;

	@Before
	public void device() {
		app = Host.device();
		installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
	}

	/**
	 * Passes a bare ActionMenuItem that carries only the id straight to the handler, without
	 * building a menu; unlike NotesBrowseTest.menu it does not idle afterwards.
	 */
	private void menu(MainInterface main, int id) {
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, id, 0, 0, ""));
	}

	/**
	 * Depth-first search that tests a view before its children and children in index order; it
	 * returns the first TextView whose text equals the string, or null if there is none.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** An older version (1) is installed; the check at start offers 4.1 and the menu check offers it again. */
	private ButtonDialog offered() {
		// Any higher versionCode offered by the check now counts as newer.
		installed.versionCode = 1;
		MainInterface main = RemwordActivityTest.loginToMain(app, "ivan", "pw");
		// The check run at login leaves its own prompt as the latest dialog, with the version
		// suffix appended to updateRemind.
		ButtonDialog atStart = (ButtonDialog) ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(atStart.getWindow().getDecorView()).contains(app.getString(R.string.updateRemind) + "  (版本为:4.1)"));
		// Dismissed so that the prompt returned below is the one from the menu check.
		atStart.dismiss();
		menu(main, 5);
		Host.idle(1500);
		return (ButtonDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The package the download copies from: deleting it makes the download fail, and a finished
	 * download matches its length.
	 */
	private File served() {
		return new File(app.path, "engine/update/remword-4.1.apk");
	}

	/**
	 * The first click selects the notes tab and the second click opens the group popup. Row 0 is
	 * the all-groups entry and starts checked; picking row 1 stores g0 as booklastid and closes
	 * the popup.
	 */
	@Test
	public void centreTapOnTheNotesTabChoosesANotebookGroup() {
		MainInterface main = RemwordActivityTest.loginToMain(app, "ivan", "pw");
		// The indicator's first child holds the tab views, with the notes tab at index 1.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		tabs.getChildAt(1).performClick();
		Host.idle(1000);
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("全部", ((java.util.Map<?, ?>) list.getItemAtPosition(0)).get("name"));
		assertEquals("默认", ((java.util.Map<?, ?>) list.getItemAtPosition(1)).get("name"));
		assertTrue(list.isItemChecked(0));
		// A null view is accepted here; position 1 and id 1 pick the first group after the
		// all-groups row.
		list.performItemClick(null, 1, 1);
		Host.idle(500);
		assertEquals("g0", app.DefaultSetting.getString("booklastid"));
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	/**
	 * Item 3 shows animView while the sync runs and hides it at the end; with nothing pending it
	 * toasts notes_uptodate.
	 */
	@Test
	public void refreshOnTheNotesTabSpinsUntilTheSyncEnds() {
		MainInterface main = RemwordActivityTest.loginToMain(app, "ivan", "pw");
		((ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(1).performClick();
		Host.idle(500);
		menu(main, 3);
		assertEquals(View.VISIBLE, main.animView.getVisibility());
		Host.idle(1500);
		assertEquals(View.GONE, main.animView.getVisibility());
		assertEquals(app.getString(R.string.notes_uptodate), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nightModeRestartsTheMainScreenDark() {
		MainInterface main = RemwordActivityTest.loginToMain(app, "ivan", "pw");
		menu(main, 7);
		assertEquals(1, Constants.SystemSetting.getInt("nightmode", 0));
		assertTrue(main.isFinishing());
		MainInterface dark = (MainInterface) Host.follow(main);
		assertFalse(dark.isLight);
		assertEquals(com.actionbarsherlock.R.style.Theme_Sherlock, app.THEME);
	}

	/** Gives the installed app and the downloaded file one signer, so a finished download opens the installer. */
	private File signed() {
		// Any signature will do, because the archive below reuses this same array and so the two
		// signers match.
		installed.signatures = new Signature[] { new Signature("0a0b") };
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = installed.signatures;
		// The archive info is registered for this exact path, so it must be the path the download
		// writes to.
		File apk = new File(app.temppath, "temp.apk");
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
		return apk;
	}

	/** A package whose transfer outlasts the cancel, which a download that went on would open. */
	@Test
	public void cancelledDownloadOpensNothing() throws Exception {
		ButtonDialog update = offered();
		signed();
		// Grows the served file to 32 << 20 = 33,554,432 bytes, so the transfer is still running
		// when the dialog opened by confirm is cancelled on the next line.
		try (RandomAccessFile large = new RandomAccessFile(served(), "rw")) {
			large.setLength(32 << 20);
		}
		update.confirm.performClick();
		ShadowDialog.getLatestDialog().cancel();
		Host.idle(5000);
		// After a cancel, neither an installer start nor the failedversion toast may follow.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertFalse(app.getString(R.string.failedversion).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * offered() is not called, so versionCode is not lowered; the menu check finds nothing newer
	 * and only toasts lastestversion.
	 */
	@Test
	public void checkVersionWithNoNewerOneSaysLatest() {
		MainInterface main = RemwordActivityTest.loginToMain(app, "ivan", "pw");
		menu(main, 5);
		Host.idle(1500);
		assertEquals(app.getString(R.string.lastestversion), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Confirm copies the whole served file into temp.apk and then starts ACTION_VIEW with the
	 * package-archive MIME type.
	 */
	@Test
	public void confirmedUpdateDownloadsThePackageAndOpensTheInstaller() throws Exception {
		ButtonDialog update = offered();
		File apk = signed();
		update.confirm.performClick();
		Host.idle(2000);
		assertEquals(served().length(), apk.length());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The URI is opened through the content resolver, not as a path, and its stat size must
		// equal the downloaded length.
		assertEquals(apk.length(), app.getContentResolver().openFileDescriptor(install.getData(), "r").getStatSize());
	}

	/**
	 * With the served file deleted, confirm ends in the failedversion toast and no temp.apk is
	 * left.
	 */
	@Test
	public void failedDownloadSaysSo() {
		ButtonDialog update = offered();
		served().delete();
		update.confirm.performClick();
		Host.idle(2000);
		assertEquals(app.getString(R.string.failedversion), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(app.temppath, "temp.apk").exists());
	}

	/**
	 * The downbackground button only requests AutoUpdateService. Its notification with id APKNUM
	 * must read apkdownloadok, the service must stop itself and apkdowning must be cleared.
	 */
	@Test
	public void backgroundDownloadEndsWithAnInstallNotification() {
		ButtonDialog update = offered();
		withText(update.getWindow().getDecorView(), app.getString(R.string.downbackground)).performClick();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(AutoUpdateService.class.getName(), start.getComponent().getClassName());
		// Robolectric does not run started services, so one is built from the captured intent and
		// given a start command with flags 0 and start id 1.
		AutoUpdateService service = Robolectric.buildService(AutoUpdateService.class, start).create().startCommand(0, 1).get();
		Host.idle(2000);
		Notification done = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(app.APKNUM);
		assertEquals(app.getString(R.string.apkdownloadok), done.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(served().length(), new File(app.temppath, "temp.apk").length());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(app.apkdowning);
	}
}
