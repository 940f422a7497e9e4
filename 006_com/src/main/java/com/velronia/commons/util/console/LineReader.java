package com.velronia.commons.util.console;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

/**
 * This class reads in characters from a stream until it encounters a end of line marker. The marker could be a \r\n
 * (Windows, DOS), simple \n (Unix/Linux) or a single \r (Mac).
 * 
 */
public class LineReader {

	/**
	 * Read one line of text. Accepts \r\n for Windows-style line endings, \n for UNIX, and \r for Mac.
	 * 
	 * 
	 * @return the line that was read in, or null if no characters were read.
	 * @throws IOException
	 */
	public static final char[] readLine(InputStream in, String prompt) throws IOException {

		Spinner atom = new Spinner(prompt);
		new Thread(atom).start();

		char[] lineBuffer;
		char[] buf = lineBuffer = new char[128];

		int room = buf.length;
		int offset = 0;
		int c;

		loop: while (true) {
			switch (c = in.read()) {
			case -1:
			case '\n':
				break loop;

			case '\r':
				int c2 = in.read();
				if ((c2 != '\n') && (c2 != -1)) {
					if (!(in instanceof PushbackInputStream)) {
						in = new PushbackInputStream(in);
					}
					((PushbackInputStream) in).unread(c2);
				} else {
					break loop;
				}

			default:
				if (--room < 0) {
					buf = new char[offset + 128];
					room = buf.length - offset - 1;
					System.arraycopy(lineBuffer, 0, buf, 0, offset);
					Arrays.fill(lineBuffer, ' '); // Empty out the temp var :)
					lineBuffer = buf;
				}
				buf[offset++] = (char) c;
				break;
			}
		}
		atom.requestStop();

		if (offset == 0) {
			return null;
		}

		char[] buf2;
		System.arraycopy(buf, 0, buf2 = new char[offset], 0, offset);
		Arrays.fill(buf, ' ');

		return buf2;

	}

}
