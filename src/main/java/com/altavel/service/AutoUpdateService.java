/*
 * Downloads an app update through a SocketClient and offers it for install from a status-bar
 * notification. onCreate registers the "apk" notification channel and builds an ongoing
 * notification at 0% that opens MainInterface when tapped. Each start posts that notification and
 * runs the download on a new thread, which reads progress and finish messages from the socket. The
 * worker thread only sets fields and sends codes to handlerStatic, which updates the notification,
 * offers the installer or reports failure on the thread that created the service.
 * mainApp.apkdowning marks a running download, and mainApp.apkdowncacel stops the read loop.
 */
package com.altavel.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.webkit.URLUtil;

import com.altavel.activity.MainInterface;
import com.altavel.common.RemwordApp;
import com.altavel.socket.SocketClient;
import com.altavel.util.ApkProvider;
import com.altavel.util.Constants;

import java.io.File;

import org.bson.BSON;
import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class AutoUpdateService extends Service {

	RemwordApp mainApp;
	SocketClient socket = null;
	NotificationManager updateNotificationManager = null;

	private String currentTempFilePath = "";
	/**
	 * Keeps the read loop in doDownloadTheFile running; only a finish message (413) sets it false.
	 */
	private boolean isdownload = true;
	private int totalsize = 0;
	private int cursize = 0;
	/**
	 * Percentage from 0 to 100, written by the worker thread and shown by handlerStatic case 0.
	 */
	private int progerss = 0;
	private boolean issuccess = false;

	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;
	private Notification updateNotification = null;
	private Notification.Builder builder;

	@Override
	public IBinder onBind(Intent i) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startid) {

		// Shows the 0% notification built in onCreate before any progress arrives.
		updateNotificationManager.notify(mainApp.APKNUM, updateNotification);
		downloadTheFile(mainApp.apkdownurl);
	}

	@Override
	public void onCreate() {
		mainApp = (RemwordApp) this.getApplication();

		updateNotificationManager =
				(NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotificationManager.createNotificationChannel(new NotificationChannel("apk",
				mainApp.getString(R.string.apkchannel), NotificationManager.IMPORTANCE_LOW));

		updateIntent = new Intent(this, MainInterface.class);

		updatePendingIntent =
				PendingIntent.getActivity(this, 0, updateIntent, PendingIntent.FLAG_IMMUTABLE);

		builder = new Notification.Builder(this, "apk").setSmallIcon(R.drawable.rf_apkdown)
				.setTicker(mainApp.getString(R.string.startdownloadapk)).setOngoing(true);
		setLatestEventInfo(mainApp.getString(R.string.app_name), "0%");
	}

	/**
	 * Every call rebuilds updateNotification from the shared builder, so settings made earlier on
	 * the builder, such as the ongoing flag, carry over into each new notification.
	 */
	private void setLatestEventInfo(String title, String text) {
		updateNotification = builder.setContentTitle(title).setContentText(text)
				.setContentIntent(updatePendingIntent).build();
	}

	/**
	 * Socket reads block, so the download runs on its own thread; any exception there closes the
	 * socket, clears apkdowning and sends failure code 2.
	 */
	private void downloadTheFile(final String strPath) {

		try {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						doDownloadTheFile(strPath);
					} catch (Exception e) {
						if (socket != null)
							socket.closeSocket();
						mainApp.apkdowning = false;
						handlerStatic.sendEmptyMessage(2);
					}
				}
			};
			new Thread(r).start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns without any message unless strPath is an http or https URL.
	 */
	private void doDownloadTheFile(String strPath) throws Exception {

		if (!URLUtil.isNetworkUrl(strPath)) {
			return;
		} else {
			currentTempFilePath = CreateTempFile();

			if (currentTempFilePath != null) {
				socket = new SocketClient(mainApp);
				mainApp.apkdowning = true;

				BasicBSONObject obejct = new BasicBSONObject();
				obejct.append("opt", mainApp.DOWNUPDATEFILE);
				obejct.append("url", strPath);
				obejct.append("path", currentTempFilePath);
				// Sends the peer the download opt, the URL and the temp file path.
				socket.sendMsg(BSON.encode(obejct));

				long starttime = System.currentTimeMillis();
				long endtime = System.currentTimeMillis();

				while (isdownload) {
					if (mainApp.apkdowncacel) {
						socket.closeSocket();
						break;
					}

					// Blocks until the next message arrives; messages with any other opt value are
					// ignored.
					BasicBSONObject obj = socket.ReadMessage();
					if (obj.getInt("opt") == 414) {
						cursize = obj.getInt("current");
						totalsize = obj.getInt("total");
						if (totalsize > 0) {
							// The cast to long keeps cursize * 100 from overflowing int on large
							// files; for example, 5,000,000 of 20,000,000 bytes gives 25.
							progerss = (int) ((long) cursize * 100 / totalsize);
							endtime = System.currentTimeMillis();
							// Refreshes the notification at most once every 1.5 seconds.
							if (endtime - starttime > 1500) {
								starttime = endtime;
								handlerStatic.sendEmptyMessage(0);
							}
						}

					} else if (obj.getInt("opt") == 413) {
						isdownload = false;
						if (obj.getInt("success") == 1) {
							progerss = 100;
							handlerStatic.sendEmptyMessage(0);
							issuccess = true;
						} else {
							issuccess = false;
							handlerStatic.sendEmptyMessage(2);
						}
						socket.closeSocket();
						break;
					}

				}
				mainApp.apkdowning = false;

			}
			// Set only when the peer reports success, so a cancel or failure never opens the
			// installer.
			if (issuccess) {
				handlerStatic.sendEmptyMessage(1);
			}

		}
	}

	/**
	 * Codes: 0 refreshes the progress text, 1 offers the downloaded file for install, 2 shows a
	 * failure toast, removes the notification and stops the service.
	 */
	Handler handlerStatic = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				setLatestEventInfo(
						mainApp.getString(R.string.app_name)
								+ mainApp.getString(R.string.apkdownloading),
						progerss + "%");
				updateNotificationManager.notify(mainApp.APKNUM, updateNotification);

				break;
			case 1:
				File file = new File(currentTempFilePath);
				openFile(file);
				break;
			case 2:
				mainApp.getToast(mainApp.getString(R.string.failedversion)).show();
				updateNotificationManager.cancel(mainApp.APKNUM);
				stopSelf();
				break;
			}
		}
	};

	/**
	 * updatePendingIntent must be replaced before setLatestEventInfo, because that method reads
	 * the field. Tapping the notification then opens the package installer on the file's
	 * ApkProvider URI with a read grant. The notification stays posted after stopSelf, now
	 * dismissable, auto-cancelling and with sound.
	 */
	private void openFile(File f) {
		stopSelf();
		Constants.editor.putBoolean("IsUpdate", true);
		Constants.editor.commit();

		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(ApkProvider.uri(f), "application/vnd.android.package-archive");
		installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		updatePendingIntent = PendingIntent.getActivity(this, 0, installIntent, PendingIntent.FLAG_IMMUTABLE);

		builder.setDefaults(Notification.DEFAULT_SOUND).setOngoing(false).setAutoCancel(true);

		setLatestEventInfo(
				mainApp.getString(R.string.app_name),
				mainApp.getString(R.string.apkdownloadok));

		updateNotificationManager.notify(mainApp.APKNUM, updateNotification);

	}

	/**
	 * Creates the temppath directory if it is absent and replaces any old temp.apk with an empty
	 * file; returns null only when an exception is thrown.
	 */
	private String CreateTempFile() {
		String path = mainApp.temppath + "/temp.apk";
		File file = new File(mainApp.temppath);
		if (!file.exists()) {
			try {
				file.mkdir();
			} catch (Exception e) {
				return null;
			}
		}
		File file1 = new File(path);
		try {
			if (file1.exists()) {
				file1.delete();
			}
			file1.createNewFile();
		} catch (Exception e) {
			path = null;
		}
		return path;
	}

}
