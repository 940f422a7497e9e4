package com.velronia.commons.datastream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utf8DataInputStream extends DataInputStream {

	public Utf8DataInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Reads a string from the input stream. First reads the length and then that size in bytes. The length is
	 * NOT in characters but the number of bytes for the encoded string representation. Lengths above 5242880
	 * bytes are rejected.
	 */
	public String readString() throws IOException {
		int length = this.readInt();
		if (length>5242880L) {
			throw new IOException(unnamed.I.d("")+length);
		}
		
		byte[] buffer = new byte[length];
		this.readFully(buffer, 0, length);
		return new String(buffer, "UTF-8");
	}
	
}
