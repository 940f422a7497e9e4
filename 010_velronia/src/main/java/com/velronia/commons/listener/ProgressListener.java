package com.velronia.commons.listener;

/** Told which item a long task is working on and how much of it is done. */
public interface ProgressListener {
	void updateCurrentlyProcessing(int status, String name);

	void updatePercentDone(int status, int percent);
}
