/*
 * Pairs a decode and an encode operation on strings.
 */
package com.velronia.commons.net.mail;

public interface TextCodec {
	String decode (String encoded);
    String encode (String decoded);
}
