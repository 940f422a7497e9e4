/*
 * Carries the outcome of a failed mail send: a severity level, a numeric return code and, filled
 * in by setters after construction, the server, port and raw server response.
 * getFailureDescription joins those stored values into a text chosen by the return code.
 * Constructors that take no code leave it at 0 and the severity at SL_UNKNOWN, so their
 * description comes from the default branch.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

public class JavaMailWrapperSendException extends VelroniaException {
	public static final int EC_CONNECTION_NOT_SECURE = 1014;

	public static final int EC_SERVICE_NOT_AVAILABLE = 1013;

	public static final int SL_UNKNOWN = 0;
	public static final int SL_FATAL = 1;
	public static final int SL_TEMPORARY_ERROR = 2;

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

	private int port;

	private String server;

	private int severityLevel = SL_UNKNOWN;

	private String response;

	/**
	 * Stays 0 unless a constructor that takes a code sets it; getFailureDescription switches on
	 * this value and matches it against the EC_ constants, not the SL_ ones.
	 */
	private int smtpReturnCode = 0;

	public JavaMailWrapperSendException(int severityLevel, int smtpReturnCode,
			String message, Throwable exp) {
		super(message, exp);
		this.severityLevel = severityLevel;
		this.smtpReturnCode = smtpReturnCode;
	}

	public JavaMailWrapperSendException(int severityLevel, String message) {
		super(message);
		this.severityLevel = severityLevel;
	}

	public JavaMailWrapperSendException(String message) {
		super(message);
	}

	public JavaMailWrapperSendException(int severityLevel, int smtpReturnCode,
			String message) {
		super(message);
		this.severityLevel = severityLevel;
		this.smtpReturnCode = smtpReturnCode;
	}

	public JavaMailWrapperSendException(String msg, Throwable thr) {
		super(msg, thr);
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
		return this.response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	/**
	 * Builds the text from whichever of response, server, port or getMessage() the code's branch
	 * uses. Because these are plain string concatenations, a field that was never set shows up as
	 * null, or as 0 for the port. EC_NO_RECIPIENT_SPECIFIED keeps the initial text, and any code
	 * without a branch, including the default 0, gets the default text.
	 */
	public String getFailureDescription() {
		String msg = unnamed.StringDecoder.decode("");

		switch (smtpReturnCode) {

		case EC_SENDER_REJECTED:
			msg = unnamed.StringDecoder.decode("") + this.response + unnamed.StringDecoder.decode("");
			break;
		case EC_NO_RECIPIENT_SPECIFIED: break;

		case EC_NO_MX_RECORD_FOUND:
			msg = this.getMessage() + unnamed.StringDecoder.decode("");
			break;

		case EC_RECEIVING_SERVER_NOT_RESPONDING:
			msg = unnamed.StringDecoder.decode("") + this.server + unnamed.StringDecoder.decode("") + this.port + unnamed.StringDecoder.decode("") + this.port + unnamed.StringDecoder.decode("");
			break;
		case EC_INVALID_BANNER:
			msg = unnamed.StringDecoder.decode("")
			+ this.server + unnamed.StringDecoder.decode("") + port + unnamed.StringDecoder.decode("");
			break;
		case EC_SERVER_LISTENING_BUT_HELO_FAILED:
			msg = unnamed.StringDecoder.decode("")
			+ this.server + unnamed.StringDecoder.decode("") + port + unnamed.StringDecoder.decode("");
			break;
		case EC_CAPABILITY_NOT_SUPPORTED:
			msg = unnamed.StringDecoder.decode("") + this.response;
			break;
		case EC_GREY_LISTED:
			msg = unnamed.StringDecoder.decode("") + getMessage();
			break;
		case EC_RECIPIENT_REJECTED:
			msg = unnamed.StringDecoder.decode("") + this.response;
			break;
		case EC_DATA_REJECTED:
			msg = unnamed.StringDecoder.decode("") + this.getResponse() + unnamed.StringDecoder.decode("");
		    break;

		case EC_GENERIC_ERROR:
			msg = unnamed.StringDecoder.decode("") + this.getMessage();
			break;
		// Returns the stored response unchanged, so this branch yields null if setResponse was
		// never called.
		case EC_NETWORK_ERROR : msg = response;
		    break;
		default:
	    	msg = unnamed.StringDecoder.decode("");
		}

		return msg;
	}
}
