package com.velronia.commons.util;

import java.util.Hashtable;

/**
 * Keeps a count of how many times a certain symbol has been observed. <br>
 *  <br>
 * Usage: <br>
 * <ul>
 * <li> To get the count of how many times the language 'en' has been observed 
 * <code>
 * 		OccurrenceCounter.countOccurrence("en");
 * </code> 
 * </ul>
 */
public class OccurrenceCounter {

	private static OccurrenceCounter instance = null;
	private Hashtable<String, Integer> counts; 

	/**
	 * Private constructor to handle counting of observations
	 */
	private OccurrenceCounter() {
		counts = new Hashtable<String, Integer>( 4999 );
	}


	/**
	 * Observes the given symbol and returns the count of how many times it has been
	 * observed
	 * @param symbol	The symbol to observe. It could be text or numeric
	 * @return The count of how many times the symbol has been observed
	 */
	private int increment( String symbol ) {

		Integer val = counts.get( symbol );
		Integer ival;

		if( val == null ) {
			val = 1;
			ival = val;
		} else {
			ival = val.intValue() + 1;
		}
		
		counts.put( symbol, ival );

		return ival;

	}
	
	/**
	 * Observe the given symbol and returns the count of how many times it has been
	 * observed
	 * @param language	The symbol to observe. It could be text or numeric
	 * @return The count of how many times the symbol has been observed
	 */
	public static int countOccurrence( String language ) {
		if( instance == null ) {
			instance = new OccurrenceCounter();
		}
		return instance.increment(language);
	}



}
