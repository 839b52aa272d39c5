/*
 * Checks connectivity, reads the installed version and offers an update dialog that either
 * downloads the new package in the foreground, hands the URL to a background service, or cancels.
 * The foreground path runs a worker thread that sends a BSON request over a SocketClient to fetch
 * the URL into a temp file, then reads progress and end replies. The worker and UI share the
 * progress fields, the cancel flag and the wait dialog, but the worker only posts codes to
 * handlerStatic, which touches the dialog. A finished package is installed only if its name and
 * signatures match this app, and the app then shuts down.
 */
package com.altavel.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;

import com.altavel.common.RemwordApp;
import com.altavel.dialog.ButtonDialog;
import com.altavel.dialog.ProgressBarDialog;
import com.altavel.service.AutoUpdateService;
import com.altavel.socket.SocketClient;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.bson.BSON;
import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class AutoUpdate {
	private static final String TAG = "AutoUpdate";
	public Activity activity = null;

	public int versionCode;// 当前app版本号
	public String versionName = "";

	/**
	 * Set on each foreground download and read later by delFile.
	 */
	private String currentTempFilePath = "";// 当前的临时文件路径

	private ProgressBarDialog dialog;
	private String strURL = "";
	private int totalsize = 0;
	private int cursize = 0;
	private int progerss = 0;
	private boolean issuccess = false;
	private boolean isdownload = true;

	private SocketClient socket = null;

	/**
	 * Set when the wait dialog is cancelled; the worker checks it only before each read, so a
	 * cancel takes effect once the current read returns.
	 */
	private boolean iscancel = false;

	RemwordApp mainApp;

	public AutoUpdate(Activity activity) {
		versionCode = 0;
		versionName = "";
		this.activity = activity;
		// The application must be a RemwordApp, otherwise this cast throws.
		mainApp = (RemwordApp) this.activity.getApplication();
		// Fills versionCode and versionName; if the package lookup fails they keep their initial
		// values.
		getCurrentVersion();
	}

	/**
	 * Reports only whether an active network is connected, not whether the update server can be
	 * reached.
	 */
	public boolean check() {
		return isNetworkAvailable(activity);
	}

	private boolean isNetworkAvailable(Context ctx) {
		boolean isConnectivity = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				isConnectivity = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isConnectivity;
	}

	// 显示版本更新的对话框，提示用户
	public void showUpdateDialog(final String downloadurl,String Uplog, final String vname) {
		// Kept in a field so both button handlers use it; a later call replaces it for any dialog
		// still open.
		strURL = downloadurl;
		final ButtonDialog downloaddialog = new ButtonDialog(activity);
		downloaddialog.setTitle(mainApp.getString(R.string.updateRemind)+"  (版本为:"+vname+")");
		downloaddialog.setContent(Uplog);
		downloaddialog.setCancelable(true);
		downloaddialog.setConfirm(mainApp.getString(R.string.updatesoft), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloaddialog.dismiss();
				// The wait dialog is created before the worker starts, because progress message 0
				// uses it without a null check.
				showWaitDialog();
				downloadTheFile(strURL);
			}
		});
		// Background download: AutoUpdateService fetches mainApp.apkdownurl, which nothing else sets,
		// with a progress notification (the permission for it is asked at start).
		downloaddialog.setOther(mainApp.getString(R.string.downbackground), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloaddialog.dismiss();
				// The URL is always stored, but the service is started only when apkdowning shows
				// no download in progress.
				mainApp.apkdownurl = strURL;
				if (!mainApp.apkdowning)
					activity.startService(new Intent(activity, AutoUpdateService.class));
			}
		});
		downloaddialog.setCancel(mainApp.getString(R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloaddialog.dismiss();
			}
		});
		downloaddialog.show();
	}

	public void showWaitDialog() {
		dialog = new ProgressBarDialog(activity, 2, Constants.isLight);
		dialog.show();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				iscancel = true;
				dialog.dismiss();
			}
		});
	}

	public void getCurrentVersion() {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// 当前版本的版本号
			// 当前应用的版本名称
			versionCode = info.versionCode;
			versionName = info.versionName;
			Log.i("code", "" + info.versionCode);
			Log.i("name", info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	// 下载新的文件
	private void downloadTheFile(final String strPath) {
		try {

			Runnable r = new Runnable() {
				public void run() {
					try {
						doDownloadTheFile(strPath);
					} catch (Exception e) {
						Log.w(TAG, e);
						if (socket != null)
							socket.closeSocket();
						handlerStatic.sendEmptyMessage(1);
						handlerStatic.sendEmptyMessage(2);
					}
				}
			};
			new Thread(r).start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void doDownloadTheFile(String strPath) throws Exception {
		// A non-network URL only logs; nothing is sent and no handler message is posted.
		if (!URLUtil.isNetworkUrl(strPath)) {
			Log.i(TAG, "getDataSource() It's a wrong URL!");
		} else {
			String filepath = currentTempFilePath = CreateTempFile();
			// A null path means CreateTempFile failed; the loop is skipped and the dialog is still
			// dismissed below.
			if (filepath != null) {

				socket = new SocketClient(mainApp);

				BasicBSONObject obejct = new BasicBSONObject();
				obejct.append("opt", mainApp.DOWNUPDATEFILE);
				obejct.append("url", strPath);
				obejct.append("path", filepath);
				// The request names the URL and the temp path; the replies read below come back
				// over the same socket.
				socket.sendMsg(BSON.encode(obejct));
				long starttime = System.currentTimeMillis();
				long endtime = System.currentTimeMillis();
				while (isdownload) {
					if (iscancel) {
						socket.closeSocket();
						break;
					}
					// Replies whose opt is neither 414 nor 413 are ignored and the loop reads
					// again.
					BasicBSONObject obj = socket.ReadMessage();
					// 414: 下载进度, 413: 下载结束
					if (obj.getInt("opt") == 414) {
						cursize = obj.getInt("current");
						totalsize = obj.getInt("total");
						if (totalsize > 0) {
							// The long cast keeps the product from overflowing: 30,000,000 bytes
							// times 100 exceeds Integer.MAX_VALUE as an int, while as a long it
							// gives 3,000,000,000 / 60,000,000 = 50.
							progerss = (int) (((long) cursize * 100) / (totalsize));
							endtime = System.currentTimeMillis();
							// Progress is posted at most about once a second; the final 100 is
							// posted on completion regardless of this timer.
							if ((endtime - starttime) > 1000) {
								handlerStatic.sendEmptyMessage(0);
								starttime = endtime;
							}
						}
					} else if (obj.getInt("opt") == 413) {
						isdownload = false;
						// A success value of 1 shows 100 percent; any other value posts the
						// failure toast.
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
			}
			// The wait dialog is dismissed after every exit from the loop, including a cancel.
			handlerStatic.sendEmptyMessage(1);
			if (issuccess) {
				File file = new File(filepath);
				// The package is opened only if it belongs to this app with the same signatures;
				// otherwise it is deleted and the failure toast shown.
				if (hasMatchingSignature(filepath)) {
					/* 调用手机里现有的软件打开tempfile中的apk */
					openFile(file);
				} else {
					file.delete();
					handlerStatic.sendEmptyMessage(2);
				}
			}
		}
	}

	 /**
	  * Runs on the looper of the thread that built this object: 0 shows progerss on the dialog, 1
	  * dismisses and clears the dialog, 2 shows the failure toast.
	  */
	 Handler handlerStatic = new Handler() {
	 @Override
	 public void handleMessage(Message msg) {
	
	 switch (msg.what) {
	 case 0:
	 dialog.setProgress(progerss);
	 dialog.SetUpDateText("云词当前已经下载：" + progerss + "%");
	 break;
	 case 1:
	 if (dialog != null)
	 dialog.dismiss();
	 dialog = null;
	 break;
	 case 2:
		 mainApp.getToast(mainApp.getString(R.string.failedversion)).show();
	 break;

	 default:
	 break;
	 }
	 }
	 };


	/**
	 * Signatures are compared as sets, so order and duplicates don't matter: archive {A, B}
	 * against installed {B, A} matches, {A} against {A, B} does not. A missing archive, an empty
	 * signature list, another package name or any exception gives false.
	 */
	private boolean hasMatchingSignature(String apkPath) {
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			if (!activity.getPackageName().equals(archive.packageName)) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			return false;
		}
	}

	private void openFile(File f) {
		Intent intent = new Intent();
		/* 调用手机里现有的软件打开tempfile中的apk */
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = getMIMEType(f);

		// The read grant lets the installer open the content URI that ApkProvider builds for the
		// file.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(ApkProvider.uri(f), type);
		activity.startActivity(intent);
		// Only after the installer activity is started are the database stopped and the app
		// closed, with fullyExit set first.
		mainApp.stopDatabase();
		mainApp.fullyExit = true;
		mainApp.close(activity);
	}

	/**
	 * Removes the temp file of the latest foreground download, if it exists.
	 */
	public void delFile() {
		File myFile = new File(currentTempFilePath);
		if (myFile.exists()) {
			myFile.delete();
		}
	}

	private String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		/* 取得扩展名 */
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
		/* 依扩展名的类型决定MimeType */
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf") || end.equals("ogg")
				|| end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}
		if (end.equals("apk")) {

		} else {
			type += "/*";
		}
		return type;
	}

	/**
	 * Always uses temppath + /temp.apk, replacing any earlier file with a new empty one. mkdir
	 * creates only the last directory and reports failure by its return value, so a missing parent
	 * surfaces as createNewFile throwing, which returns null.
	 */
	private String CreateTempFile() {
		String path = mainApp.temppath;
		String path1 = path + "/temp.apk";
		/* 依文件名称及副文件名称产生新档，以作为缓冲用 */
		File file = new File(path);
		if (!file.exists()) {
			try {
				file.mkdir();
			} catch (Exception e) {
				path1 = null;
				return path1;
			}
		}
		File file1 = new File(path1);
		try {
			if (file1.exists()) {
				file1.delete();
			}
			file1.createNewFile();
		} catch (Exception e) {
			path1 = null;
		}
		return path1;
	}
}
