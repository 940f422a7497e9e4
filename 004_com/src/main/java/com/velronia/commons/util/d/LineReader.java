package com.velronia.commons.util.d;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

/**
 * This class implements an alternative to the standard input stream reader to support passwords
 * like the Unix getpass, ie you can provide some text for the prompt and a spinner masks the input
 * while it is typed.
 */
public class LineReader {

	public LineReader() {
		
	}

	public static final char [] readLine(InputStream arg_in, String arg_prompt) throws IOException {
		
		Spinner l_spinner = new Spinner(arg_prompt);
		
		//Returns a line of text.   A line is considered to be terminated by any one of a line 
		//feed ('\n'), a carriage return ('\r'), a carriage return followed immediately by a 
		//linefeed, or the end of the stream.   
		
		InputStream l_in = arg_in;
		char[] l_buf = new char[128];
		char[] l_buf1 = null;
		char [] l_temp = l_buf;
		int l_room = l_buf.length;
		int l_offset = 0;

		new Thread(l_spinner).start();

		while (true) {
			int l_b = l_in.read();
			switch (l_b) {
			case -1:
			case '\n':
				break;
			case '\r':
				int l_b1 = l_in.read();
				if (l_b1 != '\n' && l_b1 != -1) {
					// Not part of the line break, keep it for the next read
					if (!(l_in instanceof PushbackInputStream)) {
						l_in = new PushbackInputStream(l_in);
					}
					((PushbackInputStream) l_in).unread(l_b1);
				}
				break; /* \r\n, \r at EOF or a lone \r */
			default:
				if (--l_room < 0) {
					l_buf = new char[l_offset + 128];
					l_room = l_buf.length - l_offset - 1;
					System.arraycopy(l_temp, 0, l_buf, 0, l_offset);
					//Zero out this buffer
					Arrays.fill(l_temp, ' ');
					l_temp = l_buf;

				}
				l_buf[l_offset++] = (char) l_b;
				continue;
			}
			break; /* EOL */
		}
		l_spinner.halt();
		if (l_offset == 0) {
			return null;
		}
		l_buf1 = new char[l_offset];
		System.arraycopy(l_buf, 0, l_buf1, 0, l_offset);
		//Zero out this buffer
		Arrays.fill(l_buf, ' ');
		return l_buf1;
	}
}
