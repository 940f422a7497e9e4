/*
 * Keeps named long counters in a shared static map, each created at zero on first lookup;
 * getNextVal increments before returning, getCurVal only reads.
 */
package com.velronia.commons.util.logging;

import java.util.Hashtable;

public class Sequence {
	private static Hashtable<String, SequenceCounter> sequences = new Hashtable<String, SequenceCounter>();
	
	public static long getNextVal(String sequenceName) {
		SequenceCounter curVal = sequences.get(sequenceName);
		if (curVal == null) {
			curVal = new SequenceCounter();
			sequences.put(sequenceName, curVal);
		}
		// The first call for a new name therefore returns 1.
		curVal.value++;
		return curVal.value;
	}
	
	public static long getCurVal(String sequenceName) {
		SequenceCounter curVal = sequences.get(sequenceName);
		if (curVal == null) {
			curVal = new SequenceCounter();
			sequences.put(sequenceName, curVal);
		}
		return curVal.value;
	}
	
}
