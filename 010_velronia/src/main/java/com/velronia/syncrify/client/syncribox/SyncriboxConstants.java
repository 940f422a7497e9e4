package com.velronia.syncrify.client.syncribox;

/**
 * Provides all constants
 * 
 *
 */
public interface SyncriboxConstants {
	
	public static final int CODE_SUCCESS = 1;
	public static final int CODE_WARNING = 2;

	public static final int CODE_UNKNOWN = -1;
	public static final int CODE_NETWORK_ERROR = -2;
	public static final int CODE_SERVER_ERROR = -3;
	public static final int CODE_AUTH_FAILED = -4;
	public static final int CODE_CANCELLED = -5;

	
	/**
	 * Code that indicates a partial problem.
	 */
	public static final int CODE_PARTIAL = 3;
	
	/**
	 * Logical name of the public link package file
	 */
	public static final String PUBLIC_LINK_PACKAGE_NAME = "PublicLink.package";
	
	public static final String ERROR_LABEL = "ERROR";
	
	public static final String EMPTY = "";

}
