/*
 * Carries the outcome of a message sync: the message files gathered, whether the run completed,
 * whether it succeeded, and a time in milliseconds.
 */
package com.velronia.xeams.cluster;

import com.velronia.xeams.bean.MessageFileHolder;

import java.util.ArrayList;
import java.util.List;

public class SyncResult {

	public List<MessageFileHolder> getMessageFiles() {
		return messageFiles;
	}

	public void setMessageFiles(List<MessageFileHolder> messageFiles) {
		this.messageFiles = messageFiles;
	}

	/**
	 * Starts as an empty list, so callers can read or add to it before any setter runs; the setter
	 * replaces the list itself.
	 */
	private List<MessageFileHolder> messageFiles = new ArrayList<MessageFileHolder>();
	private boolean completed;
	private boolean succeeded;

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public boolean isSucceeded() {
		return succeeded;
	}

	public void setSucceeded(boolean succeeded) {
		this.succeeded = succeeded;
	}

	public long getTimeMillis() {
		return timeMillis;
	}

	public void setTimeMillis(long timeMillis) {
		this.timeMillis = timeMillis;
	}

	private long timeMillis;

	public boolean isCompleted() {
		return completed;
	}

}
