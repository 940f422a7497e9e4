/*
 * Builds four ConnectionInfo objects from sample strings, each with the same second argument 25,
 * and checks each one's buffer field and totalBytes count against expected strings; setUp and
 * tearDown only call the TestCase defaults.
 */
package com.velronia.http.util;

import unnamed.StringDecoder;

import junit.framework.TestCase;

public class StringRoundTripTest extends TestCase {
	
	/**
	 * <p>
	 * Checks the buffer and the byte count of connection infos built from sample strings.
	 */
	public void testRoundTrip() {
		ConnectionInfo ci = null;
		
		ci = new ConnectionInfo(StringDecoder.decode(""), 25);
		assertEquals(StringDecoder.decode(""), ci.buffer);
		// totalBytes is concatenated onto an empty string, so the count is compared as text rather
		// than as a number.
		assertEquals(StringDecoder.decode(""), "" + ci.totalBytes);
		
		ci = new ConnectionInfo(StringDecoder.decode(""), 25);
		assertEquals(StringDecoder.decode(""), ci.buffer);
		assertEquals(StringDecoder.decode(""), "" + ci.totalBytes);

		ci = new ConnectionInfo(StringDecoder.decode(""), 25);
		assertEquals(StringDecoder.decode(""), ci.buffer);
		assertEquals(StringDecoder.decode(""), "" + ci.totalBytes);

		ci = new ConnectionInfo(StringDecoder.decode(""), 25);
		assertEquals(StringDecoder.decode(""), ci.buffer);
		assertEquals(StringDecoder.decode(""), "" + ci.totalBytes);
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
