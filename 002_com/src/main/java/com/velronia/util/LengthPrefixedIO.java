package com.velronia.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes the header fields of an upload chunk: numbers as variable-length integers (7 bits a byte), texts length-prefixed UTF-8. */
public class LengthPrefixedIO {

	public static void writeVarInt(OutputStream out, long value) throws IOException {
		long v = value;
		while ((v & ~0x7FL) != 0) {
			out.write((int) ((v & 0x7F) | 0x80));
			v >>>= 7;
		}
		out.write((int) v);
	}

	public static void writeString(OutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeVarInt(out, b.length);
		out.write(b);
	}
}
