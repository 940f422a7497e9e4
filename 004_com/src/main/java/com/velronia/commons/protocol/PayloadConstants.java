/*
 * Shared string keys and integer result codes, available to any class that implements or
 * references this interface.
 */
package com.velronia.commons.protocol;

public interface PayloadConstants {

  public static final String PAYLOAD_LIST_KEY = "PayloadList";
  public static final String PAYLOAD_KEY = "Payload";

  public static final String STATUS_KEY = "Status";
  public static final String SUB_TYPE_KEY = "SubType";
  public static final String MODE_TYPE_KEY = "ModeType";
  public static final String ONE_ITEM_KEY = "oneItem";

  public static final String SYNA_POST_COMM_KEY = "SynaPostComm";
  public static final String BUILD_KEY = "XeamsBuild";
  
  /**
   * Success is the only positive code. Every error code below is negative, running from -1 to -4.
   */
  public static final int RESULT_SUCCESS = 1;

  public static final String EMPTY_VALUE = "";
  public static final String BLANK_VALUE = "";
  public static final String EMPTY_TEXT = "";
  public static final String BLANK_TEXT = "";
  public static final String EMPTY_STRING = "";
  public static final String BLANK_STRING = "";
  public static final int ERROR_CODE_ABORTED = -3;
  public static final int ERROR_CODE_NONE = -1;
  public static final int ERROR_CODE_INVALID = -2;
  public static final int ERROR_CODE_UNKNOWN = -4;

}
