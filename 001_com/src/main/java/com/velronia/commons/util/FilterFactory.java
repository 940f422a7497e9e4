package com.velronia.commons.util;

/**
 * Makes the file name filters that the file manager and the upload clients list a folder with.
 */
public class FilterFactory {

	/**
	 * Returns a filter accepting the file names that match the given wildcard pattern, such as *.txt
	 */
	public PrefixFilter createFilter(String pattern) {
		PrefixFilter filter = new PrefixFilter();
		filter.addPattern(pattern);
		return filter;
	}
}
