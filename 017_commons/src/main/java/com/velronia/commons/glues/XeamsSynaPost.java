/*
 * Constants shared by both sides of a message exchange: NODE_ names for elements of the message,
 * ST_ integer status codes, and short SBT_ codes that select a request's sub-type.
 */
package com.velronia.commons.glues;

/**
 * This interface defines constants used in the "payload" when SynaPost 
 * and PostManager communicate with each other. 
 * 
 */
public interface XeamsSynaPost {


	public static final String NODE_XEAMS_BUILD = "XeamsBuild";
	public static final String NODE_STATUS		= "Status";
	
	public static final String NODE_SUB_TYPE		= "SubType";	
	public static final String NODE_PAYLOAD			= "Payload";
	public static final String NODE_PAYLOAD_LIST	= "PayloadList";
	public static final String NODE_LIST_ITEM		= "oneItem";
	public static final String NODE_ROOT			= "SynaPostComm";
	
	public static final String NODE_MODE_TYPE		= "ModeType";
	
	// Status values
	public static final int ST_NOT_AUTHORIZED		= -1;
	
	/**
	 * Among the status codes only success is positive; the failure codes -1 to -4 are distinct so
	 * a receiver can tell each cause apart.
	 */
	public static final int ST_OKAY					= 1;
	public static final int ST_ERROR				= -2;
	public static final int ST_INCOMPLETE_REQUEST	= -3;
	public static final int ST_AUTH_FAILED			= -4;
	
	public static final String SBT_FETCH_USERS		= "fu";
	public static final String SBT_USER_COUNT		= "uc";
	public static final String SBT_VALIDATE_USER	= "vu";
	public static final String SBT_LIC_EXP_DATE		= "led";
	public static final String SBT_LIC_TYPE			= "lt";
	public static final String SBT_POP3_IMAP_PORTS	= "pip";
}
