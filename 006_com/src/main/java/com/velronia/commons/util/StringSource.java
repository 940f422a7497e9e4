package com.velronia.commons.util;

/**
 * Source of a text and its alternative text
 */
public interface StringSource {

	/**
	 * Text of a string
	 *
	 */
	public String getText();
	
	/**
	 * Alternative text of the string
	 * 
	 */
	public String getAltText();
}
