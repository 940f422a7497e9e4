/*
 * Passes each byte on to an optional target stream while keeping the last complete line written,
 * decoded as UTF-8 and trimmed, for getLastLine.
 */
package com.velronia.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class LineCapturingOutputStream extends OutputStream {
	
	public boolean isClosed() {
		return closed;
	}

	private boolean closed = false;
	
	
	
	public String getLastLine() {
		if (lastLine == null) return "";
		return lastLine;
	}

	private String lastLine;
	private ByteArrayOutputStream buffer;
	
	
	public void write(int b) throws IOException {
		// A newline ends the line: the bytes gathered so far become lastLine and a fresh buffer
		// starts, so the newline itself is never stored.
		if (b == '\n') {
			try {
				lastLine = new String(buffer.toByteArray(), "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				lastLine = new String(buffer.toByteArray());
				lastLine = lastLine.trim();
			}
			buffer = new ByteArrayOutputStream();
		} else {
			buffer.write(b);
		}
		if (target != null) {
			target.write(b);
		}
	}

	private OutputStream target; 

	
	public LineCapturingOutputStream(OutputStream os) {
		target = os;
		buffer = new ByteArrayOutputStream();
	}
	
	
	/**
	 * Marks the stream closed and closes the target, ignoring any IOException it throws.
	 */
	public void close() {
		closed = true;
		if (target != null) {
			try {
				target.close();
			} catch (IOException e) {
			}
		}
	}

}
