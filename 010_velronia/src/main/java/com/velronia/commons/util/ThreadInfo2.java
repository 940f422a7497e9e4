/*
 * Records the name of the thread that created it, plus a settable index.
 */
package com.velronia.commons.util;

public class ThreadInfo2 {


	protected String threadName = Thread.currentThread().getName();

	public String getThreadName() {
		return threadName;
	}

	protected int index;

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

}
