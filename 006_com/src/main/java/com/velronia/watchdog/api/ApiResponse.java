/*
 * Builds a response object from a server reply in XML form. The constructor parses the text with
 * XmlConfig and copies its status, message and payload values into fields, and the setters let
 * callers overwrite them afterwards; success is derived once, from the parsed status.
 */
package com.velronia.watchdog.api;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfig;

import unnamed.StringDecoder;

public class ApiResponse {
	public static final int CODE_8 = 8;
	private static final String MESSAGE_KEY = "message";
	private String payload;
	private static final String PAYLOAD_KEY = "payload";
	public static final int CODE_7 = 7;
	private int statusCode;
	private boolean success;
	private static final String STATUS_KEY = "status";
	public static final int CODE_2 = 2;
	public static final int CODE_1 = 1;
	public static final int CODE_3 = 3;
	public static final int CODE_4 = 4;
	public static final int CODE_5 = 5;
	private String message;
	public static final int CODE_6 = 6;

	public int getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return message;
	}

	public String getPayload() {
		return payload;
	}

	/**
	 * Null, empty or unloadable input is only logged, leaving status 0, message and payload null
	 * and success false. Status is read with -1 passed as the fallback to FileUtils.toInt, and
	 * success means a status above zero, so "3" gives true and "0" gives false.
	 */
	public ApiResponse ( String serverString ) {
		if (serverString == null || serverString.isEmpty()) {
			LoggingFW.log ( 40000, this, StringDecoder.decode("") );
		} else {
			XmlConfig config = new XmlConfig ( serverString );
			if (config.isLoaded()) {
				statusCode = FileUtils.toInt ( config.getValue ( STATUS_KEY ), -1 );
				message = config.getValue ( MESSAGE_KEY );
				payload = config.getValue ( PAYLOAD_KEY );
				success = statusCode > 0;
			} else {
				LoggingFW.log ( 40000, this, StringDecoder.decode("") + serverString );
			}
		}
	}

	public void setStatusCode ( int code ) { statusCode = code; }
	public void setMessage ( String msg ) { message = msg; }
	public void setPayload ( String payload ) { this.payload = payload; }

	/**
	 * Set only by the constructor; setStatusCode does not recompute it.
	 */
	public boolean isSuccess() { return success; }
}
