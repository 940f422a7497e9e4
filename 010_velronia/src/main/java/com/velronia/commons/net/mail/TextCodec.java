package com.velronia.commons.net.mail;

/**
 * Encodes and decodes text values.
 */
public interface TextCodec {
	/**
	 * Encodes the specified value
	 * @param value The value to encode
	 * @return The encoded value
	 */
	public String encodeValue(String value);
	/**
	 * Takes an encoded value and decodes it
	 * @param value The values to decode
	 * @return The plain text value
	 */
	public String decodeValue(String value);
}
