/*
 * Prints a string's bytes under two encodings so they can be compared. main builds a word, encodes
 * it once with the charset named in the call and once with the platform default, decodes the first
 * result back to a string and prints it. It then uses dumpBytes to list each byte array, one line
 * per byte.
 */
package com.velronia.xeams;

import com.velronia.xeams.commands.ByteFormatter;

import java.io.UnsupportedEncodingException;

import unnamed.StringDecoder;

public class HexDumpTool {
	
	/**
	 * Prints one line per byte: the header, the byte's index and the byte as rendered by
	 * ByteFormatter, with decoded separator text between them. An empty array prints nothing.
	 */
	public static void dumpBytes(byte[] bytes, String header) {
		for (int i=0; i<bytes.length; i++) {
			System.out.println(header + StringDecoder.decode("") + i + StringDecoder.decode("") + StringDecoder.decode("") + ByteFormatter.format(bytes[i]));		
		}
	}
	
	public static void main (String args[]) {
		System.out.println(System.getProperty(StringDecoder.decode("")));
		String word = new String(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + word);
		System.out.println();

		try {
			// An UnsupportedEncodingException from either charset-named call jumps to the catch,
			// so nothing after the failing line is printed.
			byte[] defaultBytes = word.getBytes("");
			byte[] defaultEncodedBytes = word.getBytes();
			String convertedString = new String(defaultBytes, "");
			System.out.println(StringDecoder.decode("") + convertedString);
			System.out.println();

			dumpBytes(defaultBytes, StringDecoder.decode(""));
			System.out.println();
			dumpBytes(defaultEncodedBytes, StringDecoder.decode(""));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
	}
}
