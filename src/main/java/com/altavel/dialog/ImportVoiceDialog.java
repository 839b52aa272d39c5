/*
 * Imports one local offline voice package. importVoiceCheck checks free space and the shared
 * DownVoiceRecord queue, then passes the VoiceData to DownVoiceRecord.downdata with
 * importVoiceHandler as its handler. Messages posted to that handler open the progress dialog,
 * update its bar and, when the import finishes, offer to delete the source file and tell the voice
 * list to reload. The cancel button finds the worker by the id stored on the dialog, so message 49
 * must set that data before cancel is pressed.
 */
package com.altavel.dialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.altavel.bean.localvoice.VoiceData;
import com.altavel.common.RemwordApp;
import com.altavel.tools.thread.DownVoiceRecord;
import com.altavel.tools.thread.DownVoiceThread;
import com.altavel.util.Constants;

import java.io.File;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class ImportVoiceDialog {
	private Activity context = null;

	private RemwordApp mainApp = null;
	
	private VoiceData data = null;
	
	private ButtonDialog importDialog = null;
	
	private ButtonDialog deleteFileDialog = null;
	
	private Handler voiceListHandler = null;
	
	private ProgressBar import_progressbar = null;
	
	private TextView import_progressbar_status = null;

	private TextView import_progressbar_text = null;

	private TextView import_local_dict_name = null;
	
	private Handler importVoiceHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (Thread.currentThread().isInterrupted()) {
				return;
			}

			switch (msg.what) {
			case 0:
				// Only a code-0 message that carries text and has arg2 == -2 shows a toast; every
				// other code-0 message just closes the dialog.
				if (msg.obj != null && msg.arg2 == -2) {
					DisplayToast(msg.obj + "");
				}
				if (importDialog != null)
					importDialog.dismiss();
				break;
			case 1:
				if (importDialog != null) {
					importDialog.dismiss();
				}
				if (msg != null && msg.obj != null) {
					VoiceData vdata = (VoiceData) msg.obj;
					// The delete prompt appears only when succes and importVoice are both 1, but
					// the voice list is told to reload either way.
					if(vdata.succes == 1 && vdata.importVoice == 1){
						deleteFileDialog.setData(vdata);
						deleteFileDialog.show();
					}
				}
				voiceListHandler.sendEmptyMessage(1);
				break;
			case 3:
				VoiceData dictUI = (VoiceData) msg.obj;
				RefreshImportUI(dictUI);
				break;
			case 49:
				mainApp.mainLog(Log.WARN, "ImportVoiceDialog", "case 49");

				BasicBSONObject temp = (BasicBSONObject) msg.obj;

				import_local_dict_name.setText(temp.getString("name"));

				// The cancel listener later reads the id from this stored object.
				importDialog.setData(temp);
				importDialog.show();

				VoiceData data = new VoiceData();
				data.voiceid = temp.getString("id");
				RefreshImportUI(data);
				break;
			case 5:
				DisplayToast("离线包删除失败");
				break;
			default:
				break;
			}
		};
	};
	
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// This cast relies on message 49 having stored a BSON object. A worker at step 2 gets
			// had_save cleared and is broken off. Any other matching worker is flagged off and
			// removed from both the thread list and the pool.
			BasicBSONObject object = (BasicBSONObject) importDialog.getData();
			DownVoiceThread thread = traversingThread(object.getString("id"));
			if (thread != null) {
				if (thread.data.step == 2) {
					thread.data.had_save = false;
					thread.breakDownLoad();
				} else {
					thread.flag = false;
					DownVoiceRecord.threads.remove(thread);
					DownVoiceRecord.pool.remove(thread);
				}
			}
			importDialog.dismiss();
		}
	};
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Both delete-prompt buttons share this listener, and only confirm deletes. The delete
			// runs on a new thread, and only a SecurityException reports a failure, as message 5.
			if(v.getId() == deleteFileDialog.confirm.getId()){
				
				new Thread(){
					@Override
					public void run() {
						VoiceData data = (VoiceData) deleteFileDialog.getData();
						try {
							File file = new File(data.path);
							file.delete();
						} catch (SecurityException e) {
							importVoiceHandler.sendEmptyMessage(5);
						}
					}
					
				}.start();
			}
			deleteFileDialog.dismiss();
		}
	};
	
	public ImportVoiceDialog(Activity context , RemwordApp mainApp, VoiceData vdata, Handler voiceListHandler) {
		this.context = context;
		this.mainApp = mainApp;
		this.data = vdata;
		this.voiceListHandler = voiceListHandler;
		this.initDialog();
	}
	

	/**
	 * Space is counted in whole megabytes because the long division truncates before the result
	 * becomes a double: a 3,500,000-byte file gives limit 3.
	 */
	public void importVoiceCheck() {
		File file = new File(data.path);
		double limit = file.length() / (1024 * 1024);
		mainApp.mainLog(Log.WARN, "ImportVoiceDialog", "onActivityResult   >>>>  size=" + file.length()
				+ "  path = " + data.path + ",  limit = " + limit);
		
		if (!mainApp.IsSDAvailale((int) limit)) {
			DisplayToast("SD卡存储空间不足");
			return;
		}
		
		// status ends at 0 when no queued worker has a path, 1 when some do but none match, and 2
		// on a match. With one unrelated worker queued, status is 1 and the request is refused.
		boolean isExistDS = false;
		int status = 0;

		data.actionFlag = false;
		
		if (DownVoiceRecord.threads.size() > 0) {
			for (DownVoiceThread thread : DownVoiceRecord.threads) {
				if(thread.data.path == null)
					continue;
				status = 1;
				if (data.path.equals(thread.data.path)) {
					status = 2;
					isExistDS = true;
					if (thread.data.step == 2) {
						DisplayToast("正在导入该离线语音包");
					} else {
						DisplayToast("该离线语音包已添加，正等待导入...");
					}
					break;
				}
			}
			if(status == 0){
				// 不属于多本导入状态  ---》添加模式
				DisplayToast("该离线语音包已添加，正等待导入...");
				DownVoiceRecord.downdata(data, importVoiceHandler, mainApp);
				return;
			}else if(status == 1){
				// 无重复项，但属于多本导入状态
				DisplayToast("不支持多本导入");
				return;
			}
		}
		
		// This is reached only with an empty queue or after a match. isExistDS is set only by a
		// match, so only the empty-queue case enqueues here.
		if (!isExistDS) {
			// 没有任何导入任务，直接添加
			DownVoiceRecord.downdata(data, importVoiceHandler, mainApp);
		}
		
	}
	
	/**
	 * Step 2 shows a determinate bar from total and progress. Every other step shows an
	 * indeterminate bar with the waiting label.
	 */
	private void RefreshImportUI(VoiceData data) {
		
		if (data.step == 2) {
				
			import_progressbar.setIndeterminate(false);
			import_progressbar.setMax(data.total);
			import_progressbar.setProgress(data.progress);
			import_progressbar_status.setText(data.progress_status);
			import_progressbar_text.setText(data.progress_text);
		} else {
			import_progressbar.setIndeterminate(true);
			import_progressbar.setMax(0);
			import_progressbar.setProgress(0);
			import_progressbar_status.setText("等待导入...");
			import_progressbar_text.setText("");
		}
	}
	
	/**
	 * This must run before any message or click, because the handler and both listeners use the
	 * views and dialogs built here.
	 */
	private void initDialog(){
		
		View importView = context.getLayoutInflater().inflate(R.layout.rf_download_progress, null);

		import_progressbar = (ProgressBar) importView.findViewById(R.id.rf_dict_import_progressbar);
		import_local_dict_name = (TextView) importView.findViewById(R.id.rf_import_local_offline_name);
		import_progressbar_status = (TextView) importView.findViewById(R.id.rf_import_progressbar_status);
		import_progressbar_text = (TextView) importView.findViewById(R.id.rf_import_progressbar_text);

		import_local_dict_name.setTextColor(context.getResources().getColorStateList( Constants.isLight?
				R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));
		importDialog = new ButtonDialog(context);
		importDialog.setTitle("语音包导入");
		importDialog.setCancelable(false);
		importDialog.setConfirm("取消导入", click);
		importDialog.setView(importView);
		
		deleteFileDialog = new ButtonDialog(context);
		deleteFileDialog.setTitle("系统提示");
		deleteFileDialog.setContent("数据已经成功导入，原始离线包已经不需要了。请问是否需要删除？");
		deleteFileDialog.setCancel("否", onClickListener);
		deleteFileDialog.setConfirm("是", onClickListener);
	}
	
	/**
	 * Returns the first queued worker whose voiceid equals id, or null if none does. id must not
	 * be null.
	 */
	private DownVoiceThread traversingThread(String id) {
		DownVoiceThread dict_thread = null;
		for (DownVoiceThread thread : DownVoiceRecord.threads) {
			if (id.equals(thread.data.voiceid)) {
				dict_thread = thread;
				break;
			}
		}

		return dict_thread;
	}
	
	
	private void DisplayToast(String text) {
		Toast toast = mainApp.getToast(text);
		toast.show();
	}
}
