package com.velronia.commons.util;

/**
 * Convert a String to a calculated value.
 */
public interface StringConverter {
	public String convert( String inputString) ;
}
