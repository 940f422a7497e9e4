package com.velronia.commons.listener;

/** Told of each change of a task's status, with a message and the progress bar's value. */
public interface StatusListener {
	void statusChanged(int status, String msg, int barInfo);
}
