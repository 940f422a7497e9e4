package com.velronia.commons.dkim;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * CRLFOutputStream.
 * 
 * Takes any kind of EOL character and translates
 * them into \r\n.
 * 
 * writeLineBreak() can be used to end the stream
 * with \r\n .
 */

public class CrlfOutputStream extends FilterOutputStream {

	protected static final int STATE_TEXT = 0;
	protected static final int STATE_CRLF = 1;
	protected static final int STATE_START = 2;
	protected int state;

	protected boolean atLineStart = true;

	public CrlfOutputStream(OutputStream out) {
		super(out);
		this.state = STATE_START;
	}

	/**
	 * Writes \r\n unless nothing has been written yet or the last byte
	 * written was already a line break.
	 */
	public void writeLineBreak() throws IOException {
		switch (this.state) {
			case STATE_START :
			case STATE_CRLF :
				break;
			case STATE_TEXT :
				out.write('\r');
				out.write('\n');
				this.state = STATE_CRLF;
				break;
		}
	}

	public synchronized void write(byte[] buf, int off, int len) throws IOException {
		int outIndex = off;
		int index = off;
		int endIndex = off+len;
		while ( index < endIndex ){
			byte b = buf[index];
		switch (b) {
                case '\r' :
					writeBytes(buf, outIndex, index - outIndex);
					out.write('\r');
					out.write('\n');
					this.atLineStart = true;
					outIndex = index + 1;
					state = STATE_CRLF;
					break;
                case '\n' :
					// A '\n' right after '\r' was already written as part of \r\n
					if (this.state != STATE_CRLF) {
							writeBytes(buf, outIndex, index - outIndex);
							out.write('\r');
							out.write('\n');
							this.atLineStart = true;
						}
					outIndex = index + 1;
					state = STATE_START;
					break;
                default :
					state = STATE_TEXT;
					break;
                }
			index++;
		}
		if ( (off + len) > outIndex) {
			writeBytes(buf, outIndex, (off + len) - outIndex);
			atLineStart = false;
		}
	}

	protected void writeBytes(byte[] buf, int off, int len)
		throws IOException {
			out.write(buf, off, len);
		}

	public void write(int byteValue) throws IOException {
		switch (byteValue) {
                case '\r' :
	            out.write('\r');
				out.write('\n');
				this.atLineStart = true;
				state = STATE_CRLF;
				break;
                case '\n' :
					// A '\n' right after '\r' was already written as part of \r\n
					if (this.state != STATE_CRLF) {
							out.write('\r');
							out.write('\n');
							this.atLineStart = true;
						}
					state = STATE_START;
					break;
                default :
	            out.write(byteValue);
				this.atLineStart = false;
				state = STATE_TEXT;
	            break;
                }
	}
}
