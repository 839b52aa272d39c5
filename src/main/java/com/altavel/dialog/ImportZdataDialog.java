/*
 * Imports a local offline dictionary (actionflag 2) or a dictionary resource package (actionflag
 * 3). importDictCheck checks space and the shared DownDictRecord queue, then enqueues the CData
 * with importDictHandler. setImportHandler instead attaches this dialog to a worker that already
 * exists. Messages on importDictHandler show and update the progress dialog. When a progress
 * update reports success 1, the book list or the dictionary group is refreshed and the user is
 * offered deletion of the source file.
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

import com.altavel.bean.localdict.CData;
import com.altavel.common.RemwordApp;
import com.altavel.tools.thread.DictThread;
import com.altavel.tools.thread.DownDictRecord;
import com.altavel.tools.thread.DownDictThread;
import com.altavel.util.Constants;

import java.io.File;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class ImportZdataDialog {
	private Activity context = null;

	private RemwordApp mainApp = null;
	
	private CData data = null;
	
	private ButtonDialog importDialog = null;
	
	private ButtonDialog deleteFileDialog = null;
	
	private Handler bookListHandler = null;
	
	private ProgressBar import_progressbar = null;
	
	private TextView import_progressbar_status = null;

	private TextView import_progressbar_text = null;

	private TextView import_local_dict_name = null;
	
	/**
	 * 2 selects the dictionary variant and 3 the resource-package variant. Titles, toasts and list
	 * refreshes all branch on this value.
	 */
	private int actionflag = 2;
	
	/**
	 * Stays true until a progress message first shows the dialog or the user cancels. After that,
	 * progress messages no longer reopen the dialog.
	 */
	private boolean flagshow = true;

	/**
	 * Set by setImportHandler. It tells the cancel listener that the dialog data is a
	 * DownDictThread rather than a BSON object.
	 */
	private boolean setdataflag = false;
	
	private Handler importDictHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (Thread.currentThread().isInterrupted()) {
				return;
			}

			switch (msg.what) {
			case -74: {
				BasicBSONObject obj = (BasicBSONObject) msg.obj;
				if (importDialog != null) {
					importDialog.dismiss();
				}
				if (actionflag == 2) {
					bookListHandler.sendEmptyMessage(0);
				}
				// A message with arg2 == -13 gets a fixed long toast. Otherwise the error field of
				// the BSON object is shown, if it has one.
				if (msg.obj != null && msg.arg2 == -13) {
					Toast.makeText(context, "该词典不存在", Toast.LENGTH_LONG).show();
				} else if (obj != null && obj.get("error") != null) {
					DisplayToast(obj.getString("error"));
				}
				break;
			}
			case 0: {
				DisplayToast("离线包删除失败");
				if (actionflag == 2) {
					bookListHandler.sendEmptyMessage(0);
				}
				break;
			}
			case 11: {
				CData dictUI = (CData) msg.obj;
				RefreshImportUI(dictUI);
				// Only the first progress message may open the dialog, and only while the activity
				// is not finishing and the dialog is not already showing.
				if (flagshow) {
					flagshow = false;
					if (context != null && !context.isFinishing() && ! importDialog.isShowing()) {
						importDialog.show();
					}
				}
				break;
			}
			case 43: {
				mainApp.mainLog(Log.WARN, "case 43", "opt = 43 and add dict to list, notify");
				if(msg.obj != null){
					BasicBSONObject dictobj = (BasicBSONObject)msg.obj;
					import_local_dict_name.setText(dictobj.getString("name"));
					importDialog.setData(dictobj);
					// Once flagshow has been cleared by a cancel or an earlier auto-show, a new
					// registration keeps the dialog hidden.
					if(flagshow && context != null && !context.isFinishing())
						importDialog.show();
					else
						importDialog.dismiss();
					CData data = new CData();
					RefreshImportUI(data);
				}
				break;
			}
			case 10: {
				// RefreshImportUI stored this data on the delete prompt before posting message 10.
				// For dictionaries, a DictThread with dictAction 1 runs for the imported group,
				// using 000 when groupid is null. Resource packages only send code 1 to the list.
				CData temp = (CData) deleteFileDialog.getData();
				if (actionflag == 2) {
					DictThread mThread = new DictThread(mainApp, bookListHandler);
					mThread.dictAction = 1;
					if (temp.groupid != null) {
						mThread.data.append("groupid", temp.groupid);
					} else {
						mThread.data.append("groupid", "000");
					}
					mThread.start();
				} else if (actionflag == 3) {
					bookListHandler.sendEmptyMessage(1);
				}
				deleteFileDialog.show();
				break;
			}
			default:
				break;
			}
		};
	};
	
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog data is the worker itself when setImportHandler set it. Otherwise it is
			// the BSON object from message 43, whose id is used to find the worker. A worker not
			// yet at step 2 is flagged off and dropped from the shared list; a worker at step 2 is
			// stopped with closeSync.
			if(setdataflag){
				DownDictThread thread = (DownDictThread) importDialog.getData();
				if (thread != null) {
					if (thread.data.step != 2) {
						thread.flag = false;
						DownDictRecord.threads.remove(thread);
					}else{
						thread.closeSync();
					}
				}
			}else{
				BasicBSONObject temp = (BasicBSONObject) importDialog.getData();
				DownDictThread thread = traversingThread(temp.getString("id"));
				if (thread != null) {
					if (thread.data.step != 2) {
						thread.flag = false;
						DownDictRecord.threads.remove(thread);
					}else{
						thread.closeSync();
					}
				}
			}
			// Clearing flagshow stops later progress messages from reopening the dialog.
			flagshow = false;
			importDialog.dismiss();
		}
	};
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only confirm deletes, and it does so on a background thread. A SecurityException
			// comes back as message 0, and the prompt closes for either button.
			if(v.getId() == deleteFileDialog.confirm.getId()){
				
				new Thread(){
					@Override
					public void run() {
						CData data = (CData) deleteFileDialog.getData();
						try {
							File file = new File(data.path);
							file.delete();
						} catch (SecurityException e) {
							importDictHandler.sendEmptyMessage(0);
						}
					}
					
				}.start();
			}
			deleteFileDialog.dismiss();
		}
	};
	
	public ImportZdataDialog(Activity context , RemwordApp mainApp, CData data, Handler bookListHandler, int actionflag) {
		this.context = context;
		this.mainApp = mainApp;
		this.data = data;
		this.bookListHandler = bookListHandler;
		this.actionflag = actionflag;
		this.initDialog();
	}
	
	/**
	 * Routes an existing worker's messages to this dialog and stores the worker as dialog data, so
	 * cancel acts on it directly.
	 */
	public void setImportHandler(DownDictThread thread, String dictname) {
		thread.SetHandler(importDictHandler);
		importDialog.setData(thread);
		setdataflag = true;
		import_local_dict_name.setText(dictname);
		if( context != null && ! context.isFinishing())
			importDialog.show();
	}
	
	public void importDictCheck() {
		File file = new File(data.path);
		// limit is in whole megabytes because the long division truncates first: 2,900,000 bytes
		// gives 2. If there is too little space, the call goes to ShiftFile instead of importing.
		double limit = file.length() / (1024 * 1024);
		mainApp.mainLog(Log.WARN, "FileSize", "file.length = " + file.length() + ",    ---->>>> "
				+ (int) file.length() / (1024 * 1024) + ",  filelimit = " + (int) limit);
		
		if (!mainApp.IsSDAvailale((int) limit)) {
			mainApp.ShiftFile(context, true);
			return;
		}
		data.isimport = 1;
		
		// Here notQueued means no duplicate was found. It turns false only when this path is
		// already queued, and the final enqueue runs only while it stays true.
		boolean notQueued = true;
		int status = 0;

		// Same rule as in the voice dialog. status 1 (other paths queued, none matching) refuses
		// the request, and status 0 (only pathless workers) enqueues at once. A match only reports
		// whether the package is importing (step 2) or waiting.
		if (DownDictRecord.threads.size() > 0) {
			for (DownDictThread thread : DownDictRecord.threads) {
				if(thread.data.path == null)
					continue;
				status = 1;
				if (data.path.equals(thread.data.path)) {
					status = 2;
					notQueued = false;
					if (thread.data.step == 2) {
						if (actionflag == 2) {
							DisplayToast("正在导入该离线词典");
						} else if (actionflag == 3) {
							DisplayToast("正在导入该离线资源包");
						}
					} else {
						if (actionflag == 2) {
							DisplayToast("该离线词典已添加，正等待导入...");
						} else {
							DisplayToast("该离线资源包已添加，正等待导入...");
						}
					}
					break;
				}
			}
			if(status == 0) {
				if (actionflag == 2) {
					DisplayToast("该离线词典已添加，正等待导入...");
				} else if (actionflag == 3) {
					DisplayToast("该离线资源包已添加，正等待导入...");
				}
				DownDictRecord.downdata(data, importDictHandler, mainApp, actionflag);
				return;
			}else if(status == 1){
				DisplayToast("不支持多本导入");
				return;
			}
		}
		if (notQueued) {
			DownDictRecord.downdata(data, importDictHandler, mainApp, actionflag);
		}
	}
	
	/**
	 * A success value of 1 or 0 ends the import. Both close the dialog and, for dictionaries,
	 * reload the book list. Only 1 also arms the delete prompt with this data and posts message
	 * 10. Any other value leaves the dialog open.
	 */
	private void RefreshImportUI(CData data) {
		if (data.step == 2) {
			import_progressbar.setMax(data.total);
			import_progressbar.setProgress(data.current);
			import_progressbar_status.setText(data.text_status);
			import_progressbar_text.setText(data.down_progress_text);
		} else {
			import_progressbar.setMax(0);
			import_progressbar.setProgress(0);
			import_progressbar_status.setText("等待导入...");
			import_progressbar_text.setText("");
		}
		
		if(data.success == 1 || data.success == 0){
			if(data.success == 1){
				deleteFileDialog.setData(data);
				importDictHandler.sendEmptyMessage(10);
			}
			
			if (actionflag == 2) {
				bookListHandler.sendEmptyMessage(0);
			} 
			importDialog.dismiss();
		}
	}
	
	private void initDialog(){
		View importView = context.getLayoutInflater().inflate(
				R.layout.rf_download_progress, null);

		import_progressbar = (ProgressBar) importView.findViewById(R.id.rf_dict_import_progressbar);
		import_local_dict_name = (TextView) importView.findViewById(R.id.rf_import_local_offline_name);
		import_progressbar_status = (TextView) importView.findViewById(R.id.rf_import_progressbar_status);
		import_progressbar_text = (TextView) importView.findViewById(R.id.rf_import_progressbar_text);

		import_local_dict_name.setTextColor(context.getResources().getColorStateList( Constants.isLight?
				R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));
		importDialog = new ButtonDialog(context);
		// A title is set only when actionflag is 2 or 3. The import dialog is marked
		// non-cancelable, and its one button is wired to the cancel-import listener.
		if (actionflag == 2) {
			importDialog.setTitle("词典导入");
		} else if (actionflag == 3) {
			importDialog.setTitle("词典离线资源包导入");
		}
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
	 * Returns the first queued worker whose data.id equals id, or null if none does. id must not
	 * be null.
	 */
	private DownDictThread traversingThread(String id) {
		DownDictThread dict_thread = null;
		for (DownDictThread thread : DownDictRecord.threads) {
			if (id.equals(thread.data.id)) {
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
