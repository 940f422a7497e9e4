/*
 * Prints one decoded message to standard output and does nothing else.
 */
package com.velronia.icap;

import unnamed.StringDecoder;

public class IcapSample {

	public static void main(String[] args) {
		System.out.println(StringDecoder.decode(""));
	}

}
