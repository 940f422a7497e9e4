package com.velronia.console;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

/**
 * The Class PasswordReader. The method {@link #readPassword(InputStream,String)} provides
 * an input prompt and prints characters at regular interval until user
 * presses Enter Key or '\r' This allows user to hide the password
 * characters typed.
 * 
 *
 */
public class PasswordReader {

	/**
	 * 
	 * @param in
	 *            The input stream
	 * @param prompt
	 *            Prompt for user to type password
	 * @return The array of character where the password is
	 * @exception IOException
	 *                If an I/O error occurs.
	 */
	static public final char[] readPassword(InputStream in, String prompt)
			throws IOException {
		// instantiate a new thread
		AsteriskPrinter maskingThread = new AsteriskPrinter(prompt);
		// start the thread
		new Thread(maskingThread).start();

		char[] readBuf = new char[128], oldbuf;
		int count = 0, len = readBuf.length;

		int b = 0;
		readLoop:
		while (true) {
			b = in.read();
            switch (b) {
                case -1:
                case '\n':
                    break readLoop;
                case '\r':
                    int b2 = in.read();
                    if (b2 != '\n' && b2 != -1) {
                        if (!(in instanceof PushbackInputStream)) {
                            in = new PushbackInputStream(in);
                        }
                        ((PushbackInputStream) in).unread(b2);
                    }
                    else {
                        break readLoop;
                    }
                    // a lone '\r' is kept as part of the password
                default:
                    if (--len < 0) {
                        len = (oldbuf = new char[128+count]).length - count - 1;
                        System.arraycopy(readBuf, 0, oldbuf, 0, count);
                        Arrays.fill(readBuf, ' ');
                        readBuf = oldbuf;
                    }
                    readBuf[count++] = (char) b;
            }
		}

		// tell the thread to stop
		maskingThread.stopPrinting();

		if (count == 0) {
			return null;
		}

        char[] ret = new char[count];
        System.arraycopy(readBuf, 0, ret, 0, count);
        Arrays.fill(readBuf, ' ');

		return ret;
	}

}
