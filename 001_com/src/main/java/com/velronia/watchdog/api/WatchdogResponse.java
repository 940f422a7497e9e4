/*
 * Builds a response object from an XML string, reading a status number, a message and a payload
 * from it and marking the response successful when the status is positive. The setters let callers
 * replace fields after parsing.
 */
package com.velronia.watchdog.api;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.xml.XmlConfig;

import unnamed.StringDecoder;

public class WatchdogResponse  {

	public static final int CODE_8 = 8;
	public static final int CODE_7 = 7;
	public static final int CODE_6 = 6;
	public static final int CODE_5 = 5;
	public static final int CODE_4 = 4;
	public static final int CODE_3 = 3;
	public static final int CODE_2 = 2;
	public static final int CODE_1 = 1;

	private boolean success;
	private int statusCode;
	private String message;
	private String payload;

	private static final String PAYLOAD_KEY = "payload";
	private static final String MESSAGE_KEY = "message";
	private static final String STATUS_KEY = "status";

	public boolean isSuccess() {
		return success;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(final int statusCode) {
		this.statusCode = statusCode;
	}

	public void setPayload(final String payload) {
		this.payload = payload;

	}

	public String getMessage() {
		return message;
	}

	/**
	 * When the input is null, empty or fails to load as XML, only a log entry is written and the
	 * fields keep their Java defaults: status 0, success false, message and payload null.
	 */
	public WatchdogResponse(final String xmlString) {
		if (xmlString != null && !xmlString.isEmpty()) {
			final XmlConfig xmlConfig = new XmlConfig(xmlString);
			if (xmlConfig.isLoaded()) {
				// The fallback of -1 keeps a bad status non-positive, so the success check below
				// stays false.
				statusCode = FileUtil.toInt(xmlConfig.getValue(STATUS_KEY), -1);
				message = xmlConfig.getValue(MESSAGE_KEY);
				payload = xmlConfig.getValue(PAYLOAD_KEY);
				// Success depends only on the sign: status 1 succeeds, while 0 or -1 does not.
				// setStatusCode does not recompute this flag later.
				success = statusCode > 0;
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") + xmlString);
			}
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
	}

	public String getPayload() {
		return payload;
	}

}
