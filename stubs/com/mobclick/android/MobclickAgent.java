// Stand-in for the Umeng analytics agent: events are only written to the local log.
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static void log(Context context, String what) {
		Log.i("MobclickAgent", context.getClass().getSimpleName() + " " + what);
	}

	public static void onResume(Context context) {
		log(context, "onResume");
	}

	public static void onPause(Context context) {
		log(context, "onPause");
	}

	public static void onEvent(Context context, String eventId) {
		log(context, "onEvent " + eventId);
	}
}
