package com.velronia.commons.util;

/**
 * The implementing class has a name to render
 */
public interface Named {
	
	/**
	 * ObjectCache.findByName calls equals on this value, so stored items must not return null.
	 */
	public String getName ();

}
