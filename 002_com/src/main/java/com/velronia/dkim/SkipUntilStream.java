package com.velronia.dkim;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import unnamed.StringDecoder;

/**
 * Whatever is written to this stream gets written to the underlying stream after
 * a finding the first occurance of the specified pattern. Anything before the pattern
 * is ignored.
 */
public class SkipUntilStream extends FilterOutputStream {

	boolean skipping = true;
	byte [] pattern;
	int matchIndex;
	
	
	// ===========================================================================================
	@Override
	public void write(int chr) throws IOException {
		if (skipping) {
			if (pattern[matchIndex] == chr) {
				matchIndex++;
			} else {
				matchIndex = 0;
				return;
			}
			
			if (matchIndex == pattern.length) {
				skipping = false;
			}
			
			return;
		} else {
			out.write(chr);
		}
	}

	// ===========================================================================================
	public SkipUntilStream(OutputStream outputStream) {
		
		super(outputStream);

		pattern = StringDecoder.decode("").getBytes();
		matchIndex = 0;
	}
	

	// ===========================================================================================
	@Override
	public void write(byte[] receivedBuffer, int off, int len) throws IOException {

		if (skipping) {
			int index = off;
			for (index = off; index < off + len; index++) {
				if (receivedBuffer[index] == pattern[matchIndex]) {
					matchIndex++;
				} else {
					matchIndex = 0;
				}
				
				if (matchIndex == pattern.length) {
					skipping = false;
					// Pass on whatever follows the pattern in this buffer
					if (off + len - index - 1 > 0) {
						out.write(receivedBuffer, index + 1, off + len - index - 1);
					}
					return;
				}
			}
			return;
		} else {
			out.write(receivedBuffer, off, len);
		}
	}

}
