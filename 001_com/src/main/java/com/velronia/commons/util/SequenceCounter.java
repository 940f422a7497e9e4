/*
 * Hands out per-name counters through one lazily created shared instance. The first nextCount for
 * a name returns 1, and each later call for that name returns one more, e.g. "a", "a", "b" give 1,
 * 2, 1.
 */
package com.velronia.commons.util;

import java.util.Hashtable;

/**
 * Provides sequential numbering capability.
 */
public class SequenceCounter {

	private Hashtable<String, Integer> counts = new Hashtable<String, Integer>(4999);

	private static SequenceCounter instance = null;
	
	private SequenceCounter () {
		// hide constructor
	}
	
	private int increment(String name) {

		Integer number = counts.get(name);
		Integer newNumber = null;

		if (number == null) {
			newNumber = new Integer(1);
		} else {
			// increment By one
			newNumber = new Integer(number.intValue() + 1);
		}

		// reassign
		counts.put(name, newNumber);
		
		return newNumber;
	}
	
	public static int nextCount(String name) {
		if (instance == null) {
			instance = new SequenceCounter();
		}
		return instance.increment(name);
	}
	
}
