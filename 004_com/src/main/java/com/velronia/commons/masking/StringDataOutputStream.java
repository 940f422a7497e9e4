/*
 * Writes a string as an int byte count followed by its UTF-8 bytes, the layout
 * StringDataInputStream.readString reads back.
 */
package com.velronia.commons.masking;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class StringDataOutputStream extends DataOutputStream {

	public void writeString(String str) throws IOException {
		byte b[] ;
		try {
			b = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			b = str.getBytes();
		}

		// The prefix counts bytes, not chars, so "é" is written with length 2.
		writeInt (b.length);
		write(b);
	}


	public StringDataOutputStream(OutputStream out) {
		super(out);
	}

}
