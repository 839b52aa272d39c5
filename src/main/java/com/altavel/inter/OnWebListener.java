package com.altavel.inter;

/** Word links followed inside a page, history back, and the return to the loaded entry. */
public interface OnWebListener {
	void OnWordListener(String dictId, String key, boolean isNet);

	void OnGoBackListener(String key);

	void OnRestoreTitle();
}
