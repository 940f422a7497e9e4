package com.velronia.commons.dkim;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
* A stream wrapper that drops everything up to and including the first
* blank line (the message header) and passes only the message body through.
*/
public class BodyOnlyOutputStream extends FilterOutputStream {

	boolean skipping = true;
	byte[] terminator = "\r\n\r\n".getBytes();
	int matchIndex = 0;

	public BodyOnlyOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (skipping) {
			// Look for the blank line that ends the header
			for (int i = off; i < off + len; i++) {
				if (b[i] == terminator[matchIndex]) {
					matchIndex++;
					if (matchIndex == terminator.length) {
						skipping = false;

						if ((off + len - i - 1) > 0) {
							out.write(b, i + 1, off + len - i - 1);
						}
						break;
					}
				} else {
					matchIndex = 0;
				}
			}
		} else {
			out.write(b, off, len);
		}
	}

	@Override
	public void write(int b) throws IOException {
		if (skipping) {
			// Look for the blank line that ends the header
			if (terminator[matchIndex] == b) {
				matchIndex++;
				if (matchIndex == terminator.length) {
					skipping = false;
				}
			} else {
				matchIndex = 0;
			}
		} else {
			out.write(b);
		}
	}

}
