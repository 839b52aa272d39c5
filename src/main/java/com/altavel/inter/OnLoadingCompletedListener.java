package com.altavel.inter;

/** Start and end of a page load in HTML5WebView. */
public interface OnLoadingCompletedListener {
	void OnStart();

	void OnEnd();
}
