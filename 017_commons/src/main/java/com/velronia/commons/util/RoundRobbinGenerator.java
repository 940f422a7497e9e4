package com.velronia.commons.util;

import java.util.Hashtable;

/**
 * One process-wide instance, so each key's rotation is shared by every caller.
 */
public class RoundRobbinGenerator {
	
	private Hashtable<String, Integer> indexHistory = new Hashtable<String, Integer>(11) ;
	private static RoundRobbinGenerator singleton = null ; 
	
	private RoundRobbinGenerator(){
	}
	
	public static RoundRobbinGenerator getInstance(){
		if ( singleton == null ){
			singleton = new RoundRobbinGenerator() ;
		}
		return singleton ;
	}
	
	/**
	 * Given an IP address or any other string with "," as the separator, return the next entry using round 
	 * robbin mechanism. 
	 * 
	 * To use, call this repeatedly with the same key, e.g. "xyz":
	 * <pre>
	 * 		RoundRobbinGenerator.getInstance().roundRobinSelect("xyz", "first@mail.example, second@mail.example"); 
	 * </pre>
	 * @param key Any value that identifies this string.
	 * @param input Contains entries separated by ","
	 * @return Return the next entry using round robbin mechanism
	 */
	public String roundRobinSelect ( String key, String input ){
		return roundRobinSelect ( key, input, "," ); 
	}

	public String roundRobinSelect ( String key, String input, String separator ){
		// Null input or separator gives an empty string rather than null.
		if ( input == null || separator == null )
			return "" ;
		
		// The separator is a regular expression, and entries are not trimmed, e.g. "a, b" yields "
		// b".
		String[] allValues = input.split(separator) ;
		if ( allValues == null || allValues.length == 0 )
			return "" ;
		// A single entry is returned without reading or updating the stored index.
		if ( allValues.length == 1 )
			return allValues[0];
		
		// The map holds the index last returned, not the next one.
		Integer lastIndex = indexHistory.get(key);
		int curIndex = 0;

		if (lastIndex != null) {
			curIndex = lastIndex.intValue() + 1;
		}
		// Also wraps when the list has shrunk since the last call for this key, e.g. last index 4
		// with now 3 entries restarts at 0.
		if (curIndex >= allValues.length) {
			curIndex = 0;
		}
		String candidate = allValues[curIndex];

		indexHistory.put(key, new Integer(curIndex));
		return candidate;
	}

	public static void main(String[] args ){
		String values = "192.168.1.120, 192.168.1.77" ;
		// Test 1
		for ( int i = 0; i< 6; i++ ){
			System.out.println(" i = " + i + " - " + RoundRobbinGenerator.getInstance().roundRobinSelect( "TEST", values).trim() );
		}
		
		// Test 2
		values = "a,b, c, aa, bb, cc,aaa,bbb,ccc" ;
		for ( int i = 0; i < 20; i ++){
			System.out.println(" i = " + i + " - " + RoundRobbinGenerator.getInstance().roundRobinSelect( "TEST1", values).trim() );
		}
		
		// Test 3
		values = "a" ;
		for ( int i = 0; i < 5; i ++){
			System.out.println(" i = " + i + " - " + RoundRobbinGenerator.getInstance().roundRobinSelect( "TEST2", values).trim() );
		}

	}
}
