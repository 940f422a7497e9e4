/*
 * Holds one task's name, path, numeric state (ready, running, done or failed), bit flags and start
 * time, all set through plain setters. Equality and the display string are built from these
 * fields, and elapsed time is measured live against the clock.
 */
package com.velronia.syncrify.backup;

import com.velronia.commons.util.FileUtil;

import unnamed.G;

public class TaskStatus {
	
	public static final int STATE_READY = 1;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_DONE = 3;
	public static final int STATE_FAILED = 4;
	
	/**
	 * Counts from startTime to now, so the value keeps growing after the task finishes.
	 */
	public long getElapsedTime() {
		return System.currentTimeMillis() - startTime;
	}

	private String name;
	private String path;
	private int flags;
	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	private int status;
	private long startTime;
	
	public String getName() {
		return name;
	}
	public String getPath() {
		return path;
	}
	public int getStatus() {
		return status;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	@Override
	public String toString() {
		return name + G.L("") + FileUtil.formatTime(startTime);
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getStartTime() {
		return startTime;
	}
	
	/**
	 * Matches on exact name, same state and case-insensitive path, ignoring flags and start time;
	 * name and path must be non-null.
	 */
	@Override
	public boolean equals(Object obj2) {
		
		if( obj2  instanceof TaskStatus){
			TaskStatus tmp = (TaskStatus) obj2;
			if( tmp.name.equals(name) && tmp.status == status && tmp.path.equalsIgnoreCase(path)){
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
		

	}
	
	
}
