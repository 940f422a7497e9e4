/*
 * Checked exception that carries only an optional message string.
 */
package com.velronia.commons.net.httpclient.util;

public class DateParseException extends Exception {
	public DateParseException() {
		super();
	}
	public DateParseException(String msg) {
		super(msg);
	}
}
