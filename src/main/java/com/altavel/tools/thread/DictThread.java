package com.altavel.tools.thread;

import android.os.Handler;

import com.altavel.common.RemwordApp;

import org.bson.BSON;
import org.bson.BasicBSONObject;

/**
 * Runs one dictionary request chosen by dictAction, with its fields taken from data:
 * 1 dictionary list of a group (what 2, arg2 ok, obj reply); 10 image by url/md5 (what = data
 * "case", obj Bitmap or null); 18 a publisher's dictionaries (what 2 obj reply, or what 0 with
 * arg2 ok and obj the error text); 21 save a dictionary setting (what 15 on success); 22 read the
 * dictionary settings (what 22 obj reply on success).
 */
public class DictThread extends Thread {
	private static final int PUBLISHER_DICTS = 2102;
	private static final int GET_DICT_SETTING = 2103;
	private static final int SET_DICT_SETTING = 2104;
	private static final int BREAK_UPDATE = 2105;
	public int dictAction = -1;
	public BasicBSONObject data = new BasicBSONObject();
	private RemwordApp mainApp;
	private Handler handler;

	public DictThread(RemwordApp mainApp, Handler handler) {
		this.mainApp = mainApp;
		this.handler = handler;
	}

	@Override
	public void run() {
		BasicBSONObject reply;
		int ok;
		switch (dictAction) {
		case 1:
			reply = send(mainApp.PACKET_TYPE_GET_DICT_LIST);
			post(2, reply.getInt("ok"), reply);
			break;
		case 10:
			reply = mainApp.getBNData(408, new String[] { "url", "md5" },
					new String[] { data.getString("url"), data.getString("md5") }, null, null);
			post(data.getInt("case"), 0, reply.getInt("ok") == 1 ? mainApp.getBitmapFromByte((byte[]) reply.get("data")) : null);
			break;
		case 18:
			reply = send(PUBLISHER_DICTS);
			ok = reply.getInt("ok");
			if (ok == 1) {
				post(2, ok, reply);
			} else {
				post(0, ok, reply.getString("error"));
			}
			break;
		case 21:
			if (send(SET_DICT_SETTING).getInt("ok") > 0) {
				post(15, 0, null);
			}
			break;
		case 22:
			reply = send(GET_DICT_SETTING);
			if (reply.getInt("ok") > 0) {
				post(22, 0, reply);
			}
			break;
		default:
			break;
		}
	}

	/** Stops a running dictionary/notebook refresh in the engine; runs on the caller's thread. */
	public void breakUpdate() {
		mainApp.getBNData(BREAK_UPDATE, null, null, null, null);
	}

	private BasicBSONObject send(int opt) {
		return mainApp.sendMsg(BSON.encode(new BasicBSONObject(data).append("opt", opt)));
	}

	private void post(int what, int arg2, Object obj) {
		if (handler != null) {
			handler.obtainMessage(what, 0, arg2, obj).sendToTarget();
		}
	}
}
