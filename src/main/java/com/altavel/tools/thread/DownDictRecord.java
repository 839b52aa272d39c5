package com.altavel.tools.thread;

import android.os.Handler;

import com.altavel.bean.localdict.CData;
import com.altavel.common.RemwordApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Queued and running dictionary transfers; a thread removes itself when it ends. The list is
 * read on the UI thread while workers remove, hence copy-on-write.
 */
public class DownDictRecord {
	public static List<DownDictThread> threads = new CopyOnWriteArrayList<DownDictThread>();
	/** Set by the "stop all" button of the dictionary tab. */
	public static boolean allBreak = false;
	/** Transfers ended so far, so that a list can see that one ended between its looks. */
	public static volatile int ended;

	public static void downdata(CData data, Handler handler, RemwordApp mainApp, int actionflag) {
		DownDictThread thread = new DownDictThread(data, handler, mainApp, actionflag);
		threads.add(thread);
		DownPackRecord.pool.execute(thread);
	}
}
