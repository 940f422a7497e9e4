/*
 * Gives a null-safe string hash, returning 0 for null input.
 */
package com.velronia.xeams.db;

public class DBFunction {

	public DBFunction() {
		
	}
	
	
	public static int getHashCode( String value ) {
		if( value == null) {
			return 0;
		} else {
			return value.hashCode();
		}
	}
}
