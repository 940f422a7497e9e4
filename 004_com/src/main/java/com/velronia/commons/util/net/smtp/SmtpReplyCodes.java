package com.velronia.commons.util.net.smtp;

/**
 * Contains final static constants that specify the SMTP reply codes.
 */
public final class SmtpReplyCodes {

	/** System status, or system help reply								 */
	public static final int SYSTEM_STATUS_REPLY  									= 211;

	/** System status, or system help reply								 */
	public static final int SYSTEM_STATUS  											= 211;	

	/** Help message            										 */
	public static final int HELP_MESSAGE                                 			= 214;                             

	/** Help message            										 */
	public static final int HELP_MESSAGE_ALT                             			= 214;	

	public static final int SERVER_TYPE_REPLY                            			= 215;

	/**  <domain> Service ready  										 */
	public static final int SERVICE_READY                                			= 220;	

	/**  <domain> Service ready  										 */
	public static final int SERVICE_READY_ALT                            			= 220;	

	/**  <domain> Service closing transmission channel 					*/
	public static final int SERVICE_CLOSING                              			= 221;	

	/**  <domain> Service closing transmission channel 					*/
	public static final int CLOSING_CHANNEL                               			= 221;	
	
	/**  Requested mail action okay, completed 							*/
	public static final int ACTION_OK                                     			= 250;  
	/**  Requested mail action okay, completed 							*/
	public static final int ACTION_COMPLETED                             			= 250;   

	/**  User not local; will forward to <forward-path> 				 	*/
	public static final int USER_FORWARDED                               			= 251;  
	
	/**  User not local; will forward to <forward-path> 				 	*/
	public static final int USER_NOT_LOCAL_FORWARD                       			= 251;
	
	/**  User not local; please try <forward-path> 						*/
	public static final int USER_NOT_LOCAL_FORWARD_FAILED           				= 551;   
	
	/**  User not local; please try <forward-path> 						*/
	public static final int USER_NOT_LOCAL_RETRY                           			= 551;   
	
	/**  Command not implemented 										*/
	public static final int COMMAND_UNRECOGNIZED                         			= 502;  

	/**  Command not implemented 										*/
	public static final int COMMAND_NOT_IMPLEMENTED                      			= 502;  

	/**  Syntax error, command unrecognized 							*/
	public static final int COMMAND_SYNTAX_ERROR                         			= 500;  

	/**  Syntax error in parameters or arguments 						*/
	public static final int SYNTAX_ERROR_ARGS                            			= 501; 

	/**  Syntax error in parameters or arguments 						*/
	public static final int SYNTAX_ERROR_PARAMS                          			= 501; 

	/**  Command parameter not implemented 								*/
	public static final int PARAM_NOT_IMPLEMENTED                        			= 504;  

	/**  Command parameter not implemented 								*/
	public static final int PARAM_UNSUPPORTED                            			= 504; 
	
	/**  Service not available, closing transmission channel           	*/
	public static final int SERVICE_UNAVAILABLE_CLOSING                  			= 421;
	
	/**  Service not available, closing transmission channel           	*/
	public static final int SERVICE_NOT_AVAILABLE                        			= 421;

	/**  Bad sequence of commands 										*/
	public static final int BAD_COMMAND_ORDER                            			= 503;  

	/**  Bad sequence of commands 										*/
	public static final int COMMAND_SYNTAX_ERROR_ALT                     			= 503;  

	/**  Syntax error, command unrecognized 							*/
	public static final int SYNTAX_ERROR                                 			= 500;  

	/**  Transaction failed 											*/
	public static final int NO_SMTP_SERVICE                              			= 554;  
	
	/**  Transaction failed 											*/
	public static final int TRANSACTION_FAILED                          			= 554;  	

	/**  Requested action aborted: local error in processing 			*/
	public static final int LOCAL_ERROR                                  			= 451;  

	/**  Requested action aborted: local error in processing 			*/
	public static final int PROCESSING_ERROR               						= 451;  	

	/**  Requested mail action not taken: mailbox unavailable			*/
	public static final int MAILBOX_UNAVAILABLE                          			= 450;  
	    
	/**  Requested mail action not taken: mailbox unavailable			*/
	public static final int MAILBOX_BUSY                          					= 450;  
	    
	/**  Requested action not taken: mailbox unavailable				*/
	public static final int MAILBOX_REJECTED		                             	= 550;  
	    
	/**  Requested action not taken: mailbox unavailable				*/
	public static final int MAILBOX_NOT_FOUND   	                         		= 550;  
	
	/**  Requested action not taken: mailbox name not allowed			*/
	public static final int MAILBOX_SYNTAX_ERROR		                         	= 553;   

	/**  Requested action not taken: mailbox name not allowed			*/
	public static final int MAILBOX_NAME_INVALID		                         	= 553;   
	
	/**  Exceeded storage allocation 									*/
	public static final int STORAGE_FULL		                                 	= 552;   

	/**  Exceeded storage allocation 									*/
	public static final int STORAGE_EXCEEDED		                             	= 552;   
	
	/**  Insufficient system storage 									*/
	public static final int INSUFFICIENT_STORAGE		                         	= 452;   

	/**  Insufficient system storage 									*/
	public static final int TOO_MANY_RECIPIENTS		                         		= 452;   

	/** Start mail input; end with <CRLF>.<CRLF> 						*/
	public static final int START_MAIL_INPUT                       				= 354;         

	/** Start mail input; end with <CRLF>.<CRLF> 						*/
	public static final int START_DATA_INPUT                       					= 354;         

	public static boolean isPreliminaryReply (int resultCode) {
		if (resultCode >= 100 && resultCode < 200)
			return true;
		return false;
	}

	public static boolean isCompletionReply (int resultCode) {
		if (resultCode >= 200 && resultCode < 300)
			return true;
		return false;
	}

	public static boolean isIntermediateReply (int resultCode) {
		if (resultCode >= 300 && resultCode < 400)
			return true;
		return false;
	}

	public static boolean isTransientNegativeReply (int resultCode) {
		if (resultCode >= 400 && resultCode < 500)
			return true;
		return false;
	}

	public static boolean isPermanentNegativeReply (int resultCode) {
		if (resultCode >= 500 && resultCode < 600)
			return true;
		return false;
	}

	/**
	 * Private constructor to avoid instantiation of this class...
	 */
	private SmtpReplyCodes () {}

}
