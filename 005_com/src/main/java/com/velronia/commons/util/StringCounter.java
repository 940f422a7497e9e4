package com.velronia.commons.util;

import java.util.Hashtable;

/**
 * Counts the strings. Strings with same value are "hashed" into same bucket
 */
public class StringCounter {
	private Hashtable<String, Integer> counts = new Hashtable<String, Integer>(4999);
	
	private static StringCounter instance = null;
	
	/**
	 * Counts the occurrence of a given string, and returns the count. 
	 * @return Count of this string, after it is incremented
	 */
	public static int count(String s) {
		if (instance == null) {
			instance = new StringCounter();
		}
		return instance.increment(s);
	}
	
	private int increment(String s) {
		Integer i = counts.get(s);
		if (i == null) {
			i = new Integer(1);
		}else {
			i = new Integer(i.intValue() + 1);
		}
		counts.put(s, i);
		return i.intValue();
	}
	
	private StringCounter() {
		// No action
	}
	
}
