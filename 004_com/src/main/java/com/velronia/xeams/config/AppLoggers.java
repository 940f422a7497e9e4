/*
 * Logger name constants; interface fields are implicitly public, static and final.
 */
package com.velronia.xeams.config;

public interface AppLoggers {

	public static final String USER_BUDDY_ENEMY_FILTER = "UserBEFilter";
	static final String STAGING_SERVER_SAVE = "StagingServerSave";
}
