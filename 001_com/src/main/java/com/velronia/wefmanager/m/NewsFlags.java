/*
 * Holds one key; readers and writers must match "NewsHassBeenDisplayed" exactly.
 */
package com.velronia.wefmanager.m;

public interface NewsFlags {
	
	public static final String newsDisplayedKey = "NewsHassBeenDisplayed";
}
