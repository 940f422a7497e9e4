/*
 * Pairs an int value with the name of the thread that built the holder; any caller can later
 * change the value.
 */
package com.velronia.commons.util;

public class ThreadValueHolder {

	protected String threadName;

	protected int value;

	public ThreadValueHolder() {
		this.threadName = Thread.currentThread().getName();
	}

	public String getThreadName() {
		return threadName;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int v) {
		value = v;
	}

}
