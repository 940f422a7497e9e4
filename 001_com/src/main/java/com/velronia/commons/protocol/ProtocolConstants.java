package com.velronia.commons.protocol;

public interface ProtocolConstants {
	/**
	 * Tag name for the mode type.
	 */
	public static final String MODE_TYPE = "ModeType";
	
	/**
	 * Tag name for the sub type.
	 */
	public static final String SUB_TYPE = "SubType"; 
	
	/**
	 * Tag name for the SynaPost communication.
	 */
	public static final String SYNA_POST_COMM = "SynaPostComm" ;
	
	/**
	 * Tag name for a single item.
	 */
	public static final String ONE_ITEM = "oneItem";
	
	/**
	 * Tag name for the payload list
	 */
	public static final String PAYLOAD_LIST = "PayloadList";
	
	/**
	 * Tag name for the payload.
	 */
	public static final String PAYLOAD = "Payload";
		
	/**
	 * Tag name for the status.
	 */
	public static final String STATUS = "Status";
	
	/**
	 * Tag name for the build information.
	 */
	public static final String XEAMS_BUILD = "XeamsBuild";
	
	// Integer values
	public static final int MINUS_ONE = -1;
	public static final int MINUS_TWO = -2;
	public static final int MINUS_THREE = -3;
	public static final int MINUS_FOUR = -4;
	public static final int ONE = 1;
	
	// Empty string values
	public static final String EMPTY = "";
	public static final String BLANK = "";
	public static final String NONE = "";
	public static final String NO_VALUE = "";
	public static final String EMPTY_VALUE = "";
	public static final String BLANK_VALUE = "";
}
