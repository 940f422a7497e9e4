/*
 * Holds shared integer codes and string values for the syncribox package as compile-time
 * constants.
 */
package com.velronia.syncrify.client.syncribox;

/**
 * Interface fields are implicitly public, static and final, so implementing classes can use these
 * names unqualified.
 */
public interface SyncriBoxConstants {
	
	final static int ERROR_CODE_MINUS_3 = -3;
	final static int CODE_MINUS_1 = -1;
	final static String ERROR_LEVEL = "ERROR";
	final static String PUBLIC_LINK_PACKAGE = "PublicLink.package";
	final static int CODE_2 = 2;
	final static int CODE_3 = 3;
	final static int CODE_MINUS_4 = -4;
	final static String EMPTY_VALUE = "";
	final static int CODE_1 = 1;
	final static int CODE_MINUS_2 = -2;
	final static int CODE_MINUS_5 = -5;
}
