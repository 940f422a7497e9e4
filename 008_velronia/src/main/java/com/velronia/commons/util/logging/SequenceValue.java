package com.velronia.commons.util.logging;

/**
 * A counter of one named sequence kept by Sequence.
 */
public class SequenceValue {
	private long value = 0;

	public synchronized long getValue() {
		return value;
	}

	/** Increments the counter and returns the new value. */
	public synchronized long incValue() {
		return ++value;
	}
}
