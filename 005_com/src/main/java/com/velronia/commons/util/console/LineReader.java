/*
 * Reads one console line character by character while a Spinner thread prints a marker, so the
 * typed text is overprinted. The line ends at end of stream, at '\n', or at '\r' followed by '\n'
 * or end of stream. The spinner is halted once the line is read.
 */
package com.velronia.commons.util.console;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

/*
 *
 * 	This class implements the reading of the console.
 */
public class LineReader {
	
	/** Reads a line of text while a spinner prints over the input. Returns null for an empty line. */
	public static final char[] readLine(InputStream input, String prompt) throws IOException {
		Spinner spinner = new Spinner(prompt);
		
		new Thread(spinner).start();                   
		char[] lineBuffer   = new char[128];
		char[] charBuffer   = lineBuffer;
		int capacity        = lineBuffer.length;
		int offset          = 0;
		int c;

loop:   while (true) {

			switch (c = input.read()) {
			case -1:
			case '\n':
				break loop;

			case '\r':
				int next = input.read();
				if ((next != '\n') && (next != -1)) {
					if (!(input instanceof PushbackInputStream))
						input = new PushbackInputStream(input);
					((PushbackInputStream)input).unread(next);
				} else {
					break loop;
				}
				break;
			default:
				break;
			}   
			// capacity counts the free slots left, so a full buffer is replaced. After 128 chars,
			// offset is 128 and capacity drops to -1, giving a 256-char buffer with capacity 256 -
			// 128 - 1 = 127; the old buffer is blanked.
			if (--capacity < 0) {
				charBuffer = new char[offset + 128];
				capacity = charBuffer.length - offset - 1;
				System.arraycopy(lineBuffer, 0, charBuffer, 0, offset);
				Arrays.fill (lineBuffer, ' ');
				lineBuffer = charBuffer;
			}
			charBuffer[offset++] = (char)c;
		}          
		spinner.halt();
		// An empty line gives null, not an empty array.
		if (offset == 0)        
			return null;
		// The result is trimmed to the exact length and the working buffer is overwritten with
		// spaces.
		char cbuf[] = new char[offset];   
		System.arraycopy(charBuffer, 0, cbuf, 0, offset);
		Arrays.fill (charBuffer, ' ');
		return cbuf;
	}
	
}
