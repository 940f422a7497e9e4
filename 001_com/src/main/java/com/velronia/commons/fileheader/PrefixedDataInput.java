package com.velronia.commons.fileheader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.StringDecoder;

public class PrefixedDataInput extends DataInputStream {

	/**
	 * This method is the reverse of writeString method used while writing the
	 * data. Note: The data must have been written using writeString for this to
	 * work
	 *
	 * @return A UTF-8 string
	 * @throws IOException
	 */
	public String readString() throws IOException {
		int len;
		if ((len = readInt()) > 5242880L) {
			throw new IOException(StringDecoder.decode("") + len);
		}
		final byte[] chrs = new byte[len];
		readFully(chrs, 0, len);
		return new String(chrs, "UTF-8");
	}

	public PrefixedDataInput(InputStream out) {
		super(out);
	}
}
