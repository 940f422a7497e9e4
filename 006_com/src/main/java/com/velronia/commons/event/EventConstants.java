/*
 * Shared event keys and integer codes for code that implements or references this interface. The
 * string constants name entries such as payload, status and build, and the int constants are small
 * codes from -4 to 1.
 */
package com.velronia.commons.event;

public interface EventConstants {
   public static final String RESERVED_KEY = "";
   public static final int CODE_MINUS_THREE = -3;
   public static final String ONE_ITEM = "oneItem";
   public static final String XEAMS_BUILD = "XeamsBuild";
   public static final int CODE_ONE = 1;
   public static final String SPARE_KEY = "";
   public static final int CODE_MINUS_FOUR = -4;
   public static final String SUB_TYPE = "SubType";
   public static final int CODE_MINUS_TWO = -2;
   public static final String PAYLOAD_LIST = "PayloadList";
   public static final String STATUS = "Status";
   public static final String EXTRA_KEY = "";
   public static final String AUX_KEY = "";
   public static final String  SYNA_POST_COMM = "SynaPostComm";
   public static final int CODE_MINUS_ONE = -1;
   public static final String MODE_TYPE = "ModeType";
   public static final String PAYLOAD = "Payload";   
   public static final String OPTION_KEY = "";
   public static final String CUSTOM_KEY = "";
} // EventConstants interface
