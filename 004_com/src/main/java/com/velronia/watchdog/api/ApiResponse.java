/*
 * Builds a response from an XML string by reading its status, message and payload values, and sets
 * success when the parsed status is above zero. The setters can replace the fields afterwards, but
 * setStatus leaves the success flag as the constructor set it.
 */
package com.velronia.watchdog.api;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;

public class ApiResponse {

	private static final String STATUS_KEY = "status";
	private static final String PAYLOAD_KEY = "payload";
	private static final String MESSAGE_KEY = "message";

	public static final int CODE_1 = 1;
	public static final int CODE_2 = 2;
	public static final int CODE_3 = 3;
	public static final int CODE_4 = 4;
	public static final int CODE_5 = 5;
	public static final int CODE_6 = 6;
	public static final int CODE_7 = 7;
	public static final int CODE_8 = 8;
	
	private String message;
	private int status;
	private String payload;
	private boolean success;
	
	public ApiResponse(String xmlString) {
		
		// On null or empty input, or XML that fails to load, the constructor logs and returns
		// early, so status stays 0, success stays false and message and payload stay null.
		if (xmlString == null || xmlString.isEmpty()) {
			LoggingFW.log(40000, this, unnamed.h.k(""));
			return;
		}
		
		XmlConfig config = new XmlConfig(xmlString);
		if (config.isLoaded() == false) {
			LoggingFW.log(40000, this, unnamed.h.k("") + xmlString);
			return;
			
		}
		
		// The fallback passed for status is -1, so any status of 0 or below gives success false; a
		// status of "3" gives 3 and success true.
		status = TGlob.strToInt(config.getValue(STATUS_KEY), -1);
		message = config.getValue(MESSAGE_KEY);
		payload = config.getValue(PAYLOAD_KEY);
		success = status > 0;
		
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public void setPayload(String payload) {
		this.payload = payload;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	public String getPayload() {
		return payload;
	}

	/**
	 * @return Status. It is an indicator regarding how the API call went. Refer to constants defined in this class for details.
	 */
	public int getStatus() {
		return status;
	}
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String string) {
		message = string;
	}
}
