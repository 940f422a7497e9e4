/*
 * Keeps one lazily created table of counts per key; nextCount raises the count for a key and
 * returns the new value.
 */
package com.velronia.util;

import java.util.Hashtable;

/**
 * Counts how often each key has been seen.
 */
public class KeyCounter {

	private static KeyCounter instance = null;
	private Hashtable<String, Integer> counts = new Hashtable<String, Integer>(4999);

	/**
	 * A new key starts at 1, and each later call stores the old count plus one, so three calls
	 * with one key return 1, 2 and 3.
	 */
	private int increment(String key){ 
		Integer count = counts.get(key);
		if (count == null){
			count = new Integer(1); 
		}else{
			count = new Integer(count + 1);
		}
		counts.put(key, count);
		return count;
	}

	public static int nextCount(String key){
		if (instance == null)
			instance = new KeyCounter();
		return instance.increment(key);
	}

	private KeyCounter() {
	}
}
