/*
 * Checked exception for failed date parsing, optionally carrying a message.
 */
package com.velronia.commons.net.httpclient.util;

public class DateParseException extends Exception {
	
	public DateParseException(String message) {
	  super(message);
	}

	public DateParseException() {
		super();
	}
}
