package com.velronia.commons.dkim;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Fixes the line termination in all SMTP messages. A lone \r or a lone \n is
 * written as \r\n. An \n that directly follows an \r is dropped, because the
 * \r has already produced the line break.
 * <p>
 * Examples (double quotes are not part of the input or output):
 * <table cellspacing=5>
 * <tr>
 * <td>"abc\r\n\r\ndef\r\n\r\nghi\r\n\r\n"</td>
 * <td>"abc\r\n\r\ndef\r\n\r\nghi\r\n\r\n"</td>
 * </tr>
 * <tr>
 * <td>"abc\ndef\n\n\n"</td>
 * <td>"abc\r\ndef\r\n\r\n\r\n"</td>
 * </tr>
 * <tr>
 * <td>"abc\ndef"</td>
 * <td>"abc\r\ndef"</td>
 * </tr>
 * <tr>
 * <td>"abc\ndef\n"</td>
 * <td>"abc\r\ndef\r\n"</td>
 * </tr>
 * <tr>
 * <td>"abc\r\rdef\r\r"</td>
 * <td>"abc\r\n\r\ndef\r\n\r\n"</td>
 * </tr>
 * <tr>
 * <td>"abc\n\rdef\n"</td>
 * <td>"abc\r\n\r\ndef\r\n"</td>
 * </tr>
 * <tr>
 * <td>"abc\r\n\rdef\r\nghi\r"</td>
 * <td>"abc\r\n\r\ndef\r\nghi\r\n"</td>
 * </tr>
 * </table>
 */
public class CrlfOutputStream extends FilterOutputStream {
	
	protected int lineState;
	protected static final int STATE_LINE_START = 2;
	protected static final int STATE_TEXT = 0;
	protected static final int STATE_CR = 1;
	
	protected boolean lastWasNewline = true;
	
	protected void writeRaw(byte[] data, int off, int len) throws IOException {
		super.out.write(data, off, len);
	}
	
	/**
   * Create a FilterOutputStream upon the specified, previously opened stream.
   * 
   * @param out output stream to which data will be written to
   */
	public CrlfOutputStream(OutputStream out) {
		super(out);
		lineState = STATE_LINE_START;
	}
	
	public void closeLine() throws IOException {
		if(lineState == STATE_TEXT) {
			out.write('\r');
			out.write('\n');
			lineState = STATE_CR;
		}
	}
	
  /*
   * (non-Javadoc)
   * 
   * @see java.io.FilterOutputStream#write(int)
   */
	@Override
  public void write(int b) throws IOException {
		switch(b) {
			case '\r':
				out.write('\r');
				out.write('\n');
				lastWasNewline = true;
				lineState = STATE_CR;
				break;
			case '\n':
				//
				// The caller has already sent us a '\r', which produced the
				// line break, so we'll skip this '\n'
				while(true) {
					if(lineState == STATE_CR)
						break;
					out.write('\r');
					out.write('\n');
					lastWasNewline = true;
					break;
				}
				lineState = STATE_LINE_START;
				break;
			default:
				out.write(b);
				lastWasNewline = false;
				lineState = STATE_TEXT;
				break;
		}
	}
	
  /*
   * (non-Javadoc)
   * 
   * @see java.io.FilterOutputStream#write(byte[], int, int)
   */
	@Override
  public synchronized void write(byte[] bytes, int off, int len) throws IOException {
		int writeStart = off;
		for(int i = off; i < (off + len); ++i) {
			switch(bytes[i]) {
				case '\n':
					while(true) {
						if(lineState == STATE_CR)
							break;
						writeRaw(bytes, writeStart, i - writeStart);
						out.write('\r');
						out.write('\n');
						lastWasNewline = true;
						break;
					}
					writeStart = i + 1;
					lineState = STATE_LINE_START;
					break;
				case '\r':
					writeRaw(bytes, writeStart, i - writeStart);
					out.write('\r');
					out.write('\n');
					lastWasNewline = true;
					writeStart = i + 1;
					lineState = STATE_CR;
					break;
				default:
					lineState = STATE_TEXT;
					break;
			}
		}
		if(off + len > writeStart) {
			writeRaw(bytes, writeStart, off + len - writeStart);
			lastWasNewline = false;
		}
	}
}
