package com.velronia.syncrify.client;

/**
 * Declares two string conversions, encode and decode, between plain and encoded text.
 */
public interface StringCodec {
	public String encode(String decodedText);

	public String decode(String encodedText);
}
