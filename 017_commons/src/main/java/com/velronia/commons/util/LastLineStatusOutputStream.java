package com.velronia.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Output stream that remembers the last complete line written to it and
 * optionally forwards every byte to another stream. This class does not
 * perform any parsing of the incoming stream. <br>
 * <br>
 * The last line is captured when the newline character is written; text
 * written after the last newline is not yet part of it.
 */
public class LastLineStatusOutputStream extends OutputStream {

	/** Stream that is chaining off this one **/
	private OutputStream actualStream;

	/** Stream that is being built for the current line **/
	private ByteArrayOutputStream statusLine;

	/** Actual last line of output captured from the stream **/
	private String lastLine;

	/** True once this stream has been closed **/
	private boolean streamClosed = false;

	/**
	 * Initializes the class
	 * 
	 * @param original if not null, this value will be written to when this object
	 *          receives data
	 */
	public LastLineStatusOutputStream(OutputStream original) {
		// A null original is allowed. The stream then only records lines.
		actualStream = original;
		statusLine = new ByteArrayOutputStream();
	}

	/**
	 * Called when the stream is being closed.
	 * 
	 * @see java.io.OutputStream#close()
	 */
	@Override
	public void close() {
		// The flag is set before closing the wrapped stream, so isStreamClosed() is true even if
		// that close fails. Close errors are ignored.
		streamClosed = true;
		if (actualStream != null) {
			try {
				actualStream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * True if this stream has been closed
	 * 
	 * @return true if this stream has been closed
	 */
	public boolean isStreamClosed() {
		return streamClosed;
	}

	/**
	 * Receives the output, captures the last line and sends the output to another
	 * stream.
	 * 
	 * @param oneByte byte to write to the stream
	 */
	@Override
	public void write(int oneByte) throws IOException {

		// if end of the current line, save it and start a new one
		if (oneByte == '\n') {
			try {
				// The newline itself is not part of the line. trim() also drops a trailing
				// carriage return from CRLF endings. Bytes are buffered until the newline, so
				// multi-byte UTF-8 characters are decoded whole.
				lastLine = new String(statusLine.toByteArray(), "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				// If UTF-8 is unavailable, the platform default charset is used instead.
				lastLine = new String(statusLine.toByteArray()).trim();
			}
			statusLine = new ByteArrayOutputStream();
		} else {
			// otherwise, just keep adding to the last line
			statusLine.write(oneByte);
		}

		// If there is a wrapped stream, forward the byte to it
		if (actualStream != null)
			actualStream.write(oneByte);
	}

	/**
	 * Returns the last line read from the 'write' method
	 * 
	 * @return last line read from the 'write' method
	 */
	public String getLastLine() {
		// Before the first newline this returns "" rather than null.
		return lastLine == null ? "" : lastLine;
	}
}
