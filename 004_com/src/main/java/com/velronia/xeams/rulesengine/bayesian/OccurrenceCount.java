package com.velronia.xeams.rulesengine.bayesian;

import java.io.Serializable;

/**
 * Occurence Count class
 */
class OccurrenceCount implements Serializable {
	int value = 0;

	/**
	 * Increments the value by one
	 */
	public void increment() {
		value++;
	}

	/**
	 * Returns the value
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Decrements the value by one
	 */

	public void decrement() {
		value--;
	}

	/**
	 * Increments the value
	 * 
	 * @param x
	 *            the amount to add
	 */
	public void incBy(int x) {
		value += x;
	}
}
