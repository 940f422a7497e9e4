package com.velronia.ajaxfe.client;

/**
 * 
 * This class is for Base 64 encoding/decoding
 *
 */
public class Base64 {
	/** Encoding alphabet */
	private static char encodeTable[] = unnamed.b.g("").toCharArray();
	private static byte decodeTable[] = new byte[256];

	/** Fill decode table */
	static {
		int i = 0;
		for (i = 0; i < 256; i++) {
			decodeTable[i] = (byte) -1;
		}
		for ( i = 'A'; i <= 'Z'; i++) {
			decodeTable[i] = (byte) (i - 'A');
		}
		for (i = 'a'; i <= 'z'; i++) {
			decodeTable[i] = (byte) (26 + i - 'a');
		}
		for (i = '0'; i <= '9'; i++) {
			decodeTable[i] = (byte) (52 + i - '0');
		}
		decodeTable['+'] = 62;
		decodeTable['/'] = 63;
	}

	/**
	 * Decode a char array of characters into an array of bytes, using Base 64
	 * algorithm
	 *
	 * @param buffer
	 *            Buffer containing characters to be decoded
	 * @return buffer Buffer containing decoded content in an array of bytes
	 */
	public static byte[] decode(char[] buffer) {
		int length = buffer.length;
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] > 255 || decodeTable[buffer[i]] < 0) {
				--length;
			}
		}
		int newLen = (length / 4) * 3;
		if ((length % 4) == 3) {
			newLen += 2;
		}
		if ((length % 4) == 2) {
			newLen += 1;
		}
		byte[] out = new byte[newLen];
		int shift = 0;
		// Number of bits to be shifted.
		int accum = 0;
		// Collect bits into this buffer.
		int index = 0;
		for (int i = 0; i < buffer.length; i++) {
			byte value = (buffer[i] > 255) ? ((byte) -1) : decodeTable[buffer[i]];
			if (value >= 0) {
				// Skip over non-code.
				shift += 6;
				// Output least significant byte.
				accum <<= 6;
				accum |= value;
				if (shift >= 8) {
					shift -= 8;
					out[index++] = (byte) ((accum >> shift) & 0xff);
				}
			}
		}
		if (index != out.length) {
			throw new Error(unnamed.b.g("") + index
					+ unnamed.b.g("") + out.length + unnamed.b.g(""));
		}
		return out;
	}

	/**
	 * Encode an array of bytes into an array of characters using Base 64
	 * algorithm
	 *
	 * @param buffer
	 *            Buffer containing bytes to be encoded
	 * @return buffer Buffer containing encoded content in an array of characters
	 */
	public static char[] encode(byte[] buffer) {
		char[] out = new char[((buffer.length + 2) / 3) * 4];
		int i = 0;
		int index = 0;

		while (i < buffer.length) {
			boolean quad = false;
			boolean trip = false;
			int val = (0xFF & (int) buffer[i]);
			val <<= 8;
			if ((i + 1) < buffer.length) {
				val |= (0xFF & (int) buffer[i + 1]);
				trip = true;
			}
			val <<= 8;
			if ((i + 2) < buffer.length) {
				val |= (0xFF & (int) buffer[i + 2]);
				quad = true;
			}
			out[index + 3] = encodeTable[(quad ? (val & 0x3F) : 64)];
			val >>= 6;
			out[index + 2] = encodeTable[(trip ? (val & 0x3F) : 64)];
			val >>= 6;
			out[index + 1] = encodeTable[val & 0x3F];
			val >>= 6;
			out[index + 0] = encodeTable[val & 0x3F];
			i += 3;
			index += 4;
		}
		return out;
	}
}
