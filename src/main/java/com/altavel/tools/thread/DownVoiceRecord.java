package com.altavel.tools.thread;

import android.os.Handler;

import com.altavel.bean.localvoice.VoiceData;
import com.altavel.common.RemwordApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Voice-pack downloads and imports, run one at a time; the list is read on the UI thread. */
public class DownVoiceRecord {
	public static List<DownVoiceThread> threads = new CopyOnWriteArrayList<DownVoiceThread>();
	public static ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>());

	public static void downdata(VoiceData data, Handler handler, RemwordApp mainApp) {
		DownVoiceThread thread = new DownVoiceThread(data, handler, mainApp);
		threads.add(thread);
		pool.execute(thread);
	}
}
