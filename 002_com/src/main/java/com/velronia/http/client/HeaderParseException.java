package com.velronia.http.client;

import java.io.IOException;

/** The server's answer is not an HTTP response (no status line could be read). Written from its caller (HttpClient). */
public class HeaderParseException extends IOException {

	private static final long serialVersionUID = 1L;

	public HeaderParseException(String message) {
		super(message);
	}
}
