/*
 * Encodes and decodes length-prefixed UTF-8 strings and integers on raw streams. The writers turn
 * numbers into bytes with ByteConverter, while the readers decode them through DeltaCodec.
 * readString takes its length prefix from readInt, which is the read counterpart of the writeInt
 * call that writeString uses for its prefix.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.DeltaCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.StringTable;

public class DataStreams {

	/**
	 * Writes the string as UTF-8 bytes, preceded by their length.
	 */
	public static void writeString(OutputStream out, String s) throws IOException {
		// The prefix counts encoded bytes, not characters: "é" gives a length of 2.
		byte[] bytes = s.getBytes("UTF-8");
		DataStreams.writeInt(out, bytes.length);
		out.write(bytes);
	}
	
	public static long readLong(InputStream in) throws VelroniaException, IOException {
		// Each call builds its own DeltaCodec instead of sharing one between reads.
		DeltaCodec dlt = new DeltaCodec();
		return dlt.readLong(in);
	}

	public static int readInt(InputStream in) throws VelroniaException, IOException {
		DeltaCodec dlt = new DeltaCodec();
		return dlt.readInt(in);
	}
	
	public static void writeInt(OutputStream out, int n) throws IOException {
		byte[] bytes = ByteConverter.intToBytes(n);
		out.write(bytes);
	}


	public static void writeLong(OutputStream out, long n) throws IOException {
		byte[] bytes = ByteConverter.longToBytes(n);
		out.write(bytes);
	}
	
	/** Reads a length-prefixed string in UTF-8 encoding.
	 */
	public static String readString(InputStream in) throws IOException, VelroniaException {
		int len = readInt(in);
		// A negative prefix cannot be a byte count, so it is rejected before any bytes are read.
		if (len < 0) {
			throw new VelroniaException("Invalid string length: " + len);
		}

		// The starting capacity is capped at 8192, so a large claimed length does not allocate its
		// full size before the bytes arrive; the buffer grows as bytes are written.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(len, 8192));
		int index = 0;
		while (index < len) {
			int b = in.read();
			// End of stream before len bytes means the string is cut short. The message reports
			// the expected length and the 1-based position that failed: len 10 with 3 bytes
			// already read reports 4.
			if (b == -1) {
				throw new VelroniaException(
						StringTable.decode("")
								+ len
                                + StringTable.decode("")
								+ (index + 1));
			}
			bytes.write(b);
			index++;
		}
		
		String s = new String(bytes.toByteArray(), "UTF-8");
		return s;
	}


}
