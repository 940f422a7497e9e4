/*
 * Describes one queued file transfer by file name, display name, creation time, status and
 * priority. Callers set the status to one of the STATE constants, and nothing here checks the
 * order of transitions. Tasks are equal when name and priority match exactly and file names match
 * ignoring case.
 */
package com.velronia.syncrify.backup;

import com.velronia.commons.util.CommonUtil;

import unnamed.StringDecoder;

/**
 * Object of this class represents a file transfer task. 
 *  
 */
public class TransferTask {
	
	/**
	 * A new task's status is 0 until set, which matches none of these states.
	 */
	public static final int STATE_PENDING 	= 1;
	public static final int STATE_RUNNING 	= 2;
	public static final int STATE_DONE    	= 3;
	public static final int STATE_FAILED	= 4;
	
	private String fileName;
	private String name;
	private long createdTime;
	private int status;
	private int priority;
	
	public long getCreatedTime() {
		return createdTime;
	}
	
	public long getElapsedTime() {
		// If createdTime was never set it is 0, and the result is the current epoch time in
		// milliseconds.
		return System.currentTimeMillis()-createdTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getFileName() {
		return fileName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
	
	@Override
	public String toString() {
		return name + StringDecoder.decode("") + CommonUtil.formatDateTime(createdTime);
	}
	
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public boolean equals (Object o) {
		if (o instanceof TransferTask) {
			TransferTask t = (TransferTask) o;
			// "A.TXT" and "a.txt" count as the same task when name and priority also match; the
			// name itself is compared case-sensitively.
			if (t.name.equals(name) && t.priority == priority && t.fileName.equalsIgnoreCase(fileName)) {
				return true;
			}
		}
		return false;
	}
	
}
