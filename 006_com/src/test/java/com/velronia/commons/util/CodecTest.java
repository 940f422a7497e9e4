/*
 * Checks RequestLimiter's singleton helpers against decoded expected values: stripSuffix on two
 * inputs and on null, and typeNameFor on three inputs, two of which must map to an empty string.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class CodecTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testDecode() {
		assertEquals(StringDecoder.decode(""), RequestLimiter.getInstance().stripSuffix(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), RequestLimiter.getInstance().stripSuffix(StringDecoder.decode("")));
		// A null argument must not throw and must yield an empty string.
		assertEquals("", RequestLimiter.getInstance().stripSuffix(null));
	}

	public void testEncode() {
		assertEquals(StringDecoder.decode(""), RequestLimiter.getInstance().typeNameFor(StringDecoder.decode("")));
		assertEquals("", RequestLimiter.getInstance().typeNameFor(StringDecoder.decode("")));
		assertEquals("", RequestLimiter.getInstance().typeNameFor(StringDecoder.decode("")));
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
