package com.altavel.inter;

/** End of an auto-play sound; OnInterrupt is asked first and false stops the run. */
public interface OnPlayCompletedListener {
	void OnCompleted();

	boolean OnInterrupt();
}
