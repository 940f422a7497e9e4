/*
 * Runs four sample parses, printing a label before each construction and the serialize output
 * after it, so the rebuilt text can be compared with the input by eye. Only the constructor and
 * serialize are used, so the expansion and null result of getResponses are not exercised here.
 */
package com.velronia.commons.util.net.imap.server;

import unnamed.StringDecoder;

public class ResponseParserDemo {

	public static void main(String[] args) {
		
		System.out.print (StringDecoder.decode(""));
		// Constructing the parser does all the parsing; serialize only rebuilds text from the
		// stored items.
		ResponseParser parser = new ResponseParser (StringDecoder.decode(""));
		System.out.println (StringDecoder.decode(""));
		System.out.println (StringDecoder.decode("") + parser.serialize());
		System.out.println (StringDecoder.decode(""));

		
		System.out.print (StringDecoder.decode(""));
		parser = new ResponseParser (StringDecoder.decode(""));
		System.out.println (StringDecoder.decode(""));
		System.out.println (StringDecoder.decode("") + parser.serialize());
		System.out.println (StringDecoder.decode(""));

		
		System.out.print (StringDecoder.decode(""));
		parser = new ResponseParser (StringDecoder.decode(""));
		System.out.println (StringDecoder.decode(""));
		System.out.println (StringDecoder.decode("") + parser.serialize());
		
		System.out.print (StringDecoder.decode(""));
		parser = new ResponseParser (StringDecoder.decode(""));
		System.out.println (StringDecoder.decode(""));
		System.out.println (StringDecoder.decode("") + parser.serialize());

	}

}
