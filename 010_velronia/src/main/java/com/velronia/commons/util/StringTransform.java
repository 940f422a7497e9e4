package com.velronia.commons.util;

/**
 * A simple string transform interface.
 *
 */
public interface StringTransform {

	/**
	 * Transforms the given string and returns the result.
	 *
	 * @param value a String to transform
	 * @return a transformed value
	 */
	public String transform( String value );
}
