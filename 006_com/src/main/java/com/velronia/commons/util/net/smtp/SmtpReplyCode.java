package com.velronia.commons.util.net.smtp;

/**
 * This class contains SMTP reply codes. As a general rule,
 * names that do not contain the suffix 'ALT' contain return codes that are not
 * repeated and names that contain the suffix 'ALT' contain return codes that
 * are duplicate.
 */
public final class SmtpReplyCode {

   // 2xx codes
   
   /**
    * Code 211: system status.
    */
	public static final int SYSTEM_STATUS = 211;
   
   /**
    * Code 211
    */
   public static final int SYSTEM_STATUS_ALT = 211;
   
   /**
    * Code 214: help message.
    */
   public static final int HELP_MESSAGE = 214;
   
   /**
    * Code 214
    */
   public static final int HELP_MESSAGE_ALT = 214;

   /**
    * Code 220: service ready.
    */
	public static final int SERVICE_READY = 220;

	/**
	 * Code 220
	 */
   public static final int SERVICE_READY_ALT = 220;

	/**
    * Code 221
    */
	public static final int CLOSING_CHANNEL = 221;

   /**
    * Code 221
    */
   public static final int CLOSING_CHANNEL_ALT = 221;

	/**
	 * Code 250
	 */
   public static final int REQUESTED_ACTION_OK = 250;

   /**
    * Code 250
    */
	public static final int REQUESTED_ACTION_OK_ALT = 250;

	/**
	 * Code 251: user not local, will forward.
	 */
   public static final int USER_NOT_LOCAL_FORWARD = 251;

   /**
    * Code 251
    */
   public static final int USER_NOT_LOCAL_FORWARD_ALT = 251;
   
   // Code 3xx
   
   /**
    * Code 354: start mail input.
    */
	public static final int START_MAIL_INPUT = 354;

	/**
	 * Code 354
	 */
   public static final int START_MAIL_INPUT_ALT = 354;

	// Code 4xx
	
	/**
	 * Code 421: service not available.
	 */
	public static final int SERVICE_UNAVAILABLE = 421;

   /**
    * Code 421
    */
   public static final int SERVICE_UNAVAILABLE_ALT = 421;

	/**
	 * Code 450: mailbox temporarily unavailable.
	 */
   public static final int MAILBOX_UNAVAILABLE_TEMP = 450;
   
   /**
    * Code 450
    */
   public static final int MAILBOX_UNAVAILABLE_TEMP_ALT = 450;

   /**
	 * Code 451: requested action aborted, local error in processing.
	 */
   public static final int LOCAL_ERROR = 451;
   
   /**
    * Code 451
    */
   public static final int LOCAL_ERROR_ALT = 451;

   /**
    * Code 452: requested action not taken, insufficient system storage.
    */
   public static final int INSUFFICIENT_STORAGE = 452;

   /**
    * Code 452
    */
   public static final int INSUFFICIENT_STORAGE_ALT = 452;

   // 5xx codes
   
   /**
	 * Code 500: syntax error, command not recognized.
	*/
	public static final int SYNTAX_ERROR = 500;

	/**
    * Code 500
	 */
	public static final int SYNTAX_ERROR_ALT = 500;

	/**
	 * Code 501: syntax error in parameters or arguments.
	 */
   public static final int SYNTAX_ERROR_PARAMS = 501;

   /**
    * Code 501
    */
   public static final int SYNTAX_ERROR_PARAMS_ALT = 501;

   /**
	 * Code 502: command not implemented.
	*/
   public static final int COMMAND_NOT_IMPLEMENTED = 502;

   /**
    * Code 502
    */
   public static final int COMMAND_NOT_IMPLEMENTED_ALT = 502;

	/**
	 * Code 503: bad sequence of commands.
	*/
   public static final int BAD_SEQUENCE = 503;
   
   /**
    * Code 503
    */
   public static final int BAD_SEQUENCE_ALT = 503;

   /**
	 * Code 504: command parameter not implemented.
	 */
   public static final int PARAM_NOT_IMPLEMENTED = 504;

   /**
    * Code 504
    */
   public static final int PARAM_NOT_IMPLEMENTED_ALT = 504;

   /**
	 * Code 550: mailbox unavailable.
	 */
	public static final int MAILBOX_UNAVAILABLE = 550;

   /**
    * Code 550
    */
   public static final int MAILBOX_UNAVAILABLE_ALT = 550;

   /**
	 * Code 551: user not local.
	 */
	public static final int USER_NOT_LOCAL = 551;

   /**
    * Code 551
    */
   public static final int USER_NOT_LOCAL_ALT = 551;
   
   /**
	 * Code 552: exceeded storage allocation.
	 */
   public static final int  EXCEEDED_STORAGE = 552;

   /**
    * Code 552
    */
   public static final int  EXCEEDED_STORAGE_ALT = 552;

   /**
    * Code 553: mailbox name not allowed.
    */
   public static final int MAILBOX_NAME_NOT_ALLOWED = 553;

   /**
    * Code 553
    */
   public static final int MAILBOX_NAME_NOT_ALLOWED_ALT = 553;
   
   /**
	 * Code 554: transaction failed.
	*/
   public static final int TRANSACTION_FAILED = 554;

   /**
    * Code 554
    */
   public static final int TRANSACTION_FAILED_ALT = 554;

   /**
    * Code 215
    */
   public static final int INFO_REPLY = 215;
   
   private SmtpReplyCode() {
      // Private constructor to prevent creation of objects
   }

	/**
	 * Returns true if the passed code is in the range 3xx which means that the server
	 * returned an intermediate positive reply. 
	 * 
	 * @param code Code to test
	 * @return Return true if the passed code is in the 3xx class; false otherwise
	 */
	public static boolean isIntermediateReply(int code) {
		if (code >= 300 && code < 400) {
		   return true;
		}
		else {
		   return false;
		}
	}

	/**
    * Returns true if the passed code is in the range 5xx which means that the server
    * returned a permanent negative reply. 
    * 
    * @param code Code to test
    * @return Return true if the passed code is in the 5xx class; false otherwise
	 */
	public static boolean isPermanentFailure(int code) {
		if (code >= 500 && code < 600) {
         return true;
      }
      else {
         return false;
      }
	}

	/**
    * Returns true if the passed code is in the range 4xx which means that the server
    * returned a temporary negative reply. 
    * 
    * @param code Code to test
    * @return Return true if the passed code is in the 4xx class; false otherwise
	 */
	public static boolean isTransientFailure(int code) {
		if (code >= 400 && code < 500) {
         return true;
      }
      else {
         return false;
      }
	}
	
   /**
    * Returns true if the passed code is in the range 1xx which means that the server
    * returned a preliminary positive reply. 
    * 
    * @param code Code to test
    * @return Return true if the passed code is in the 1xx class; false otherwise
    */
	public static boolean isPreliminaryReply(int code) {
		if (code >= 100 && code < 200) {
         return true;
      }
      else {
         return false;
      }
	}

	/**
    * Returns true if the passed code is in the range 2xx which means that the server
    * returned a positive completion reply. 
    * 
    * @param code Code to test
    * @return Return true if the passed code is in the 2xx class; false otherwise
	 */
	public static boolean isPositiveCompletion(int code) {
		if (code >= 200 && code < 300) {
         return true;
      }
      else {
         return false;
      }
	}
}
