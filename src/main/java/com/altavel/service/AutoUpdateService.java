package com.altavel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.webkit.URLUtil;

import com.altavel.activity.MainInterface;
import com.altavel.common.RemwordApp;
import com.altavel.socket.SocketClient;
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
	private boolean isdownload = true;
	private int totalsize = 0;
	private int cursize = 0;
	private int progerss = 0;
	private boolean issuccess = false;

	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;
	private Notification updateNotification = null;

	@Override
	public IBinder onBind(Intent i) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startid) {

		updateNotificationManager.notify(mainApp.APKNUM, updateNotification);
		downloadTheFile(mainApp.apkdownurl);
	}

	@Override
	public void onCreate() {
		mainApp = (RemwordApp) this.getApplication();

		updateNotificationManager =
				(NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();

		updateIntent = new Intent(this, MainInterface.class);

		updatePendingIntent =
				PendingIntent.getActivity(this, 0, updateIntent, 0);

		updateNotification.icon = R.drawable.rf_apkdown;
		updateNotification.tickerText =
				mainApp.getString(R.string.startdownloadapk);
		updateNotification.setLatestEventInfo(this,
				mainApp.getString(R.string.app_name), "0%", updatePendingIntent);
		updateNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		updateNotification.flags |= Notification.FLAG_NO_CLEAR;

	}

	private void downloadTheFile(final String strPath) {

		try {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						doDownloadTheFile(strPath);
					} catch (Exception e) {

					}
				}
			};
			new Thread(r).start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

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
				socket.sendMsg(BSON.encode(obejct));

				long starttime = System.currentTimeMillis();
				long endtime = System.currentTimeMillis();

				while (isdownload) {
					if (mainApp.apkdowncacel) {
						socket.closeSocket();
						break;
					}

					BasicBSONObject obj = socket.ReadMessage();
					if (obj.getInt("opt") == 414) {
						cursize = obj.getInt("current");
						totalsize = obj.getInt("total");
						if (totalsize > 0) {
							progerss = cursize * 100 / totalsize;
							endtime = System.currentTimeMillis();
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
			if (issuccess) {
				handlerStatic.sendEmptyMessage(1);
			}

		}
	}

	Handler handlerStatic = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				updateNotification.setLatestEventInfo(
						AutoUpdateService.this,
						mainApp.getString(R.string.app_name)
								+ mainApp.getString(R.string.apkdownloading),
						progerss + "%", updatePendingIntent);
				updateNotificationManager.notify(mainApp.APKNUM, updateNotification);

				break;
			case 1:
				File file = new File(currentTempFilePath);
				openFile(file);
				break;
			case 2:
				mainApp.getToast(mainApp.getString(R.string.failedversion));
				break;
			}
		}
	};

	private void openFile(File f) {
		stopService(updateIntent);
		Constants.editor.putBoolean("IsUpdate", true);
		Constants.editor.commit();

		Uri uri = Uri.fromFile(f);
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
		updatePendingIntent = PendingIntent.getActivity(this, 0, installIntent, 0);

		updateNotification.defaults = Notification.DEFAULT_SOUND;
		updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		updateNotification.setLatestEventInfo(this,
				mainApp.getString(R.string.app_name),
				mainApp.getString(R.string.apkdownloadok), updatePendingIntent);

		updateNotificationManager.notify(mainApp.APKNUM, updateNotification);

	}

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
