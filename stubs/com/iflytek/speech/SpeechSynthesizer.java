// Stand-in for the iFlytek speech SDK's synthesizer: reports ready, and "speaks" without producing sound.
package com.iflytek.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class SpeechSynthesizer implements ISpeechModule {
	public SpeechSynthesizer(Context context, final InitListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onInit(SpeechSynthesizer.this, 0);
			}
		});
	}

	/** Parameters have no effect: there is no audio. */
	public void setParameter(String key, String value) {
	}

	public int startSpeaking(String text, SynthesizerListener listener) {
		try {
			listener.onSpeakBegin();
			listener.onSpeakProgress(100);
			listener.onCompleted(0);
		} catch (RemoteException e) {
		}
		return 0;
	}

	public void destory() {
	}
}
