package com.velronia.commons.util;

/**
 * <p>
 * Base64 decoding on a char array. Characters that are not part of the Base64 alphabet are skipped.
 */

public final class Base64Decoder {

	/** Mapping table from Base64 characters to 6-bit nibbles. */
	private static byte[] MAP2;
	static {
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
		// The table covers every char up to 255 so they index it directly. -1 marks characters
		// outside the alphabet, '=' included.
		MAP2 = new byte[256];
		for (int i=0; i<MAP2.length; i++) {
			MAP2[i] = -1;
		}
		for (int i=65; i<=90; i++) {
			MAP2[i] = (byte)(i-65);
		}
		for (int i=97; i<=122; i++) {
			MAP2[i] = (byte)(i+26-97);
		}
		for (int i=48; i<=57; i++) {
			MAP2[i] = (byte)(i+52-48);
		}
		MAP2['+'] = 62;
		MAP2['/'] = 63;
	}

	/**
	 * Decodes a byte array from Base64 format.
	 * @param in  A character array containing the Base64 encoded data.
	 * @return  An array containing the decoded data bytes.
	 * @throws  Error If the number of decoded bytes does not match the calculated length.
	 */
	public static byte[] decode(char[] in) {

		// If any characters that are not in the base64 alphabet exist in the input, they should be discarded. [See
		// RFC2045] 6.8. Base64 Content-Transfer-Encoding 
		int iLen = in.length;
		for (int i = 0; i < in.length; i++) {
			// Chars above 255 are checked first so they never index past the table.
			if (in[i] > 255 || MAP2[in[i]] < 0) {
				iLen--;
			}
		}
		// 6 valid chars hold 36 bits, which is 6/4*3 = 3 bytes plus 1 for remainder 2, so 4 bytes.
		// A remainder of 1 adds no byte.
		int oLen = iLen / 4 * 3;
		if ((iLen%4) == 3) {
			oLen += 2;
		}
		if ((iLen%4) == 2) {
			oLen++;
		}
		
		byte[] out = new byte[oLen];
		// Bits pending in the accumulator
		int bits = 0;
		int accum = 0;
		int op = 0;
		for (int ip = 0; ip < in.length; ip++) {
			byte b = in[ip] > 255 ? (byte)-1 : MAP2[in[ip]];
			if (b >= 0) {
				// Only the low bits matter; the byte cast drops older bits even after the int
				// overflows.
				accum = (accum << 6) | b;
				bits += 6;
				if (bits >= 8) {
					bits -= 8;
					out[op++] = (byte)(accum >> bits);
				}
			}
		}
		if (op != out.length) {
			throw new Error("Miscalculated data length (wrote " + op + " instead of " + out.length + ")");
		}
		return out;
	}
}
