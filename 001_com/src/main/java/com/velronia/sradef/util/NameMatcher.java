package com.velronia.sradef.util;

/**
 * <p>A custom name matchers each class implementing this interface determines how a name is matched 
 * against different values in a list</p>
 *
 */
public interface NameMatcher {

	/**
	 * Method that checks whether a text is found in this system
	 * 
	 * @param text	Text to look for
	 * 
	 * @return	True if found, false otherwise
	 */
	boolean matches(String text);
}
