/*
 * Shares one static executor for DownOfflineThread tasks and keeps every submitted task in threads
 * so all handlers can be detached at once.
 */
package com.altavel.tools.thread;

import android.os.Handler;

import com.altavel.bean.localvoice.VoiceData;
import com.altavel.common.RemwordApp;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OfflineDownThreadPool {
	public static ArrayList<DownOfflineThread> threads = new ArrayList<DownOfflineThread>();
	private static int LIMIT = 1;
	/**
	 * Core 1, queue 10: tasks run one by one until ten wait; then up to 3 threads, and beyond that
	 * CallerRunsPolicy runs the task on the submitting thread.
	 */
	public static ThreadPoolExecutor pool = new ThreadPoolExecutor(
			LIMIT,
			3,
			60,
			TimeUnit.SECONDS,
			new ArrayBlockingQueue<Runnable>(10),
			new ThreadPoolExecutor.CallerRunsPolicy());

	public static void downdata(VoiceData data, Handler handler, RemwordApp mainApp,int offlineType) {
		DownOfflineThread voiceThread = new DownOfflineThread(data, handler, mainApp,offlineType);
		// Under CallerRunsPolicy the task may finish before it is added to threads.
		pool.execute(voiceThread);
		threads.add(voiceThread);
	}
	
	public static void AddDownThread(DownOfflineThread Dthread){
		pool.execute(Dthread);
		threads.add(Dthread);
	}

	public static void RemoveAllHandler() {
		int size = threads.size();
		for (int index = 0; index < size; index++) {
			threads.get(index).RemoveHandler();
		}

	}

}
