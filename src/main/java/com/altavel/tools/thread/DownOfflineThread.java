/*
 * Runs one offline download on its own socket. It sends one request chosen by offlineType, then
 * reads frames, updating the shared data object and posting it on each progress frame. A frame
 * whose ok is not 1, or whose state is 0, ends the loop; the thread then closes the socket, leaves
 * the pool's thread list and posts the final result.
 */
package com.altavel.tools.thread;

import android.os.Handler;

import com.altavel.bean.localvoice.VoiceData;
import com.altavel.common.RemwordApp;
import com.altavel.socket.SocketClient;

import java.text.DecimalFormat;

import org.bson.BSON;
import org.bson.BasicBSONObject;

/**
 * Downloads one offline resource (offlineType 0 dictionary, 1 voice pack, 2 image pack) with id
 * data.voiceid on its own connection. Frames as opt 46: state 1 progress (step, current, total),
 * state 0 end. Posts 3 (obj data) on progress and 1 (arg2 last ok, obj data) at the end.
 */
public class DownOfflineThread extends Thread {
	private static final int OFFLINE_DICT_DOWN = 2106;
	private static final int OFFLINE_IMAGE_DOWN = 2107;
	public VoiceData data;
	public int offlineType;
	private Handler handler;
	private RemwordApp mainApp;
	private DecimalFormat decfor = new DecimalFormat("0.00");

	public DownOfflineThread(VoiceData data, Handler handler, RemwordApp mainApp, int offlineType) {
		this.data = data;
		this.handler = handler;
		this.mainApp = mainApp;
		this.offlineType = offlineType;
	}

	public void RemoveHandler() {
		handler = null;
	}

	@Override
	public void run() {
		BasicBSONObject request;
		// Types 0 and 1 have their own requests, and any other value asks for an image pack.
		if (offlineType == 0) {
			request = new BasicBSONObject("opt", OFFLINE_DICT_DOWN).append("dict_id", data.voiceid);
		} else if (offlineType == 1) {
			request = new BasicBSONObject("opt", 46).append("mp3_id", data.voiceid);
		} else {
			request = new BasicBSONObject("opt", OFFLINE_IMAGE_DOWN).append("image_id", data.voiceid);
		}
		data.importVoice = 2;
		SocketClient socket = new SocketClient(mainApp);
		socket.OutputMessage(BSON.encode(request));
		BasicBSONObject frame;
		// The loop stops on the first frame whose ok is not 1 or whose state is 0, and that
		// frame's ok is the one posted at the end.
		while ((frame = socket.ReadMessage()).getInt("ok") == 1 && frame.getInt("state") != 0) {
			// Frames in any other state are read and skipped.
			if (frame.getInt("state") != 1) {
				continue;
			}
			data.step = frame.getInt("step");
			data.progress = frame.getInt("current");
			data.total = frame.getInt("total");
			data.progress_status = data.step == 1 ? "正在下载..." : "正在导入...";
			// Totals above 1 MiB show in MB and smaller ones in KB: 1048576 of 3145728 shows
			// "1.00/3.00MB", and 512000 of 512000 shows "500.00/500.00KB".
			double unit = data.total > 1024 * 1024 ? 1024 * 1024 : 1024;
			data.progress_text = decfor.format(data.progress / unit) + "/" + decfor.format(data.total / unit)
					+ (unit > 1024 ? "MB" : "KB");
			data.state = 1;
			post(3, 0);
		}
		socket.closeSocket();
		OfflineDownThreadPool.threads.remove(this);
		post(1, frame.getInt("ok"));
	}

	private void post(int what, int arg2) {
		// The field is read once, so a RemoveHandler call on another thread between the check and
		// the send cannot leave it null.
		Handler h = handler;
		if (h != null) {
			h.obtainMessage(what, 0, arg2, data).sendToTarget();
		}
	}
}
