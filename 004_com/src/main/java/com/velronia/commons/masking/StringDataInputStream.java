package com.velronia.commons.masking;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper for <code>java.io.DataInputStream</code> to read <code>UTF-8</code> strings.
 * 
 * <p>
 * The encoded format of a <code>String</code> is:
 * <ul>
 * <li>size, an <code>int</code> denoting the number of bytes in the string</li>
 * <li>the bytes of the string encoded as <code>UTF-8</code></li>
 * </ul>
 * 
 * </p>
 */
public class StringDataInputStream extends DataInputStream {

	public StringDataInputStream(InputStream in) {
		super(in);
	}

	public String readString() throws IOException {

		int len = readInt();
		if (len > 5 * 1024 * 1024) {
			throw new IOException(unnamed.h.k("") + len);
		}

		// Read in bytes and make a string out of it
		byte b[] = new byte[len];
		readFully(b, 0, len);
		return new String (b, "UTF-8");
	}

}
