// Stand-in for the iFlytek speech SDK's init callback; code 0 means ready.
package com.iflytek.speech;

public interface InitListener {
	void onInit(ISpeechModule module, int code);
}
