package com.velronia.http.util;

import java.io.IOException;

/** The SMTP server broke the protocol (closed the connection, sent no reply). */
public class SmtpException extends IOException {
	private static final long serialVersionUID = 1L;

	public SmtpException(String message) {
		super(message);
	}
}
