/*
 * An exception carrying a severity level and an SMTP return code, with the port, server and
 * response attached afterwards through setters; of these, only the severity level can be read
 * back.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

public class JavaMailWrapperSendException extends VelroniaException {
	private int severityLevel;
	private int smtpReturnCode;
	private int port;
	private String server;
	private String response;
		
	public JavaMailWrapperSendException(int severityLevel, int smtpReturnCode, String message) {
		super(message);
		this.severityLevel = severityLevel;
		this.smtpReturnCode = smtpReturnCode;
	}

	public JavaMailWrapperSendException(int severityLevel, int smtpReturnCode, String message, Throwable causedBy) {
		super(message, causedBy);
		this.severityLevel = 1;
		this.smtpReturnCode = 1014;
	}

	/**
	 * With no SMTP reply available, the return code is stored as 0.
	 */
	public JavaMailWrapperSendException(int severityLevel, String message) {
		super(message);
		this.severityLevel = severityLevel;
		this.smtpReturnCode = 0;
	}
	
	public final int getSeverityLevel() {
		return severityLevel;
	}

	/**
	 * The setters are final, so subclasses cannot change how these details are recorded.
	 */
	public final void setPort(int port) {
		this.port = port;
	}

	public final void setServer(String server) {
		this.server = server;
	}

	public final void setResponse(String response) {
		this.response = response;
	}

}
