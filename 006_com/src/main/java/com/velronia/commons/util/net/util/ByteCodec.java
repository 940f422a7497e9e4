package com.velronia.commons.util.net.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * Byte-array encodings used when files are written encoded or compressed: Base64, and GZIP
 * compression optionally followed by Base64.
 */
public class ByteCodec {

	/** The Base64 form of the bytes. */
	public static byte[] encodeBytes(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	/** The bytes GZIP-compressed; in Base64 when <code>encode</code> is true. */
	public static byte[] compressBytes(byte[] data, boolean encode) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(data);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return encode ? encodeBytes(out.toByteArray()) : out.toByteArray();
	}
}
