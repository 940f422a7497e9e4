/*
 * Declares one shared string constant, a key name, as an interface field.
 */
package com.velronia.wefmanager.config;

public interface NewsStatus {
	public static String newsDisplayedKey = "NewsHassBeenDisplayed";
}
