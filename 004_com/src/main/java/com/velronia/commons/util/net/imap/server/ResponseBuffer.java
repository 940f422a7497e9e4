/*
 * Accumulates response bytes in memory from strings, raw byte arrays and CRLF line ends, then
 * hands them out with toByteArray. Write errors are logged rather than thrown, so callers keep
 * writing after a failure.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ResponseBuffer {
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private static final String CRLF = "\r\n";

	public byte[] toByteArray() {
		return buffer.toByteArray();
	}

	public void writeNewLine() {
		try {
			// The string is encoded with the platform default charset, as write(String) also does.
			buffer.write(CRLF.getBytes());
		} catch (IOException e) {
			LoggingFW.log(40000, this,
					unnamed.StringDecoder.decode("") + e.getMessage());
		}
	}

	public void reset() {
		// Replaces the stream instead of clearing it, so arrays returned earlier by toByteArray
		// are unaffected.
		buffer = new ByteArrayOutputStream();
	}

	public void write(byte[] data) {
		// Null input is ignored, so nothing is written and nothing is logged.
		if (data == null) {
			return;
		}
		try {
			buffer.write(data);
		} catch (IOException e) {
			LoggingFW.log(40000, this,
					unnamed.StringDecoder.decode("") + e.getMessage());
		}
	}

	public void write(String text) {
		if (text == null) {
			return;
		}
		try {
			buffer.write(text.getBytes());
		} catch (IOException e) {
			LoggingFW.log(40000, this,
					unnamed.StringDecoder.decode("") + text
					+ unnamed.StringDecoder.decode("") + e.getMessage());
		}
	}
}
