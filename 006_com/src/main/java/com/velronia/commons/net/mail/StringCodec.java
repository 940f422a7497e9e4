/*
 * Two-way text conversion: decode reverses what encode produces.
 */
package com.velronia.commons.net.mail;

public interface StringCodec {
	public String decode(String encodedText);
	
	public String encode(String text);
}
