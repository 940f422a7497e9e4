/*
 * Holds implicitly static string keys under which UI state objects are stored.
 */
package com.velronia.syncrify.settings;

public interface UiStateKeys {
	String defaultUserGroupHolder		= "DefaultUserGroupHolder";
	String tipsNTrickObj				= "TipsNTrickObj";
	String newsHasBeenDisplayed			= "NewsHassBeenDisplayed";
}
