/*
 * Reads one line from a byte stream as chars while a Spinner thread prints to the console, and
 * returns an exactly sized copy. A carriage return ends the line only when a line feed or end of
 * stream follows it. Otherwise the carriage return is kept and the next byte is pushed back for
 * the next read.
 */
package com.velronia.commons.util.j;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

public class LineReader
{
	/**
	 * Reads one line from the stream while a Spinner thread keeps printing to the console.
	 * Buffers that held the typed characters are blanked after use.
	 */
	public static final char[] readLine (InputStream in, String prompt) throws IOException {

		Spinner spinner = new Spinner (prompt);
		new Thread (spinner).start ();

		char[] lineBuffer = new char[128];
		int i = 0;
		int j = lineBuffer.length;
		int k;
		char[] tmpElements;

		loop:
		while (true) {

			k = in.read ();
			switch (k) {

			case -1:
			case 10:
				break loop;

			case 13:
				int next = in.read ();
				if ((next == 10) || (next == -1)) {
					break loop;
				}
				if (!(in instanceof PushbackInputStream))
					in = new PushbackInputStream (in);

				((PushbackInputStream) in).unread (next);
				break;

			default:
				break;
			}

			// j counts the free slots left. At 128 chars i is 128 and j drops to -1, so a 256-char
			// array is made and j becomes 256 - 128 - 1 = 127.
			j--; if (j < 0) {
				tmpElements = new char[i + 128];
				j = tmpElements.length - i - 1;
				System.arraycopy (lineBuffer, 0, tmpElements, 0, i);
				Arrays.fill (lineBuffer, ' ');
				lineBuffer = tmpElements;
			}
			int index = i; i++; lineBuffer[index] = ((char)k);
		}
		spinner.stopSpinning ();

		// An empty line, or end of stream before any byte, gives null rather than an empty array.
		if (i == 0) {
			return null;
		}

		tmpElements = new char[i];
		System.arraycopy (lineBuffer, 0, tmpElements, 0, i);
		Arrays.fill (lineBuffer, ' ');
		return tmpElements;
	}
}
