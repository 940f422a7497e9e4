/*
 * Pairs an encode and a decode operation on strings.
 */
package com.velronia.mail.convert;

public interface StringCodec {
	public String encode(String plain);
	public String decode(String encoded);
}
