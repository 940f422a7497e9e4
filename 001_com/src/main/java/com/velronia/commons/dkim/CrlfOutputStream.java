/*
 * Rewrites a byte stream so that every line break, whether a lone CR, a lone LF or a CR LF pair,
 * reaches the wrapped stream as CR LF. Both write methods share the state field, so a CR ending
 * one array write and an LF starting the next still give a single break. terminateLine can then
 * close a last line that has no break.
 */
package com.velronia.commons.dkim;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CrlfOutputStream extends FilterOutputStream
{

	public CrlfOutputStream(OutputStream out)
	{
		super(out);
	}
	protected boolean atLineStart = true;

	// Simple state machine to break at lines at \r, \n or \r\n
	protected static final int STATE_DATA = 0;
	// After CR
	protected static final int STATE_AFTER_CR = 1;
	// After LF
	protected static final int STATE_AFTER_LF = 2;

	/**
	 * Starting as if just after an LF means terminateLine on a stream that got no data writes
	 * nothing.
	 */
	protected int state = STATE_AFTER_LF;

	public void terminateLine() throws IOException {
		if (state == STATE_DATA) {
			// Line end is EOF
			out.write(13);
			out.write(10);
			state = STATE_AFTER_CR;
		}
	}

	@Override
	public void write(int c) throws IOException {
		switch (c) {
		case 13:
			out.write(13);
			out.write(10);
			atLineStart = true;
			state = STATE_AFTER_CR;
			break;
		case 10:
			// An LF right after a CR finishes a pair whose CR LF is already written, so it adds
			// nothing: a, CR, LF, b gives a CR LF b, while a, LF, LF gives a CR LF CR LF.
			if (state != STATE_AFTER_CR) {
				// Standalone LF
				out.write(13);
				out.write(10);
				atLineStart = true;
			}
			state = STATE_AFTER_LF;
			break;
		default:
			out.write(c);
			atLineStart = false;
			state = STATE_DATA;
			break;
		}
	}

	/**
	 * Every run of ordinary bytes from the array write goes through here, so a subclass can
	 * intercept line content apart from the inserted breaks.
	 */
	protected void writeRaw(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len)
			throws IOException {
		int pos = off;
		for (int i = off; i < len + off; i++) {
			switch (b[i]) {
			case 13:
				// Write buffered data
				writeRaw(b, pos, i - pos);
				out.write(13);
				out.write(10);
				atLineStart = true;
				pos = i + 1;
				state = STATE_AFTER_CR;
				break;
			case 10:
				if (state != STATE_AFTER_CR) {
					// Standalone LF: write buffered data
					writeRaw(b, pos, i - pos);
					out.write(13);
					out.write(10);
					atLineStart = true;
				}
				pos = i + 1;
				state = STATE_AFTER_LF;
				break;
			default:
				state = STATE_DATA;
				break;
			}
		}
		// Bytes after the last break are flushed here, so a line may span several write calls.
		if (len + off - pos > 0) {
			writeRaw(b, pos, len + off - pos);
			atLineStart = false;
		}
	}
}
