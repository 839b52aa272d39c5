package com.altavel.tools.thread;

import android.os.Handler;

import com.altavel.bean.localdict.CData;
import com.altavel.common.RemwordApp;
import com.altavel.socket.SocketClient;

import java.text.DecimalFormat;

import org.bson.BSON;
import org.bson.BasicBSONObject;

/**
 * One dictionary transfer on its own connection: a download of data.id when data.isimport is 2,
 * else an import of the file data.path (opt 43 handshake, then the same request with goon 1).
 * Posts 43 (obj info {id, name}) after the import handshake, 11 (obj data) on each progress frame
 * and at the end with data.success set, or -74 (arg2 ok, obj reply) on an error.
 */
public class DownDictThread extends Thread {
	private static final int IMPORT_DICT = 43;
	private static final int DOWNLOAD_DICT = 2100;
	private static final int BREAK_DICT_DOWN = 2101;
	public CData data;
	/** False stops the thread before it sends anything more. */
	public boolean flag = true;
	public SocketClient socket = null;
	private Handler handler;
	private RemwordApp mainApp;
	private int actionflag;
	private DecimalFormat decfor = new DecimalFormat("0.00");

	public DownDictThread(CData data, Handler handler, RemwordApp mainApp, int actionflag) {
		this.data = data;
		this.handler = handler;
		this.mainApp = mainApp;
		this.actionflag = actionflag;
	}

	public void SetHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		BasicBSONObject end = null;
		if (flag) {
			socket = new SocketClient(mainApp);
			end = data.isimport == 2 ? download() : importDict();
			socket.closeSocket();
		}
		DownDictRecord.threads.remove(this);
		DownDictRecord.ended++;
		if (end == null) {
			return;
		}
		int ok = end.getInt("ok");
		if (ok != 1) {
			post(-74, ok, end);
		} else {
			data.success = end.containsField("success") ? end.getInt("success") : 0;
			post(11, ok, data);
		}
	}

	/** Asks the engine to stop this transfer; it ends the stream, and run() then finishes. */
	public void closeSync() {
		mainApp.getBNData(BREAK_DICT_DOWN, new String[] { "dict_id" }, new String[] { data.id }, null, null);
	}

	private BasicBSONObject importDict() {
		BasicBSONObject request = new BasicBSONObject("opt", IMPORT_DICT).append("path", data.path).append("type", actionflag);
		socket.OutputMessage(BSON.encode(request));
		BasicBSONObject reply = socket.ReadMessage();
		if (reply.getInt("ok") != 1) {
			return reply;
		}
		BasicBSONObject info = (BasicBSONObject) reply.get("info");
		data.id = info.getString("id");
		post(43, 1, info);
		if (!flag) {
			return null;
		}
		socket.OutputMessage(BSON.encode(request.append("goon", 1)));
		return readFrames();
	}

	private BasicBSONObject download() {
		data.hava_save = true;
		socket.OutputMessage(BSON.encode(new BasicBSONObject("opt", DOWNLOAD_DICT).append("dict_id", data.id)));
		return readFrames();
	}

	/** Reads progress frames (ok 1, state 1, step, current, total); returns the last frame. */
	private BasicBSONObject readFrames() {
		while (true) {
			BasicBSONObject frame = socket.ReadMessage();
			if (frame.getInt("ok") != 1 || !frame.containsField("state") || frame.getInt("state") == 0) {
				return frame;
			}
			data.step = frame.getInt("step");
			data.current = frame.getInt("current");
			data.total = frame.getInt("total");
			data.text_status = data.step == 1 ? "正在下载..." : "正在导入...";
			data.down_progress_text = data.total > 0 ? decfor.format(data.current * 100.0 / data.total) + "％" : "";
			post(11, 1, data);
		}
	}

	private void post(int what, int arg2, Object obj) {
		if (handler != null) {
			handler.obtainMessage(what, 0, arg2, obj).sendToTarget();
		}
	}
}
