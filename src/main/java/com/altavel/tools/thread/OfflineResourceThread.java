/*
 * Makes one offline-resource request on its own thread, with OfflineType choosing dictionary (0),
 * voice (1) or image (2) opts. The caller sets voiceAction and data, plus dictsPurchaseObject when
 * adding a dictionary, before start; run maps 0, 2, 5, 6 and 7 to list local, delete, add, list
 * remote and list other sources. Each action sends BSON through mApp.sendMsg or mApp.getBNData and
 * posts the result to the handler.
 */
package com.altavel.tools.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.altavel.common.RemwordApp;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class OfflineResourceThread extends Thread {
	private final String TAG = "OfflineResourceThread";
	private Handler handler = null;
	private RemwordApp mApp;
	private Message message;
	public int voiceAction = -1;
	public BasicBSONObject data = new BasicBSONObject();
	private int OfflineType = 0;
	public BasicBSONObject dictsPurchaseObject = new BasicBSONObject();//购买词典的obj

	public OfflineResourceThread(Handler handler, RemwordApp mapp,
			int OfflineType) {
		this.handler = handler;
		this.mApp = mapp;
		data = new BasicBSONObject();
		this.OfflineType = OfflineType;
	}

	public void run() {
		switch (voiceAction) {
		case 0:
			getLocalOffLine();
			break;
		case 2:
			deleteLocal();
			break;
		case 5:
			AddResourceLocal();
			break;
		case 6:
			getRemoteOffline();
			break;
		case 7:
			getOthersourceList();
			break;

		default:
			break;
		}

	}

	/**
	 * On ok 1 posts what 7: the files list with arg1 1, or the reply with the dict id appended and
	 * arg1 0; otherwise what 0 with the error and ok in arg2.
	 */
	private void getOthersourceList() {
		BasicBSONObject obj = mApp.getBNData(63,
				new String[] { "dict_id" },
				new String[] { data.getString("dict_id") }, null, null);

		mApp.mainLog(Log.WARN, TAG, obj.toString());
		int ok = obj.getInt("ok");
		message = handler.obtainMessage();
		if (ok == 1) {
			message.what = 7;
			if(obj.get("files")!=null){
				message.obj = obj.get("files");
				message.arg1 = 1;
			}else{
				obj.append("id", data.getString("dict_id"));
				message.obj = obj;
				message.arg1 = 0;
			}
		} else {
			message.what = 0;
			message.obj = obj.getString("error");
			message.arg2 = ok;
		}
		message.sendToTarget();
	}

	public void getLocalOffLine() {
		// actionFlag 2 posts the list as what 1, 3 posts info as what -1; any other value sends a
		// message with what 0 and no obj.
		int actionFlag = data.getInt("actionFlag");
		BasicBSONObject indata = new BasicBSONObject();
		BasicBSONObject outdata;
		switch (OfflineType){
		case 0://词典离线下载
			// The opt 603 request goes out only with network available and while Isdictchecked is
			// false; setting the flag stops it repeating, and its reply is ignored.
			if (!mApp.Isdictchecked&&mApp.isNetworkAvailable(mApp)) {
				BasicBSONObject netObj = new BasicBSONObject();
				netObj.append("opt", 603);
				mApp.sendMsg(BSON.encode(netObj));
				mApp.Isdictchecked=true;
			}
			indata.append("opt",600);
			break;
		case 1://语音离线下载
			indata.append("opt", 45);
			if (data.containsField("mp3_id")) {
				indata.append("mp3_id", data.getString("mp3_id"));
			}
			break;
		case 2://图片离线下载
			indata.append("opt",700);
			break;
		}
		outdata = mApp.sendMsg(BSON.encode(indata));
		Log.e("BasicBSONObject", outdata + "");

		int ok = outdata.getInt("ok");
		// A reply whose ok is not 1 posts nothing.
		if (handler != null && ok == 1) {
			message = handler.obtainMessage();
			switch (actionFlag) {
			case 2:
				message.what = 1; // 已下载完毕的资源列表
				message.obj = outdata.get("list");
				break;
			case 3:
				message.what = -1;
				message.obj = outdata.get("info");
				break;
			}
			message.sendToTarget();
		}
	}

	public void getRemoteOffline() {
		BasicBSONObject indata = new BasicBSONObject();
		BasicBSONObject outdata;
		switch (OfflineType) {
		case 0://词典离线下载
			indata.append("opt", 1052);
			break;
		case 1://语音离线下载
			indata.append("opt", 1030);
			break;
		case 2://图片离线下载
			indata.append("opt", 1053);
			break;
		}
		outdata = mApp.sendMsg(BSON.encode(indata));
		int ok = outdata.getInt("ok");
		// Any ok other than 1 is reported as what 0 with the code in arg2 and the error in obj.
		switch (ok) {
		case 1:
			message = handler.obtainMessage();
			message.what = 2;
			message.obj = outdata.get("list");
			message.sendToTarget();
			break;

		default:
			message = handler.obtainMessage();
			message.what = 0;
			message.arg2 = ok;
			message.obj = outdata.get("error");
			message.sendToTarget();
			break;
		}
	}

	public void AddResourceLocal() {
		BasicBSONObject indata = new BasicBSONObject();
		// The item being added sits under "voice" for every OfflineType.
		BasicBSONObject obj = (BasicBSONObject) data.get("voice");
		BasicBSONObject Buyobject = null;
		switch (OfflineType) {
		case 0://词典离线下载
			// Dictionaries are bought first. Only a purchase reply with ok 1 fills in the opt 601
			// request; otherwise the purchase reply is the result.
			Buyobject = mApp.sendMsg(BSON.encode(dictsPurchaseObject));//下载词典之前调用购买词典接口
			Log.e("Buyobject", Buyobject + "");
			if (Buyobject.getInt("ok") == 1) {
				indata.append("opt", 601);
				indata.append("id", obj.getString("id"));
				indata.append("info", obj);
			}
			break;
		case 1://语音离线下载
			indata.append("opt", 51);
			indata.append("info", obj);
			break;
		case 2://图片离线下载
			indata.append("opt",701);
			indata.append("info", obj);
			break;
		}
		BasicBSONObject outdata = indata.containsField("opt") ? mApp.sendMsg(BSON.encode(indata)) : Buyobject;
		int ok = outdata.getInt("ok");
		if (handler != null) {
			message = handler.obtainMessage();
			// Dictionary adds also clear mApp.OfflineDictsObject and answer with what 7; the other
			// types use what 51, and arg2 carries ok from whichever reply was used.
			if(OfflineType == 0){
				mApp.OfflineDictsObject = null;
				message.what = 7;
			}else{
				message.what = 51;
			}
			message.arg2 = ok;
			message.sendToTarget();
		}
	}

	/**
	 * The delete reply is ignored; the handler gets what 0 with the id whatever the outcome.
	 */
	public void deleteLocal() {
		BasicBSONObject indata = new BasicBSONObject();
		switch (OfflineType) {
		case 0://词典离线下载
			indata.append("opt",1024);
			indata.append("dict_id", data.getString("id")); // 本地id
			break;
		case 1://语音离线下载
			indata.append("opt", 50);
			indata.append("mp3_id", data.getString("id")); // 本地id
			break;
		case 2://图片离线下载
			indata.append("opt", 702);
			indata.append("image_id", data.getString("id")); // 本地id
			break;
		}
		mApp.sendMsg(BSON.encode(indata));
		if (handler != null) {
			message = handler.obtainMessage();
			message.what = 0;
			message.obj = data.getString("id");
			message.sendToTarget();
		}
	}

}
