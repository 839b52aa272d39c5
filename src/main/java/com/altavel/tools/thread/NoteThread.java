/*
 * Runs one dictionary item request off the calling thread. The caller fills data and sets
 * noteAction to 308 before start; other values make run do nothing. The request goes through
 * mainApp.getBNData and a positive reply's info is posted as what -1.
 */
package com.altavel.tools.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.altavel.common.RemwordApp;

import org.bson.BasicBSONObject;

public class NoteThread extends Thread {
	private final String TAG = "NoteThread";
	public BasicBSONObject data = null;
	private Handler handler = null;
	private RemwordApp mainApp = null;
	private Message message = null;
	public int noteAction = -1;
	private final static int DICTITEMOPT = 308;

	public NoteThread(RemwordApp mainApp, Handler handler) {
		this.mainApp = mainApp;
		this.handler = handler;
		this.data = new BasicBSONObject();
	}

	public void run() {
		switch (this.noteAction) {
		case DICTITEMOPT:
			noteOption();
			break;
		default:
			break;
		}
	}

	private void noteOption() {
		// do_what, the three ids and longClick must already be set in data by the caller.
		int do_what = data.getInt("do_what");
		String dict_id = data.getString("dict_id");
		String item_id = data.getString("item_id");
		String book_id = data.getString("book_id");
		boolean longClick = data.getBoolean("longClick");

		BasicBSONObject sendData = mainApp.getBNData(DICTITEMOPT, new String[] { "book_id", "dict_id", "item_id" }, new String[] {
				book_id, dict_id, item_id }, new String[] { "do_what" }, new int[] { do_what });

		mainApp.mainLog(Log.WARN, TAG, sendData.toString());
		int ok = sendData.getInt("ok");
		// With ok of zero or less nothing is posted, so the handler gets no failure notice.
		if (ok > 0) {
			BasicBSONObject info = (BasicBSONObject) sendData.get("info");
			message = handler.obtainMessage();
			message.what = -1;
			message.obj = info;
			// arg2 returns do_what so the handler knows which operation replied.
			message.arg2 = do_what;
			if (!longClick) { // 用于判断是否是点击星级，其他暂时不用
				message.arg1 = 1;
			} else {
				message.arg1 = 0;
			}
			message.sendToTarget();
		}
	}

}
