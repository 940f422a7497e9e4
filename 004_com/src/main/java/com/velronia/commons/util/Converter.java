package com.velronia.commons.util;

/**
 *
 * Interface to encapsulate a generic conversion logic within a class, using a single method
 * 
 */
public interface Converter {
	String convert(String in);
}
