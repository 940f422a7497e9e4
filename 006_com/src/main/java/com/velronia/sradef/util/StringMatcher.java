package com.velronia.sradef.util;

/**
 * A simple interface to implement a rule whether or not a string matches a condition
 * 
 */
public interface StringMatcher {

	public boolean matches( String s ) ;
}
