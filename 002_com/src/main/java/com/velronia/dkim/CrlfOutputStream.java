package com.velronia.dkim;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Converts any combination of <CRLF> in the input stream to the canonical form,
 * that is, to exactly "\r\n". Bare "\r" or "\n" are also converted to "\r\n". 
 */
public class CrlfOutputStream extends FilterOutputStream {

	// States for line terminator (CR, CRLF or LF)
	protected static final int STATE_TEXT = 0;				// Seen text but no CR
	protected static final int STATE_CR   = 1;				// Seen at least once CR
	protected static final int STATE_LF   = 2;				// Seen the LF signifying that the last line was closed 
	
	protected boolean atLineStart = true;					// True only when the stream is right at the beginning of the line 
	protected int     lineState   = STATE_LF;				// One of STATE_TEXT, STATE_CR, STATE_LF


	// ===========================================================================================
	@Override
	public synchronized void write(byte[] receivedBuffer, int offset, int length) throws IOException {
		int chr;
		int chrFrom = offset;
		for (int index = offset; index < length + offset; index++) {
			chr = receivedBuffer[index]; 
			switch(chr) {
			case '\r':
				// A CR always ends the line
				// Note that in this case atLineStart is true
				writeSegment(receivedBuffer, chrFrom, index - chrFrom);
				out.write('\r');
				out.write('\n');
				atLineStart = true;
				lineState   = STATE_CR;
				chrFrom = index + 1;
				break;
			case '\n':
				// If the previous character was not CR, we have a new line
				if (lineState != STATE_CR) {
					writeSegment(receivedBuffer, chrFrom, index - chrFrom);

					out.write('\r');
					out.write('\n');
					atLineStart = true;
				}
				chrFrom = index + 1;
				lineState = STATE_LF;
				break;
			default:
				lineState = STATE_TEXT;
				break;
			}
		}
		
		if (length + offset > chrFrom) {
			writeSegment(receivedBuffer, chrFrom, length + offset - chrFrom);
			atLineStart = false;
		}
		
	}

	// ===========================================================================================
	/**
	 * Ensures that the last line written has <CRLF>.
	 * @throws IOException
	 */
	public void closeLine() throws IOException {
		if (lineState == STATE_TEXT) {
			out.write('\r');
			out.write('\n');
			lineState = STATE_CR;
		}
	}


	// ===========================================================================================
	protected void writeSegment(byte[] receivedBuffer, int chrFrom, int len) throws IOException {
		out.write(receivedBuffer, chrFrom, len);			
	}


	// ===========================================================================================
	public CrlfOutputStream(OutputStream out) {
		super(out);
	}

	// ===========================================================================================
	@Override
	public void write(int chr) throws IOException {

		switch(chr) {
		case '\r':
			// A CR always ends the line
			// Note that in this case atLineStart is true
			out.write('\r');
			out.write('\n');
			atLineStart = true;
			lineState = STATE_CR;
			break;
		case '\n':
			// If the previous character was not CR, we have a new line
			if (lineState != STATE_CR) {
				out.write('\r');
				out.write('\n');
				atLineStart = true;
			}
			lineState = STATE_LF;
			break;
		default:
			out.write(chr);
			atLineStart = false;
			lineState = STATE_TEXT;
			break;
		}
	}

}
