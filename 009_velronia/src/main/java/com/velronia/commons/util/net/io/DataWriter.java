package com.velronia.commons.util.net.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a message body after the SMTP DATA command: a line that starts with "." gets one more
 * ".", and close() ends the body with a line holding a single "." (the stream stays open).
 */
public final class DataWriter {

	private final OutputStream out;

	/** The last two characters written, to find line starts and the body's end. */
	private char last = '\n';
	private char beforeLast = '\r';

	public DataWriter(OutputStream out) {
		this.out = out;
	}

	public void write(String text) throws IOException {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '.' && last == '\n') {
				sb.append('.');
			}
			sb.append(c);
			beforeLast = last;
			last = c;
		}
		out.write(sb.toString().getBytes("ISO-8859-1"));
	}

	public void close() throws IOException {
		if (!(beforeLast == '\r' && last == '\n')) {
			out.write("\r\n".getBytes("ISO-8859-1"));
		}
		out.write(".\r\n".getBytes("ISO-8859-1"));
		out.flush();
	}
}
