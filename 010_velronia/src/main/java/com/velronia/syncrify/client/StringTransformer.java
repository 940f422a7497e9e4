/*
 * Pairs an encode and a decode method, each mapping one string to another.
 */
package com.velronia.syncrify.client;

public interface StringTransformer {
	public String encode(String data);
	public String decode(String data);
}
