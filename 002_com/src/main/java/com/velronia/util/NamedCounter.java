package com.velronia.util;

/**
 * A counter value that remembers the name of the thread that created it.
 */
public class NamedCounter {

	protected String threadName = Thread.currentThread().getName();
	protected int value;
	
	/**
	 * @return Returns the threadName.
	 */
	public String getThreadName() {
		return threadName;
	}
	/**
	 * @return Returns the value.
	 */
	public int getValue() {
		return value;
	}
	/**
	 * @param value The value to set.
	 */
	public void setValue(int value) {
		this.value = value;
	}
}
