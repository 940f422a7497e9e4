package com.velronia.commons.util;

/**
 * Implementations return the URL to use in place of the one passed in.
 */
public interface TagTransformer {
	
	/**
	 * User defined method that transforms the given URL.
	 * 
	 * @param url URL to transform
	 * @return The transformed URL
	 */
	public String transformUrl(String url);
}
