/*
 * Builds a CidrMatcher for each of six pairs of decoded network and address strings and asserts
 * whether the address matches. The third and fifth pairs must not match, and the rest must. setUp
 * and tearDown only delegate to TestCase.
 */
package com.velronia.http;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class CidrMatcherTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testMatches() {
		String cidr = StringDecoder.decode("");
		String ip   = StringDecoder.decode("");
		// Each case constructs a new matcher, so no state carries over between pairs.
		assertTrue(new CidrMatcher(cidr).matches(ip));
		
		cidr = StringDecoder.decode("");
		ip   = StringDecoder.decode("");
		assertTrue(new CidrMatcher(cidr).matches(ip));

		cidr = StringDecoder.decode("");
		ip   = StringDecoder.decode("");
		assertFalse(new CidrMatcher(cidr).matches(ip));

		cidr = StringDecoder.decode("");
		ip   = StringDecoder.decode("");
		assertTrue(new CidrMatcher(cidr).matches(ip));
		
		cidr = StringDecoder.decode("");
		ip   = StringDecoder.decode("");
		assertFalse(new CidrMatcher(cidr).matches(ip));

		cidr = StringDecoder.decode("");
		ip   = StringDecoder.decode("");
		assertTrue(new CidrMatcher(cidr).matches(ip));
	}
}
