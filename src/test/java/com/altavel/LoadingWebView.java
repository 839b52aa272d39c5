package com.altavel;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The host's WebView finishes each page load it is given, as a device's would (Robolectric's reports none). */
@Implements(WebView.class)
public class LoadingWebView extends ShadowWebView {
	@Implementation
	@Override
	protected void loadUrl(String url) {
		performSuccessfulPageLoadClientCallbacks();
		super.loadUrl(url);
	}
}
