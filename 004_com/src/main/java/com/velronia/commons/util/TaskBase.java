package com.velronia.commons.util;

/**
 * Records the name of the creating thread and a count.
 * 
 */

public class TaskBase {

	protected String threadName;
	protected int count;

	public TaskBase() {
		threadName = Thread.currentThread( ).getName( );
	}//constructor

	public int getCount() {
		return count;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setCount(int count) {
		this.count = count;
	}

}//class TaskBase
