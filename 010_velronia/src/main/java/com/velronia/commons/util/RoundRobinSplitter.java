package com.velronia.commons.util;

import static unnamed.StringDecoder.decode;

import java.util.Hashtable;

/**
 * Parses a {@link String} (list) and returns the tokens one by one.
 *
 */
public class RoundRobinSplitter {

	private static RoundRobinSplitter instance = null;

	/** A {@link Hashtable} to persist the index of the item that was last returned per id. Each time {@link #nextToken(String, String, String)} is called, the last
	 * index in this hash table is looked at and the next item in line is returned  */
	private Hashtable<String, Integer>	counters = new Hashtable<String, Integer>(11);
	
	/**
	 * Returns the next token of the given {@link String}, cycling through the tokens for each id
	 * 
	 * @return the next token of the given {@link String}; empty if there is none
	 */
	public String  nextToken( String id, String str, String delimiter ) {
		if ( str == null || delimiter == null ) {
			return "";
		}
		String[] x = str.split( delimiter );
		if ( x == null || x.length == 0 ){
			return "";
		}
		if ( x.length == 1 ){
			return x[0];
		}
		Integer  lastKey = counters.get( id );  
		int			 lastKeyInt = 0;
		if ( lastKey != null ) {
			lastKeyInt = lastKey.intValue() + 1 ;
		}
		if ( lastKeyInt >= x.length ) {
			lastKeyInt = 0;
		}
		String toReturn = x[ lastKeyInt ] ;
		counters.put( id, new Integer(lastKeyInt) );
		return toReturn;
	}
	
	/**
	 * Returns the singleton instance of this class
	 * 
	 * @return The singleton instance of this class
	 */
	public static RoundRobinSplitter  getInstance () {
		if ( instance == null ) {
			instance = new RoundRobinSplitter();
		}
		return instance;
	}
	
	
	/**
	 * Returns the next token from the delimited input
	 * 
	 * @param id	The id to use to store the counter information; the same id should be used the next time the same set of tokens is to be scanned
	 * @param tokens	The delimited tokens
	 * @return Returns the next token from the delimited input
	 */
	public String nextItem(String id, String tokens) {
		return nextToken(id, tokens, decode(""));
	}
	

	private RoundRobinSplitter () {
		
	}
	


	/**
	 * The main method for testing
	 *
	 * @param argv
	 */
	public static void main(String[] argv) {
		String x = decode("");
		{
			for ( int n =0; n < 6; n++ ) { 
				System.out.println(decode("") + n + decode("") + RoundRobinSplitter.getInstance().nextItem( decode("") , x).trim() );
			}
		}
		x = decode("");
		{
			for ( int n =0; n < 20; n++ ) { 
				System.out.println(decode("") + n + decode("") + RoundRobinSplitter.getInstance().nextItem( decode("") , x).trim() );
			}
		}
		x = decode("");
		{
			for ( int n =0; n < 5; n++ ) { 
				System.out.println(decode("") + n + decode("") + RoundRobinSplitter.getInstance().nextItem( decode("") , x).trim() );
			}
		}
		
	}
	
	
}
