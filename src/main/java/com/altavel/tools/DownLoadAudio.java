package com.altavel.tools;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altavel.common.RemwordApp;
import com.altavel.dialog.ButtonDialog;
import com.altavel.socket.SocketClient;
import com.altavel.util.Constants;

import java.io.File;
import java.text.DecimalFormat;

import org.bson.BSON;
import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**
 * Downloads an audio file by asking the socket service to fetch a URL into a local path, and shows
 * a progress dialog meanwhile. The constructor names the file after the MD5 of the URL inside the
 * audio folder. It does nothing more if a non-empty file already exists; otherwise it starts
 * DownLoadRun with a ".temp" path. The thread sends one request, then reads progress and
 * completion replies until the download ends or is paused. On success it renames the file and
 * reports to the UI and the caller's handler. The dialog button only sets iscancel, which the
 * thread checks between replies.
 */
public class DownLoadAudio {
	String url;
	RemwordApp mainApp;
	View view;
	String TAG = "DownLoadAudio";
	String filepath;
	ButtonDialog downloadDialog;
	ProgressBar progressbar;
	boolean isdownload = true;
	boolean iscancel = false;
	TextView textview, name, progressbarstatus, percentage;
	Handler handler;
	Activity activity;
	boolean issuccess = false;
	int totalsize = 0, cursize = 0, progerss = 0;
	
	public DownLoadAudio(Activity activity, String url, String urlName,Handler handler) {
		this.handler = handler;
		this.activity = activity;
		this.mainApp = (RemwordApp) activity.getApplication();
		this.url = url;
		// mkdir creates only the last folder, so the parent of audioPath must already exist.
		File f = new File(mainApp.audioPath);
		if (!f.exists()) {
			f.mkdir();
		}
		if (TextUtils.isEmpty(url)) {return;}
		filepath = mainApp.audioPath + "/" + mainApp.getMd5(url);
		File temp = new File(filepath);
		// An empty file left by an earlier attempt is deleted and downloaded again.
		if (temp.isFile()) {
			if (temp.length() > 0) {
				mainApp.getToast("文件已存在").show();
				return;
			} else {
				temp.delete();
			}
		}
		// Writing under the ".temp" name keeps a partial download from passing the existing-file
		// check above.
		filepath = filepath + ".temp";
		view = activity.getLayoutInflater().inflate(R.layout.rf_download_progress, null);
		progressbar = view.findViewById(R.id.rf_dict_import_progressbar);
		progressbar.setMax(100);
		name = view.findViewById(R.id.rf_import_local_offline_name);
		percentage = view.findViewById(R.id.rf_import_progressbar_percentage);
		progressbarstatus = view.findViewById(R.id.rf_import_progressbar_status);
		textview = view.findViewById(R.id.rf_import_progressbar_text);
		name.setTextColor(activity.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));
		if (TextUtils.isEmpty(urlName)) {
			name.setVisibility(View.GONE);
		} else {
			name.setVisibility(View.VISIBLE);
			name.setText(urlName);
		}
		downloadDialog = new ButtonDialog(activity);
		downloadDialog.setTitle("语音下载");
		downloadDialog.setCancelable(false);
		downloadDialog.setConfirm("暂停下载", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The thread sees this only after its current ReadMessage returns.
						iscancel = true;
						downloadDialog.dismiss();
					}
				});
		downloadDialog.setView(view);
		new DownLoadRun().start();
		downloadDialog.show();
	}

	class DownLoadRun extends Thread {
		public void run() {
			SocketClient socket = new SocketClient(mainApp);
			BasicBSONObject obejct = new BasicBSONObject();
			Uri uri = Uri.parse(url);
			// Only URLs on this host are passed through getLinkProtectUrl first.
			if(uri.getHost().equals("b10.kekenet.com"))
				obejct.append("url", mainApp.getLinkProtectUrl(url));
			else 
				obejct.append("url", url);
			obejct.append("opt", mainApp.DOWNUPDATEFILE);
			obejct.append("path", filepath);
			// The reply to the request itself is discarded; the loop then reads the later messages
			// on the same connection.
			socket.sendMsg(BSON.encode(obejct));
			long starttime = System.currentTimeMillis();
			long endtime;
			while (isdownload) {
				if (iscancel) {
					socket.closeSocket();
					break;
				}
				BasicBSONObject obj = socket.ReadMessage();
				// opt 414 reports progress, and 413 (or a reply without opt, an error) completion with a success flag.
				if (obj.getInt("opt", 0) == 414) {
					cursize = obj.getInt("current");
					totalsize = obj.getInt("total");
					if (totalsize > 0) {
						// The long cast keeps cursize * 100 from overflowing int for files past
						// about 21 MB. For example, current 5,242,880 of total 10,485,760 gives
						// 50.
						progerss = (int) ((long) cursize * 100 / totalsize);
						endtime = System.currentTimeMillis();
						activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// This runs later on the UI thread, so it may show newer
										// field values than the ones just read.
										percentage.setText(new DecimalFormat("0.00").format(cursize * 100.0 / totalsize) + "%");
										progressbar.setProgress(progerss);
										progressbarstatus.setText(new DecimalFormat("0.00").format(cursize / 1024.0 / 1024.0) + "MB");
										textview.setText(new DecimalFormat("0.00").format(totalsize / 1024.0 / 1024.0) + "MB");
									}
								});
						if ((endtime - starttime) > 1000) {
							starttime = endtime;
						}
					}
				} else if (obj.getInt("opt", 413) == 413) {
					isdownload = false;
					if (obj.getInt("success", 0) == 1) {
						progerss = 100;
						issuccess = true;
					} else {
						issuccess = false;
					}
					socket.closeSocket();
				}
			}
			if (issuccess) {
				File f = new File(filepath);
				// Cuts the five-character ".temp" suffix to get the final file name.
				File f2 = new File(filepath.substring(0, filepath.length() - 5));
				f.renameTo(f2);
				if (activity != null&&!activity.isFinishing()) {
				    activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Message 1 tells the caller the file is ready.
								handler.sendEmptyMessage(1);
								downloadDialog.dismiss();
								mainApp.getToast("下载完成").show();
								
							}
						});
				}
			} else if (!iscancel) {
				// A paused download ends silently here, because the button has already dismissed
				// the dialog.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						downloadDialog.dismiss();
						mainApp.getToast("下载失败").show();
					}
				});
			}
		}
	}
}
