package com.velronia.common.util.encoding.codec;

import java.util.Base64;

/** Base64 coding of byte arrays, written from the members Base64Files calls. */
public class Codec {

	/** Encodes (true) or decodes (false) Base64; encoded lines are 76 characters, MIME style. */
	public static byte[] transform(byte[] data, boolean encode) {
		return encode ? Base64.getMimeEncoder().encode(data) : decode(data);
	}

	public static byte[] decode(byte[] data) {
		return Base64.getMimeDecoder().decode(data);
	}
}
