// Stand-in for the Umeng social-sharing SDK: there is no sharing service, so nothing is ever shared.
package com.umeng.api.sns;

import android.content.Context;
import android.util.Log;

import com.umeng.api.exp.UMSNSException;

import org.json.JSONObject;

public class UMSnsService {
	public enum SHARE_TO {
		SINA
	}

	public enum RETURN_STATUS {
	}

	public interface DataSendCallbackListener {
		void onDataSendFailedWithException(UMSNSException e, SHARE_TO to);

		void onDataSendFinished(RETURN_STATUS status, SHARE_TO to);
	}

	public static void share(Context context, String text, DataSendCallbackListener listener) {
		Log.i("UMSnsService", "not shared: " + text);
		if (listener != null) {
			listener.onDataSendFailedWithException(new UMSNSException("no sharing service"), null);
		}
	}

	/** No account is ever bound. */
	public static JSONObject getAccessToken(Context context, SHARE_TO to) {
		return null;
	}
}
