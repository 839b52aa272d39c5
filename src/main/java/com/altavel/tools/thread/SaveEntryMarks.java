/*
 * Saves mainApp.marksObject into a dictionary's bookmark list stored under "readpos". The
 * constructor posts what 1, which starts DictThread action 22 to read the list; reply 22 either
 * opens a name dialog (addmarks 1) or saves at once (addmarks 0). saveBookmarksthread inserts the
 * entry and starts DictThread action 21 to write the whole list back; case 15 then toasts and
 * calls the callback for addmarks 1. The handler binds to the constructing thread's Looper, so
 * construction must happen on a Looper thread.
 */
package com.altavel.tools.thread;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.altavel.common.RemwordApp;
import com.altavel.dialog.ButtonDialog;

import java.util.ArrayList;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class SaveEntryMarks {
	private RemwordApp mainApp = null;
	private Activity activity = null;
	/**
	 * Substituted for "[0]" in the MarkNumlimit message.
	 */
	private int bookmarkLimit = 20;
	private String dict_id = null;
	private EditText learnPlanEdit = null;
	private LayoutInflater inflater = null;
	private ButtonDialog learnPlanDialog = null;
	private ArrayList<BasicBSONObject> stackLists = new ArrayList<BasicBSONObject>();
	private marksCallback callBack = null;
	private int addmarks;

	public interface marksCallback {
		public void reSetMarksBack(ArrayList<BasicBSONObject> stackList);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Confirm and cancel share this listener; only confirm saves, both dismiss, and an
			// empty name keeps the existing marks_name.
			if (v.getId() == learnPlanDialog.confirm.getId()) {
				if (!TextUtils.isEmpty(learnPlanEdit.getText())) {
					mainApp.marksObject.append("marks_name", learnPlanEdit.getText() + "");
				}
				saveBookmarksthread();
			}
			learnPlanDialog.dismiss();
		}
	};

	public SaveEntryMarks(String dict_id, RemwordApp mainApp, Activity activity, int addmarks) {
		this.dict_id = dict_id;
		this.mainApp = mainApp;
		this.activity = activity;
		this.addmarks = addmarks;
		this.inflater = activity.getLayoutInflater();
		// Posting defers the read until the constructor returns, so the callback from the second
		// constructor is already set when replies arrive.
		handler.sendEmptyMessage(1);
	}

	public SaveEntryMarks(String dict_id, RemwordApp mainApp, Activity activity, int addmarks, marksCallback call) {
		this(dict_id, mainApp, activity, addmarks);
		this.callBack = call;
	}

	private void initInputDialog() {
		View learn_plan_view = inflater.inflate(R.layout.rf_dict_learn_plan, null);
		learn_plan_view.findViewById(R.id.rf_dict_setting_learn_plan_text).setVisibility(View.GONE);
		learnPlanEdit = learn_plan_view.findViewById(R.id.rf_dict_setting_learn_plan_edittext);
		learnPlanEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		learnPlanEdit.setSelectAllOnFocus(true);
		learnPlanEdit.setText(mainApp.marksObject.getString("marks_name") + "");
		learnPlanDialog = new ButtonDialog(activity);
		learnPlanDialog.setView(learn_plan_view);
		learnPlanDialog.setTitle("书签添加");
		learnPlanDialog.setConfirm("确定", onClickListener);
		learnPlanDialog.setCancel("取消", onClickListener);
		learnPlanDialog.show();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1:
					getDictSettings(dict_id);
					break;

				case 22: {
					if (msg.obj != null) {
						BasicBSONObject list = (BasicBSONObject) msg.obj;
						// A reply without "readpos" leaves stackLists null, and
						// saveBookmarksthread then starts a fresh list.
						stackLists = (ArrayList<BasicBSONObject>) list.get("readpos");
						if (addmarks == 1) {
							initInputDialog();
						} else {
							saveBookmarksthread();
						}
					}
					break;
				}
				case 15: {
					if (addmarks == 1) {
						mainApp.getToast("书签添加成功").show();
						if (callBack != null) {
							callBack.reSetMarksBack(stackLists);
						}
					}
					break;
				}
				default:
					break;
				}
			}
		}
	};

	public void saveBookmarksthread() {
		// With no bookmark list (none, or its first entry lacks "stack"), a new one holding only
		// marksObject is saved.
		if (stackLists != null && stackLists.size() > 0 && stackLists.get(0).containsField("stack")) {
			if (addmarks == 1) {
				// The limit counts named bookmarks, not the temporary last-read entry.
				if (stackLists.size() - (stackLists.get(0).getInt("addmarks") == 0 ? 1 : 0) >= bookmarkLimit) {
					String str = activity.getResources().getString(R.string.MarkNumlimit);
					str = str.replace("[0]", bookmarkLimit + "");
					mainApp.getToast(str).show();
					return;
				} else {
					// A new named bookmark goes just after the temporary entry, otherwise at the
					// front.
					if (stackLists.get(0).getInt("addmarks") == 0) {
						stackLists.add(1, mainApp.marksObject);
					} else {
						stackLists.add(0, mainApp.marksObject);
					}
				}
			} else if (addmarks == 0) {
				// 纯粹的书签-->上一次阅读位置
				if (stackLists.get(0).getInt("addmarks") == 0) {
					// The temporary entry is replaced, so at most one sits at the front.
					stackLists.remove(0); // 存有之前未删除的临时书签
				}
				stackLists.add(0, mainApp.marksObject);
			}
		} else {
			stackLists = new ArrayList<BasicBSONObject>();
			stackLists.add(mainApp.marksObject);

		}
		// The whole list is written back, not just the new entry.
		DictThread entryThread = new DictThread(mainApp, handler);
		entryThread.dictAction = 21; // 修改书签
		entryThread.data.append("dict_id", dict_id);
		entryThread.data.append("key_action", "readpos");
		entryThread.data.append("readpos", stackLists);
		entryThread.start();
	}

	private void getDictSettings(String dict_id) {
		DictThread mThread = new DictThread(mainApp, handler);
		mThread.dictAction = 22; // 读取书签
		mThread.data.append("dict_id", dict_id);
		mThread.start();
	}
}
