/*
 * Checks the reminder service. Started with op 4, it posts a notification under NOTFIYNUM and
 * schedules an alarm, and each fired alarm recounts the due review entries. The count-bearing
 * reminder appears only inside the hours from remword_alarmStartTime to remword_alarmEndTime, and
 * with auto_syncbook on, an alarm also syncs the notebook until no update is pending. A second
 * test broadcasts boot completion, expects a service start with op 2, and, with autostartup off,
 * the service stops itself without notifying.
 */
package com.altavel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.altavel.Host;
import com.altavel.activity.LocalnotesreviewTest;
import com.altavel.activity.PluginSearchActivity;
import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;

import java.io.File;
import java.util.List;

import org.bson.BasicBSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class RemwordServiceTest {
	private RemwordApp app;

	/**
	 * Reads the text of the notification posted under NOTFIYNUM; if none is posted, this throws.
	 */
	private String text() {
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(app.NOTFIYNUM);
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private void alarm() throws Exception {
		// Sends the pending intent of the next scheduled alarm directly, then waits for the
		// service to handle it.
		shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
		Host.idle(1500);
	}

	@Test
	public void hourlyAlarmCountsDueEntriesRemindsOnlyInsideTheReminderHoursAndSyncsWhenAutoSyncIsOn() throws Exception {
		app = (RemwordApp) RuntimeEnvironment.getApplication();
		LocalnotesreviewTest.userWithNotebook(app, "sam");
		// With start and end both 5, the first alarm still shows nonotesreview even though
		// reviewNum becomes 3, as the asserts below require.
		Constants.editor.putString("remword_alarmStartTime", "5").putString("remword_alarmEndTime", "5").commit();
		Robolectric.buildService(RemwordService.class, new Intent().putExtra("op", 4)).create().startCommand(0, 1);
		assertTrue(app.IsHome);
		assertEquals(app.getString(R.string.nonotesreview), text());
		Host.idle(2500);
		alarm();
		assertEquals(app.getString(R.string.nonotesreview), text());
		assertEquals(3, app.reviewNum);
		// A window from 0 to 24 covers every hour. The next alarm shows needreview with [0]
		// replaced by "3 ", and sets the notification number to 3.
		Constants.editor.putString("remword_alarmEndTime", "24").putString("remword_alarmStartTime", "0").commit();
		alarm();
		assertEquals(app.getString(R.string.needreview).replace("[0]", "3 "), text());
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(app.NOTFIYNUM);
		assertEquals(3, n.number);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertTrue(nm.getNotificationChannel(n.getChannelId()).shouldVibrate());
		assertTrue(nm.getNotificationChannel(n.getChannelId()).getSound().toString().startsWith("android.resource://"));
		assertEquals(PluginSearchActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// Adding an entry to book b1 makes one pending update, which an alarm leaves at 1 while
		// auto sync is off. After auto_syncbook is set to 1, the loop polls up to 20 times, 250 ms
		// apart, until the sync clears it.
		app.getBNData(app.ADDCUSTOMZINE, new String[] { "book_id", "title", "content" }, new String[] { "b1", "fig", "fig" }, null, null);
		alarm();
		assertEquals(1, update());
		app.getBNData(app.SET_SYSTEM_SETTING, null, null, new String[] { "auto_syncbook" }, new int[] { 1 });
		alarm();
		for (int i = 0; i < 20 && update() > 0; i++)
			Host.idle(250);
		assertEquals(0, update());
	}

	/** The changes the notebook's next sync carries. */
	private int update() {
		// Request 321 lists the books, and the first book's update field is read, so the notebook
		// made by userWithNotebook must come first.
		return ((BasicBSONObject) ((List<?>) app.getBNData(321, null, null, null, null).get("books")).get(0)).getInt("update");
	}

	@Test
	public void bootStartsTheReminderWhichStopsWhenAutostartupIsOff() {
		app = (RemwordApp) RuntimeEnvironment.getApplication();
		app.path = new File(app.getFilesDir(), "altavel4").getPath();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle(100);
		// The boot broadcast must start the service with op 2. Started with that intent while
		// autostartup is false, the service stops itself and posts nothing.
		Intent boot = shadowOf(app).getNextStartedService();
		assertEquals(2, boot.getIntExtra("op", 0));
		Constants.editor.putBoolean("autostartup", false).commit();
		RemwordService service = Robolectric.buildService(RemwordService.class, boot).create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}
}
