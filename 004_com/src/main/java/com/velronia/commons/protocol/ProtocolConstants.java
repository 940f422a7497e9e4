package com.velronia.commons.protocol;

/**
 * Keys and status codes shared by the communication classes.
 * 
 */
public interface ProtocolConstants {

	/** Key for the Xeams build. */
	public static final String BUILD_KEY = "XeamsBuild";

	/** General key for COMM payload. */
	public static final String ONE_ITEM_KEY = "oneItem";

	/** General key for COMM payload list. */
	public static final String PAYLOAD_LIST_KEY = "PayloadList";
	
	/** General Status Key. */
	public static final String STATUS_KEY = "Status";

	/** General ModeType Key. */
	public static final String MODE_TYPE_KEY = "ModeType";

	/** General SubType Key. */
	public static final String SUB_TYPE_KEY = "SubType";
	
	/** General Payload Key. */
	public static final String PAYLOAD_KEY = "Payload";

	/** General SynaPostComm Key. */
	public static final String SYNA_POST_COMM_KEY = "SynaPostComm";
	
	/** Status code for an unset status. */
	public static final int UNSET_CODE = -1;

	/** Status code for a closed server. */
	public static final int CLOSED_CODE = -4;

	/** Status code for a failed request. */
	public static final int FAILED_CODE = -2;

	/** Status code for a cancelled request. */
	public static final int CANCELLED_CODE = -3;

	/** General Flag. */
	public static final int FLAG_ONE = 1;

	public static final String EMPTY_A = "";

	public static final String EMPTY_J = "";

	public static final String EMPTY_K = "";

	public static final String EMPTY_C = "";

	public static final String EMPTY_E = "";

	public static final String EMPTY_L = "";
}
