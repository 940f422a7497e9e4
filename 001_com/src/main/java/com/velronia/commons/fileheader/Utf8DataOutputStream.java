package com.velronia.commons.fileheader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Data output stream that writes strings as length-prefixed UTF-8 bytes.
 * 
 */
public class Utf8DataOutputStream extends DataOutputStream {

	public Utf8DataOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Writes a 4 byte integer value indicating the number of bytes being stored
	 * followed by that many bytes. If the encoding is not supported by the JVM,
	 * the default encoding is used. The reading side must decode the bytes
	 * with the same encoding.
	 * 
	 * @param s
	 *            Java String.
	 * @throws IOException
	 */
	public void writeString(String s) throws IOException {
		byte[] b = null;
		try {
			b = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException uee) {
			b = s.getBytes();
		}
		writeInt(b.length);
		write(b);
	}
}
