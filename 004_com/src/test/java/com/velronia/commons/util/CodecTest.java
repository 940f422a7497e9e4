/*
 * Exercises AsciiNormalizer.toAscii with three fixed inputs: the first must throw
 * VelroniaException, and the other two must convert to expected strings.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class CodecTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testRoundTrip() {
		String t="";
		AsciiNormalizer normalizer=new AsciiNormalizer();
		try {
			t = normalizer.toAscii(StringDecoder.decode(""));
			// Reaching this line means toAscii accepted the input, so the empty catch below is the
			// passing path.
			fail(StringDecoder.decode(""));
		} catch (VelroniaException e) {
		}
		try {
			t = normalizer.toAscii(StringDecoder.decode(""));
			assertEquals(StringDecoder.decode(""),t);
		} catch (VelroniaException e) {
			// An exception here fails the test with its message.
			fail(e.getMessage());
			
		}
		try {
			t = normalizer.toAscii(StringDecoder.decode(""));
			assertEquals(StringDecoder.decode(""),t);
		} catch (VelroniaException e) {
			fail(e.getMessage());
			
		}
	}

}
