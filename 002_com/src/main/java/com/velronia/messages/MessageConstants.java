/*
 * Shared constants for messages: blank defaults for text fields, integer status codes, and key
 * names.
 */
package com.velronia.messages;

public interface MessageConstants {
	public static final String EMPTY_HEADER="";
	public static final String EMPTY_FOOTER="";
	public static final String EMPTY_NAME="";
	public static final String EMPTY_VALUE="";
	public static final String EMPTY_TYPE="";
	public static final String EMPTY_LABEL="";

	/**
	 * CODE_SUCCESS is the only positive code; failure is -1, error -2, unknown -3 and fatal -4, so
	 * a sign check separates success from everything else.
	 */
	public static final int CODE_SUCCESS=1;
	public static final int CODE_ERROR = -2;
	public static final int CODE_FAILURE = -1;
	public static final int CODE_FATAL = -4;
	
	public static final int CODE_UNKNOWN=-3;
	
	public static final String PAYLOAD_LIST="PayloadList";
	public static final String ONE_ITEM="oneItem";
	public static final String XEAMS_BUILD="XeamsBuild";
	public static final String SUB_TYPE="SubType";
	public static final String PAYLOAD="Payload";
	public static final String STATUS = "Status";
	public static final String SYNA_POST_COMM = "SynaPostComm";
	public static final String MODE_TYPE = "ModeType";
}
