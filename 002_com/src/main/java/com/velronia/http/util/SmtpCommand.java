package com.velronia.http.util;

/** One SMTP command line, as SmtpClient sends it. */
public class SmtpCommand {
	private final String line;

	public SmtpCommand(String line) {
		this.line = line;
	}

	@Override
	public String toString() {
		return line;
	}
}
