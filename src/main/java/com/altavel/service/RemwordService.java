/*
 * Runs as a started and bound Android service that keeps an ongoing notification and checks hourly
 * how many books are due for review. onStart reads an "op" extra and may post the idle
 * notification and call startCheckReview, which registers the in-process AlarmReceiver once and
 * schedules a repeating wakeup broadcast. Each broadcast starts a background thread that reads the
 * review count, swaps the notification by alarm style and time span, and may sync changed books
 * over a socket. State such as reviewNum, IsHome and IsCloseService is shared across threads
 * through the RemwordApp instance.
 */
package com.altavel.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.altavel.activity.PluginSearchActivity;
import com.altavel.common.RemwordApp;
import com.altavel.socket.SocketClient;
import com.altavel.util.Constants;

import java.io.File;
import java.util.Date;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

import panso.remwordfour.R;

public class RemwordService extends Service {

	private final IBinder binder = new LocalBinder();

	private NotificationManager _nm;
	RemwordApp mainApp;

	/**
	 * Recomputed on every alarm from the "auto_syncbook" setting and set true once a book list has
	 * been walked.
	 */
	private boolean IsSynNoted = false;

	/**
	 * Alarm style from settings, default 4; 0 disables scheduling, any other value is passed to
	 * notification() as the style.
	 */
	private int alarm;
	AlarmReceiver mReceiver;

	/**
	 * Must equal ALARM_ACTION in startCheckReview, or the cancel in onDestroy would not match the
	 * scheduled PendingIntent.
	 */
	final String SOME_ACTION = "com.altavel.service.RemwordService.AlarmReceiver";

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onStart(Intent intent, int startid) {
		// Op 3 stops, op 1 always starts checking, op 2 starts only if "autostartup" (default
		// true) is set, and op 4 also sets IsHome; a missing "op" reads as 0 and matches no case.
		int opt;

		Bundle bundle = null;
		if (intent != null) {
			bundle = intent.getExtras();
		}
		if (bundle != null) {
			opt = bundle.getInt("op");
			switch (opt) {
			case 3:
				stopSelf();
				break;
			case 1:
				showNotification();
				startCheckReview();
				break;
			case 2:
				boolean autoStart = Constants.SystemSetting.getBoolean(
						"autostartup", true);
				if (autoStart) {
					showNotification();
					startCheckReview();
				} else {
					stopSelf();
				}
				break;
			case 4:
				mainApp.IsHome = true;
				showNotification();
				startCheckReview();
				break;
			}

		}

	}

	@Override
	public void onCreate() {
		_nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mainApp = (RemwordApp) getApplication();
		mainApp.IsHome = false;
		// Sound setup is delayed two seconds on its own thread, so until then alarmSoundFile is
		// null and channels are created without sound.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (Exception t) {
				}
				createAlarmSound();
			};
		}.start();

	}

	public void showNotification() {

		Notification notification = notification(1, getResources().getString(R.string.nonotesreview));

		// Cancelling first and reusing NOTFIYNUM means only one notification from this service is
		// shown at a time.
		_nm.cancel(mainApp.NOTFIYNUM);
		_nm.notify(mainApp.NOTFIYNUM, notification);
	}


	/**
	 * An ongoing notification that opens PluginSearchActivity. Since API 26 sound and vibration belong
	 * to the channel, so each alarm style has its own: 2 sound, 3 vibration, 4 both, 1 neither. Sound
	 * is added only once the delayed setup has set alarmSoundFile.
	 */
	private Notification notification(int style, String text) {
		// The sound flag is part of the id, so a channel made before the sound file was ready is
		// not reused afterwards; style 4 with sound gives "remword4true".
		String id = "remword" + style + (alarmSoundFile != null);
		if (_nm.getNotificationChannel(id) == null) {
			NotificationChannel channel = new NotificationChannel(id, getString(R.string.app_name),
					style == 1 ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);
			// Only even styles, 2 and 4, get the bundled alarm sound.
			channel.setSound(style % 2 == 0 && alarmSoundFile != null ? Uri.parse("android.resource://"
					+ getPackageName() + "/" + R.raw.alarm) : null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
			channel.enableVibration(style >= 3);
			if (style >= 3)
				channel.setVibrationPattern(new long[] { 0, 200, 100, 200 });
			_nm.createNotificationChannel(channel);
		}
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, PluginSearchActivity.class),
				PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Builder(this, id).setSmallIcon(R.drawable.remword4_notification)
				.setContentTitle(getString(R.string.app_name)).setContentText(text).setContentIntent(contentIntent)
				.setOngoing(true).build();
	}

	public void startCheckReview() {

		alarm = Constants.SystemSetting.getInt("remword_alarmStyle", 4);

		if (alarm != 0) {
			// Starting from 0 means a first alarm with count 0 leaves the notification untouched.
			mainApp.reviewNum = 0;
			mainApp.mainLog(Log.WARN, "RemwordService", "初始化计时器");
			AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			final String ALARM_ACTION = "com.altavel.service.RemwordService.AlarmReceiver";

			Intent intent = new Intent(ALARM_ACTION).setPackage(getPackageName());

			IntentFilter intentFilter = new IntentFilter(ALARM_ACTION);

			// Registered only once per service instance; later calls just reschedule the alarm.
			if (mReceiver == null) {
				mReceiver = new AlarmReceiver();
				this.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			}

			// Request code 0 with FLAG_UPDATE_CURRENT makes each call replace the pending alarm
			// instead of adding another.
			PendingIntent pendIntent = PendingIntent.getBroadcast(
					getApplicationContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			// At elapsedRealtime 1,000,000 ms the first check fires at 1,030,000 ms, then every
			// 3,600,000 ms.
			long triggerAtTime = SystemClock.elapsedRealtime() + 30 * 1000L;
			long interval = AlarmManager.INTERVAL_HOUR;

			alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					triggerAtTime, interval, pendIntent);
		}
	}

	File alarmSoundFile = null;

	private void createAlarmSound() {

		File sdCardFile = null;

		String path = mainApp.path + "/alarm.wav";

		sdCardFile = new File(path);

		// Whatever the checks find, alarmSoundFile is set to this File afterwards, so it becomes
		// non-null even if the file is still empty.
		if (!sdCardFile.exists()) {
			mainApp.createFilePath();
		}
		
		if(sdCardFile.length() == 0){
			mainApp.createFilePath();
		}

		alarmSoundFile = sdCardFile;

	}

	class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Storage, database and network work run on a new thread because onReceive runs on the
			// main thread.
			new Thread(new Runnable() {
				public void run() {
					// Without mounted external storage the thread returns before the database and
					// gc steps below.
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						mainApp.mainLog(Log.WARN, "RemwordService", "return");
						return;
					}
					try {
						mainApp.mainLog(Log.WARN, "RemwordService", "获得数据");
						mainApp.IniService("ini");
						mainApp.GetSystemSetting();

						// The value is turned into a string and parsed; 1 enables sync, a missing
						// field disables it, and a non-numeric value throws into the outer catch.
						IsSynNoted = (mainApp.DefaultSetting
								.containsField("auto_syncbook")) ? (Integer
								.parseInt(mainApp.DefaultSetting
										.get("auto_syncbook") + "") == 1)
								: false;

						BasicBSONObject tempobject = null;
						int count = 0;

						tempobject = mainApp.getBNData(
								mainApp.GET_BOOK_REVIEW_COUNT,
								new String[] { "groupid" },
								new String[] { "all" }, null, null);

						mainApp.mainLog(Log.WARN, "RemwordService", tempobject.toString());

						if (tempobject.getInt("ok") == 1) {
							count = tempobject.getInt("count");
						}

						// A count that falls to 0 after a positive one restores the idle text; a
						// positive count shows the review notice only inside the time span and
						// with a nonzero style.
						if (count == 0 && mainApp.reviewNum > 0) {
							showNotification();
						} else if (isInTimeSpan() && count > 0 && alarm > 0) {

							Notification notification = notification(alarm, getResources()
									.getString(R.string.needreview).replace("[0]", count + " "));
							notification.number = count;

							_nm.cancel(mainApp.NOTFIYNUM);
							_nm.notify(mainApp.NOTFIYNUM, notification);

						}

						// Stored after the decision so the next alarm compares against this count.
						mainApp.reviewNum = count;
						mainApp.mainLog(Log.WARN, "IsSynNoted", IsSynNoted + "");
						if (IsSynNoted && mainApp.isNetworkAvailable(RemwordService.this)) {
							// Each alarm's thread syncs on a socket of its own, as two can run at once.
							SocketClient upnotesocket = null;
							BasicBSONObject Detect = new BasicBSONObject();
							// Opt 321 asks for the book list of group "all"; a null reply returns
							// from run, skipping the database and gc steps.
							Detect.append("opt", 321);

							Detect.append("groupid", "all");

							byte[] message = BSON.encode(Detect);
							BasicBSONObject tempbooklist = mainApp
									.sendMsg(message);

							if (tempbooklist == null) {
								return;
							}

							mainApp.mainLog(Log.WARN,"测试",tempbooklist.toString());

							BasicBSONList templist = (BasicBSONList) tempbooklist
									.get("books");

							if (templist != null) {
								int inum = templist.size();
								// Another thread setting IsCloseService true stops the walk
								// between books and inside the read loop.
								mainApp.IsCloseService = false;
								int i = 0;
								while (i < inum && !mainApp.IsCloseService) {
									BasicBSONObject bsbject = (BasicBSONObject) templist
											.get(i);
									
									mainApp.mainLog(Log.WARN, "测试------------",bsbject.toString());
									try {
										// Only books with update above 0 are synced, and the
										// socket is opened on the first such book.
										if (bsbject.getInt("update") > 0) {
											if (upnotesocket == null) {
												upnotesocket = new SocketClient(
														mainApp);
											}

											BasicBSONObject book = new BasicBSONObject();
											book.append(
													"opt",
													mainApp.PACKET_TYPE_START_SYNC_BOOK_DATA);
											book.append("book_id",
													bsbject.getString("id"));

											upnotesocket
													.OutputMessage(BSON
															.encode(book));

											// read until an error (ok <= 0) or the end of the book (ok == 1, state == 0)
											BasicBSONObject reaobject;
											do {
												// On a close request the server is told to interrupt
												// this book's sync and reading stops; the outer
												// while then ends on the same flag.
												if (mainApp.IsCloseService) {
													BasicBSONObject Breakbook = new BasicBSONObject();
													Breakbook
															.append("opt",
																	mainApp.INTERRUPT_NOTES_SYNC);
													Breakbook.append("book_id",
															bsbject.getString("id"));
													upnotesocket
														.sendMsg(BSON
																.encode(Breakbook));
													break;
												}
												reaobject = upnotesocket
														.ReadMessage();
											} while (reaobject.getInt("ok") > 0
													&& (reaobject.getInt("ok") != 1 || reaobject
															.getInt("state") != 0));

										}

										i++;
									} catch (Exception e) {
										System.out.println(e);
										break;
									}
								}

								IsSynNoted = true;
							}

							if (upnotesocket != null) {
								upnotesocket.closeSocket();
								upnotesocket = null;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// IsHome, set only by op 4, keeps the database open.
					if (!mainApp.IsHome) {
						mainApp.stopDatabase();
					}

					System.gc();
				}

			}).start();
		}
	}

	/**
	 * Hours are inclusive: start 8 and end 20 accept 8 through 20, start 22 and end 6 wrap so 23
	 * and 3 pass but 12 fails, and equal bounds always return false.
	 */
	boolean isInTimeSpan() {
		boolean result = false;

		int s = Integer.parseInt(Constants.SystemSetting.getString(
				"remword_alarmStartTime", "0"));
		int e = Integer.parseInt(Constants.SystemSetting.getString(
				"remword_alarmEndTime", "24"));

		Date d = new Date(System.currentTimeMillis());
		int h = d.getHours();

		if (e > s) {
			result = (h >= s && h <= e) ? true : false;
		} else if (s > e) {
			result = (h >= s || h <= e) ? true : false;
		}

		return result;
	}

	/**
	 * Only the notification is removed; the repeating alarm stays scheduled.
	 */
	public void stopCheckReview() {
		_nm.cancel(mainApp.NOTFIYNUM);
	}

	/**
	 * onBind returns this, giving in-process clients the service instance directly.
	 */
	public class LocalBinder extends Binder {
		public RemwordService getService() {
			return RemwordService.this;
		}
	}

	public void onDestroy() {
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
		// The hourly alarm goes with the receiver it wakes.
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(getApplicationContext(), 0,
				new Intent(SOME_ACTION).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		stopCheckReview();
		mainApp.mainLog(Log.WARN, "servicedestroy", "destroy");

	}

}
