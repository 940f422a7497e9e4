/*
 * Forwards every byte to the wrapped stream while collecting the bytes of each line, so that
 * getLastLine reports the most recently finished line, decoded as UTF-8 and trimmed.
 */
package com.velronia.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Passes bytes through to a target stream and remembers the last complete line written.
 */
public class LineCapturingStream extends OutputStream {
	
	// Member Data
	private OutputStream target;
	private ByteArrayOutputStream lineBuffer;
	/**
	 * Stays null until the first newline byte arrives; a final line with no newline after it is
	 * never stored.
	 */
	private String lastLine;
	private boolean closed = false;
	
	/**
	 * Constructor
	 */
	public LineCapturingStream(OutputStream out){
		target = out;
		lineBuffer = new ByteArrayOutputStream();
	}
	
	// Public Methods
	/**
	 * @return String
	 */
	public String getLastLine() {
		if (lastLine == null){
			return "";
		}
		return lastLine;
	}
	
	/**
	 * @return boolean
	 */
	public boolean isClosed(){
		return closed;
	}
	
	@Override
	public void close() {
		// Any IOException from closing the target is swallowed, and only the closed flag records
		// the call.
		closed = true;
		if (target != null){
			try { target.close(); } catch(IOException e){}
		}
	}
	
	/**
	 * @param b
	 */
	@Override
	public void write(int b) throws IOException {
		// Byte 10 is '\n'. trim() also drops a preceding '\r', so CRLF lines come out the same as
		// LF lines.
		if (b == 10){
			 try {
				lastLine = new String(lineBuffer.toByteArray(), "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				lastLine = new String(lineBuffer.toByteArray()).trim();
			}
			// A new buffer starts the next line; the newline byte itself is never buffered.
			lineBuffer = new ByteArrayOutputStream();
		}else{
			lineBuffer.write(b);
		}
		
		// Because the target is null-checked, a null stream given to the constructor makes this a
		// pure line capturer.
		if (target != null){ target.write(b); }
	}
}
