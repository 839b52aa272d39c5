package com.altavel.catchexception;

import android.content.Context;
import android.text.TextUtils;

import com.altavel.common.RemwordApp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends each crash to crash.log under the data path (the app's files folder until the path is
 * known), then passes it on to the handler that was the default before any screen installed one.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final RemwordApp mainApp;
	private final Thread.UncaughtExceptionHandler next;
	private final Thread.UncaughtExceptionHandler previous;

	public UncaughtExceptionHandler(Context context) {
		mainApp = (RemwordApp) context.getApplicationContext();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		previous = old;
		next = old instanceof UncaughtExceptionHandler ? ((UncaughtExceptionHandler) old).next : old;
	}

	/** For the screen's onDestroy: puts back the default that this handler replaced, unless another has replaced it since. */
	public void restore() {
		if (Thread.getDefaultUncaughtExceptionHandler() == this) {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String dir = TextUtils.isEmpty(mainApp.path) ? mainApp.getFilesDir().getPath() : mainApp.path;
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash.log"), true))) {
			out.println(new Date() + " " + mainApp.CURVERNAME + " " + thread.getName());
			ex.printStackTrace(out);
		} catch (IOException e) {
		}
		if (next != null) {
			next.uncaughtException(thread, ex);
		}
	}
}
