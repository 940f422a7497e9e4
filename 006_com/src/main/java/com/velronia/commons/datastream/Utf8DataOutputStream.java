package com.velronia.commons.datastream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class Utf8DataOutputStream extends DataOutputStream {

	public Utf8DataOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Writes out length of the string in bytes followed by the UTF-8 encoded
	 * sequence of the string itself. Notes that the length is NOT in characters
	 * but the number of bytes for the encoded string representation. 
	 */
	public void writeString(String value) throws IOException {
		byte[] data;
		
		try {
			data = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Default to using platform default
			data = value.getBytes(); 
		}
		this.writeInt(data.length);
		
		write(data);
	}

}
