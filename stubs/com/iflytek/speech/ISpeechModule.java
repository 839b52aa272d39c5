// Stand-in for the iFlytek speech SDK's module type (passed to InitListener.onInit).
package com.iflytek.speech;

public interface ISpeechModule {
}
