// Stand-in for the iFlytek speech SDK's utility: keeps the app id; the component download URL is local.
package com.iflytek.speech;

import android.content.Context;

public class SpeechUtility {
	private static final SpeechUtility utility = new SpeechUtility();
	private String appid;

	public static SpeechUtility getUtility(Context context) {
		return utility;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getComponentUrl() {
		return "http://127.0.0.1/speechservice.apk?appid=" + appid;
	}
}
