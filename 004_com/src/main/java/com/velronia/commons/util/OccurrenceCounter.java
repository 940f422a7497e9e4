/*
 * Counts how often each string key has been passed to the static occurrenceOf and returns the new
 * count, so the first call for a key returns 1 and the next 2.
 */
package com.velronia.commons.util;

import java.util.Hashtable;

public class OccurrenceCounter {
	private Hashtable <String,Integer> counts=new Hashtable<String,Integer>(4999);
	private static OccurrenceCounter instance=null;

	private OccurrenceCounter() {
	}
	
	
	private int incrementCount(String key){
		Integer i=counts.get(key);
		if (i==null){
			i=new Integer(1);
		}else{
			i=new Integer(i.intValue()+1);
		}
		counts.put(key, i);
		return i.intValue();
	}
	
	public static int occurrenceOf(String key){
		// The shared instance is created on the first call.
		if (instance==null){
			instance=new OccurrenceCounter();
		}
		return instance.incrementCount(key);
	}
	
}
