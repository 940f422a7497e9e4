/*
 * Declares a matched pair of string-to-string methods, one to encode text and one to decode it.
 */
package com.velronia.commons.net.mail;

public interface TextCodec2 {
	public String decodeText(String message);
	public String encodeText(String message);
}
