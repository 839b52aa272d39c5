/*
 * Runs one voice transfer on its own thread over a SocketClient. data.actionFlag picks between
 * importing by path and fetching by voiceid. Each path sends a BSON request, then reads replies
 * while flag is true, copies state, step, current and total into the shared VoiceData and posts
 * progress as what 3. A null read, a reply whose ok is not 1, or an end reply goes through
 * dealException, which clears flag, sets had_save, drops the thread from DownVoiceRecord.threads
 * and posts what 1. The handler can be swapped or removed mid-run, so each post checks it first.
 */
package com.altavel.tools.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.altavel.bean.localvoice.VoiceData;
import com.altavel.common.RemwordApp;
import com.altavel.socket.SocketClient;

import java.text.DecimalFormat;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class DownVoiceThread extends Thread {
	private static final String TAG = DownVoiceThread.class.getSimpleName();
	public VoiceData data;
	boolean delete = false;
	/**
	 * Loop condition for both read loops; clearing it stops reading after the reply being handled.
	 */
	public boolean flag = true;
	public boolean do_break = false;
	/**
	 * Kept as double so that dividing by 1024 gives fractional KB and MB for the progress text.
	 */
	private double progress = 0;
	private double total = 0;
	private int state = 0;
	private Message msg = null;
	private DecimalFormat decfor = new DecimalFormat("0.00");
	private RemwordApp mainApp = null;
	public SocketClient socket = null;
	/**
	 * Starts at 0, so the first progress reply in getVoiceSync always passes the 500 ms throttle.
	 */
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * unlock notifies one thread waiting on this monitor.
	 */
	public Object lock = new Object();
	private Handler handler;

	public DownVoiceThread(VoiceData data, Handler handler, RemwordApp mainApp) {
		this.data = data;
		this.handler = handler;
		this.mainApp = mainApp;
	}

	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	public void SetHandler(Handler inhandler) {
		handler = inhandler;
	}

	public void RemoveHandler() {
		handler = null;
	}

	/**
	 * The socket is created only if none was set beforehand, so a preassigned client is reused.
	 */
	public void run() {
		if (socket == null) {
			socket = new SocketClient(mainApp);
		}
		if (data.actionFlag) {
			getVoiceSync(data);
		} else {
			importVoice(data);
		}
	}

	/**
	 * Works in two steps: the first reply must carry info with the new id, then the same request
	 * plus goon 1 is resent and progress is read until an end reply.
	 */
	private void importVoice(VoiceData voice_data) {
		BasicBSONObject indata = new BasicBSONObject();
		indata.append("opt", 49);
		indata.append("path", voice_data.path);

		socket.OutputMessage(BSON.encode(indata));
		BasicBSONObject outdata = socket.ReadMessage();
		// A null first reply removes and closes without telling the handler.
		if (outdata == null) {
			DownVoiceRecord.threads.remove(this);
			socket.closeSocket();
		} else {
			int ok = outdata.getInt("ok");
			// importVoice is 1 on this path and 2 in getVoiceSync.
			data.importVoice = 1;
			// Without a handler (RemoveHandler came first), the reply is handled but not posted.
			Message msg = Message.obtain(handler);
			if (ok == 1) {
				BasicBSONObject info = (BasicBSONObject) outdata.get("info");
				voice_data.voiceid = info.getString("id");
				msg.what = 49;
				msg.obj = info;
				if (msg.getTarget() != null)
					msg.sendToTarget();
				mainApp.mainLog(Log.WARN, TAG, outdata.toString());
			} else {
				msg.what = 0;
				msg.arg2 = ok; // 代码
				msg.obj = outdata.getString("error"); // 错误提示信息
				if (msg.getTarget() != null)
					msg.sendToTarget();
				DownVoiceRecord.threads.remove(this);
				if (socket != null) {
					socket.closeSocket();
				}
				return;
			}
			// indata still holds opt and path, so the resend repeats them with goon added.
			indata.append("goon", 1);
			socket.OutputMessage(BSON.encode(indata));
			while (flag) {
				outdata = socket.ReadMessage();
				if (outdata == null) {
					dealException();
					flag = false;
					break;
				}
				mainApp.mainLog(Log.WARN, TAG, outdata.toString());
				if (outdata.getInt("ok") != 1) {
					dealException();
					break;
				}

				// Replies with a state field are progress; one without it ends the import, saves
				// success if given, and still posts what 1 through dealException.
				if (outdata.containsField("state")) {
					state = outdata.getInt("state");
					progress = outdata.getInt("current");
					total = outdata.getInt("total");
					voice_data.step = outdata.getInt("step");
					voice_data.progress_status = "正在导入...";
					if (total > 0) {
						// With total 3145728 and current 1048576 this yields "1.00/3.00MB"; with
						// total 512000 and current 256000 the KB branch yields "250.00/500.00KB".
						if (total > 1024 * 1024) {
							voice_data.progress_text = "" + decfor.format(progress / (1024 * 1024)) + "/"
									+ decfor.format(total / (1024 * 1024));
							voice_data.progress_text += "MB";
						} else {
							voice_data.progress_text = "" + decfor.format(progress / 1024) + "/" + decfor.format(total / 1024);
							voice_data.progress_text += "KB";
						}
						voice_data.progress = (int) progress;
						voice_data.total = (int) total;
					} else {
						voice_data.progress_text = "";
					}
					voice_data.state = 1;
					FreshProgess();
				} else {
					mainApp.mainLog(Log.WARN, TAG, "----------state=0-------------");
					if (outdata.containsField("success")) {
						voice_data.succes = outdata.getInt("success");
					}
					dealException();
					break;
				}

			}
			socket.closeSocket();
			DownVoiceRecord.threads.remove(this);
		}
	}

	/**
	 * The local data shadows the VoiceData field, which is why the field is reached through
	 * this.data.
	 */
	private void getVoiceSync(VoiceData vData) {

		BasicBSONObject data = new BasicBSONObject();
		data.append("opt", 46);
		data.append("mp3_id", vData.voiceid);

		this.data.importVoice = 2;
		socket.OutputMessage(BSON.encode(data));

		while (flag) {
			endTime=System.currentTimeMillis();
			data = socket.ReadMessage();
			if (data == null) {
				dealException();
				flag = false;
				break;
			}

			mainApp.mainLog(Log.WARN, TAG, data.toString());
			if (data.getInt("ok") != 1) {
				dealException();
				break;
			}

			// Replies whose state is neither 1 nor 0 are skipped and the loop keeps reading.
			state = data.getInt("state");
			if (state == 1) {
				vData.step = data.getInt("step");
				if (vData.step == 1) {
					vData.progress_status = "正在下载...";
				} else if (vData.step == 2) {
					vData.progress_status = "正在导入...";
				}
				progress = data.getInt("current");
				total = data.getInt("total");
				// Unlike the import path, a zero current also blanks the text.
				if (total > 0 && progress > 0) {
					if (total > 1024 * 1024) {
						vData.progress_text = "" + decfor.format(progress / (1024 * 1024)) + "/"
								+ decfor.format(total / (1024 * 1024));
						vData.progress_text += "MB";
					} else {
						vData.progress_text = "" + decfor.format(progress / 1024) + "/" + decfor.format(total / 1024);
						vData.progress_text += "KB";
					}
					vData.progress = (int) progress;
					vData.total = (int) total;
				} else {
					vData.progress_text = "";
				}
				vData.state = 1;
				// 限制进度刷新频率
				if(endTime-startTime>500l){
					FreshProgess();
					startTime=endTime;
				}
			} else if (state == 0) {
				mainApp.mainLog(Log.WARN, TAG, "----------state=0-------------");
				dealException();
				break;
			}
		}

		mainApp.mainLog(Log.WARN, TAG, "-----------------close socket----------------");
		 if (socket != null) {
		 socket.closeSocket();
		 }
	}

	/**
	 * Sends opt 54 with the voice id through mainApp.sendMsg, not this thread's socket, runs on
	 * the caller's thread and only logs the reply.
	 */
	public void  breakDownLoad() {
		BasicBSONObject actionObj = new BasicBSONObject();
		actionObj.append("opt", 54);
		actionObj.append("mp3_id", data.voiceid);
		BasicBSONObject reply = mainApp.sendMsg(BSON.encode(actionObj));
		mainApp.mainLog(Log.WARN, TAG, reply.toString());
	}

	/**
	 * Posts only while had_save is true; once progress equals a positive total, had_save is
	 * cleared and this last message is still sent.
	 */
	private void FreshProgess() {
		if (handler != null) {
			msg = handler.obtainMessage();
			msg.obj = this.data;
			msg.what = 3;
			if (this.data.had_save) { // 只要一没下载完成并且不是因为下载完成推出的均通知下载所在位置重置超级学习中该资源的下载状态
				if (this.data.total > 0) {
					if (this.data.progress == this.data.total) { // 说明下载已经完成
						this.data.had_save = false;
					}
				}
				msg.sendToTarget();
			}

		}
	}

	/**
	 * Public, so other code can end the transfer and get the same cleanup and what 1 notice.
	 */
	public void dealException() {
		flag = false;
		data.had_save = true;// 下载不成功的时候，读数据幅增量保存的标志
		if (DownVoiceRecord.threads.contains(this)) {
			DownVoiceRecord.threads.remove(this);
		}

		if (handler != null) {
			msg = handler.obtainMessage();
			msg.what = 1;
			msg.arg2 = 0;
			msg.obj = this.data;
			msg.sendToTarget();
		}

	}

	/**
	 * Only posts what 4 with the voice id; the transfer keeps running.
	 */
	public void dealDelete() {
		if (handler != null) {
			msg = handler.obtainMessage();
			msg.what = 4;
			msg.obj = data.voiceid;
			msg.sendToTarget();
		}
	}

	public void unlock() {
		synchronized (lock) {
			lock.notify();
		}
	}

}
