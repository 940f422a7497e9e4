/*
 * Holds the shared IcapResponseParser, built when getInstance first loads this class.
 */
package com.velronia.icapclient.impl.parser;

class IcapResponseParserHolder {

	/**
	 * Hidden constructor
	 */
	private IcapResponseParserHolder(){}
	
	final static IcapResponseParser INSTANCE = new IcapResponseParser();
}
