/*
 * Performs one voice request chosen by voiceAction, which the caller sets, together with the
 * inputs in data, before starting the thread. Each action builds a BSON packet, sends it with
 * mApp.sendMsg on this thread and reports the reply to handler as a Message whose what code names
 * the result.
 */
package com.altavel.tools.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.altavel.common.RemwordApp;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class VoiceThread extends Thread{
	private final String TAG = VoiceThread.class.getSimpleName();
	public int voiceAction = -1;
	
	private Handler handler;
	private Message message;
	private RemwordApp mApp;
	public BasicBSONObject data;
	
	
	public VoiceThread(Handler handler ,RemwordApp mapp) {
		this.handler = handler;
		this.mApp = mapp;
		data = new BasicBSONObject();
	}

	@Override
	public void run() {
		// Only 2, 6, 5 and 0 do anything; voiceAction starts at -1, so a thread started without
		// setting it does nothing.
		switch (voiceAction) {
		case 2:
			deleteVoice();
			break;
		case 6:
			getVoiceList();
			break;
		case 5:
			addVoice();
			break;
		case 0:
			getLocalVoiceList();
			break;
		default:
			break;
		}
	}

	/**
	 * 删除一个声音
	 */
	private void deleteVoice(){
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		basicBSONObject.append("opt", 50);
		basicBSONObject.append("mp3_id", data.getString("id"));

		BasicBSONObject response=mApp.sendMsg(BSON.encode(basicBSONObject));
		
		// Reports -50 with arg2 1 when ok is 1 and -1 otherwise, and the deleted id as obj.
		if(handler!=null){
			message = handler.obtainMessage();
			message.what = -50;
			if(response.getInt("ok") == 1)
				message.arg2 = 1;
			else
				message.arg2 = -1;
			message.obj = data.getString("id");
			message.sendToTarget();
		}
		
		// Gives every thread in DownVoiceRecord.threads this handler, whether or not one is set.
		int tempSize = DownVoiceRecord.threads.size();
		for(int i = 0; i < tempSize; i++)
		{
			DownVoiceRecord.threads.get(i).SetHandler(handler);	
		}
	}
	
	/**
	 * 增加一个声音
	 */
	private void addVoice(){
		BasicBSONObject temp= (BasicBSONObject)data.get("voice");
		BasicBSONObject basicBSONObject=new BasicBSONObject();
		basicBSONObject.append("opt", 51);
		basicBSONObject.append("info", temp);
		
		BasicBSONObject response = mApp.sendMsg(BSON.encode(basicBSONObject));	
		int ok=response.getInt("ok");
		if(handler!=null){
			message = handler.obtainMessage();
			message.what = 51;
			message.arg2 = ok;
			message.sendToTarget();
		}
	}

	/**
	 * 获取声音列表
	 */
	public void getVoiceList(){
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		basicBSONObject.append("opt", 1030);
		BasicBSONObject response = mApp.sendMsg(BSON.encode(basicBSONObject));
		int ok=response.getInt("ok");
		
		// ok 1 posts 1030 with the list; any other ok posts 0 with ok in arg2 and the server's
		// error as obj.
		switch (ok) {
		case 1:
			message = handler.obtainMessage();
			message.what = 1030;
			message.obj = response.get("list");
			message.sendToTarget();
			break;
		default:
			message = handler.obtainMessage();
			message.what = 0;
			message.arg2 = ok;
			message.obj = response.get("error");
			message.sendToTarget();
			break;
		}
	}
	
	private void getLocalVoiceList(){
		int actionFlag = data.getInt("actionFlag");//1、2-获取本地声音列表  3-获取声音信息
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		basicBSONObject.append("opt", 45);
		// mp3_id is sent only when data contains it.
		if(data.containsField("mp3_id"))
			basicBSONObject.append("mp3_id", data.getString("mp3_id"));
			
		BasicBSONObject response= mApp.sendMsg(BSON.encode(basicBSONObject));
		mApp.mainLog(Log.WARN, TAG, response.toString());
		int ok=response.getInt("ok");
		
		// Nothing is posted unless ok is 1; flags 1 and 2 give 45 with the list, 3 gives -10 with
		// the info, and any other flag sends the message with what 0 and no obj.
		if(handler!=null && ok==1){
			message=handler.obtainMessage();
			switch (actionFlag) {
			case 1:
			case 2:
				message.what=45;
				message.obj=response.get("list");
				break;
			case 3:
				message.what=-10;
				message.obj=response.get("info");
				break;
			default:
				break;
			}
			
			message.sendToTarget();
		}
	}
}
