/*
 * JUnit 3 test of AsciiNormalizer.toAsciiOrThrow. The first input must be rejected with a
 * VelroniaException, and the next two must convert to exact expected strings, where a
 * VelroniaException fails the test.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class StringCipherTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testEncodeDecode() {
		AsciiNormalizer cipher = new AsciiNormalizer();

		String original = "";
		String expected = "";

		original = StringDecoder.d("");
		try {
			original = cipher.toAsciiOrThrow(original);
			// fail throws an AssertionFailedError, which is an Error, so the VelroniaException
			// catch below does not hide an input that was wrongly accepted.
			fail(StringDecoder.d(""));
		} catch (VelroniaException e) {
			// Expected
		}

		// Each case reassigns original before converting, so a result from one case never feeds
		// the next.
		original = StringDecoder.d("");
		expected = StringDecoder.d("");
		try {
			original = cipher.toAsciiOrThrow(original);
			assertEquals(expected, original);
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}

		original = StringDecoder.d("");
		expected = StringDecoder.d("");
		try {
			original = cipher.toAsciiOrThrow(original);
			assertEquals(expected, original);
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
	}
}
