/*
 * Shared names for the application, map keys and numeric codes used by the postcomm code.
 */
package com.velronia.commons.postcomm;

public interface PostCommConstants {

	public static final String APP_NAME = "SynaPostComm";
	public static final String ONE_ITEM_KEY = "oneItem";
	public static final String BUILD_KEY = "XeamsBuild";
	
	public static final String MODE_TYPE_KEY = "ModeType";
	public static final String EMPTY_VALUE_D = "";
	public static final String SUB_TYPE_KEY = "SubType";
	public static final String EMPTY_VALUE_A = "";
	public static final String PAYLOAD_KEY = "Payload";
	public static final String EMPTY_VALUE_B = "";
	public static final String STATUS_KEY = "Status";
	public static final String EMPTY_VALUE_E = "";
	public static final String PAYLOAD_LIST_KEY = "PayloadList";
	public static final String EMPTY_VALUE_F = "";
	public static final String EMPTY_VALUE_C = "";

	/**
	 * Success is the only positive code, and every failure result below is negative.
	 */
	public static final int STATUS_SUCCESS = 1;
	
	/**
	 * Failure results run from -1 down to -4.
	 */
	public static final int RESULT_UNKNOWN = -1;
	public static final int RESULT_FAILED = -2;
	public static final int RESULT_INVALID = -3;
	public static final int RESULT_FATAL = -4;

}
