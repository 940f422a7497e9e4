/*
 * Describes a failed mail send with a severity level, an error code kept in smtpReturnCode, and
 * optional server, port and raw response fields. getFailureDescription turns that code into
 * user-facing text, some of it with HTML list markup. For some codes that text reads server, port
 * or response, so callers must fill those through the setters before asking for it. Constructors
 * that take no code store 0, which matches no EC_ constant and is described as "Unknown error".
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

/**
 * Meaning of different severity levels:
 * <br>- Unknown Level: The severity of the error is not known.
 * <br>- Fatal Level: We've encountered some fatal level error.
 * <br>- Temporary Error Level: The error is only temporary.
 * <br><br><b>Error Conditions:</b>
 * <br>- The message's recipient was not specified so the message could not be sent<br>
 * <br>- Mail server did not respond.<br>
 *
 */
public class JavaMailWrapperSendException extends VelroniaException {
	/**
	 * Codes for smtpReturnCode, ranging from 1001 to 1014; getFailureDescription switches on these
	 * values.
	 */
	public static final int EC_GENERIC_ERROR = 1001;
	public static final int EC_NO_RECIPIENT_SPECIFIED = 1002;
	public static final int EC_NO_MX_RECORD_FOUND = 1003;
	public static final int EC_RECEIVING_SERVER_NOT_RESPONDING = 1004;
	public static final int EC_INVALID_BANNER = 1005;
	public static final int EC_SERVER_LISTENING_BUT_HELO_FAILED = 1006;
	public static final int EC_CAPABILITY_NOT_SUPPORTED = 1007;
	public static final int EC_GREY_LISTED = 1008;
	public static final int EC_SENDER_REJECTED = 1009;
	public static final int EC_RECIPIENT_REJECTED = 1010;	
	public static final int EC_DATA_REJECTED = 1011;		
	public static final int EC_NETWORK_ERROR = 1012;			
	/**
	 * These two codes have no case in getFailureDescription, so they fall through to "Unknown
	 * error".
	 */
	public static final int EC_SERVICE_NOT_AVAILABLE = 1013;
	public static final int EC_CONNECTION_NOT_SECURE = 1014;	

	/**
	 * Severity values for severityLevel; they are stored independently of the error code and not
	 * checked against it.
	 */
	public static final int SL_UNKNOWN = 0;		// Unknown
	public static final int SL_FATAL = 1;		// Fatal
	public static final int SL_TEMPORARY_ERROR = 2;	// Just a temporary error
	
	/**
	 * Raw reply text from the receiving end, set only through setResponse; while it is null,
	 * descriptions that append it show the word "null".
	 */
	private String response;
	
	private int severityLevel;
	private int smtpReturnCode;
	/**
	 * Stay null and 0 unless setServer and setPort are called, and the not-responding, banner and
	 * HELO descriptions embed them as-is.
	 */
	private String server;
	private int port;

	
	public JavaMailWrapperSendException (int severityLevel, int smtpReturnCode, String message) {
		super(message);
		this.severityLevel = severityLevel;
		this.smtpReturnCode = smtpReturnCode;
	}
	public JavaMailWrapperSendException (int severityLevel, int smtpReturnCode, String message, Throwable thrown) {
		super(message, thrown);
		this.severityLevel = severityLevel;
		this.smtpReturnCode = smtpReturnCode;
	}
	
	/**
	 * Stores SL_UNKNOWN (0) as the code, which is outside 1001 to 1014, so getFailureDescription
	 * yields "Unknown error".
	 */
	public JavaMailWrapperSendException (int severityLevel, String message) {
		super(message);
		this.severityLevel = severityLevel;
		this.smtpReturnCode = SL_UNKNOWN;
	}
	public JavaMailWrapperSendException (String message) {
		super(message);
		this.severityLevel  = SL_UNKNOWN;
		this.smtpReturnCode = SL_UNKNOWN;
	}
	
	public JavaMailWrapperSendException (String message, Throwable thrown) {
		super(message, thrown);
		this.severityLevel  = SL_UNKNOWN;
		this.smtpReturnCode = SL_UNKNOWN;
	}	
	
	/**
	 * Chooses text by code and appends getMessage, server, port or response as each case needs.
	 * For example, code 1004 with server "smtp1" and port 25 gives "Receiving server smtp1:25 is
	 * not responding." plus an HTML list of likely causes.
	 */
	public String getFailureDescription () {
		switch (smtpReturnCode) {
		case EC_GENERIC_ERROR:
			return new StringBuilder ("Generic messaging error occurred. ").append(this.getMessage()).toString();
			
		case EC_NO_RECIPIENT_SPECIFIED:
			return "No recipient specified for email";

		case EC_NO_MX_RECORD_FOUND:
			return new StringBuilder ().append (this.getMessage()).append (". If this is an in-house domain, ensure an entry exist in local host file (Server Configuration/Manage Local Host File). If this is a foreign domain, ensure " +
																			"the DNS server is setup correctly.").toString();

		case EC_RECEIVING_SERVER_NOT_RESPONDING:
			return new StringBuilder ().append("Receiving server ").append(server).append(":").append(port).append(" is not responding. Possible reasons: <ul><li>Server is down</li><li>A firewall/ISP is blocking communication to port ").append(port).append("</li></ul>").toString();

		case EC_INVALID_BANNER:
			return new StringBuilder ().append("Although a server is listening on ").append(server).append(":").append(port).append(", it did not respond correctly to a connection request.").toString ();

		case EC_SERVER_LISTENING_BUT_HELO_FAILED:
			return new StringBuilder ("A TCP/IP connection to + ").append(server).append(":").append(port).append(" was established, but it was terminated right away by the receiving end.").toString();

		case EC_CAPABILITY_NOT_SUPPORTED:
			return new StringBuilder ().append("CAPABILITY not supported. ").append(response).toString();

		case EC_GREY_LISTED:
			return new StringBuilder ().append("Receiving server has rejected your message temporarily. ").append(this.getMessage()).toString();

		case EC_SENDER_REJECTED:
			return new StringBuilder ().append("Sender rejected. ").append(this.response).append(". Typically, SMTP server's do not reject emails based on the sender's email. If the receiving end is under your control, check its logs to see why is it rejecting the sender.").toString();

		case EC_RECIPIENT_REJECTED:
			return new StringBuilder ().append("Recipient rejected. ").append(this.response).toString();

		case EC_DATA_REJECTED:
			return new StringBuilder ().append("The receiving server rejected the message AFTER receiving the DATA command. There are several reasons for this error: " +
											   "<ul><li>Server ran out of resources</li><li>It is treating this message as junk</li><li>Some other error occurred on the receiving end</li></ul>. <p>Actual error from the receiving end: ").append(getResponse()).append("</p>").toString();
		// Returns the stored response unchanged, so this case gives null if setResponse was never
		// called.
		case EC_NETWORK_ERROR:
			return response;				
		}
		// Reached for 0, for the two codes without a case, and for any other value.
		return "Unknown error";
	}
	
	public int getPort() {
		return port;
	}
	
	public String getServer() {
		return server;
	}
	
	public int getSeverityLevel() {
		return severityLevel;
	}

	public int getSmtpReturnCode() {
		return smtpReturnCode;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public void setServer(String server) {
		this.server = server;
	}
	
	public String getResponse() {
		return response;
	}
	public void setResponse(String response) {
		this.response = response;
	}
	
	
	
}
