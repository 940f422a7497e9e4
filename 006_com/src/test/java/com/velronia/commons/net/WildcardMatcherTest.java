/*
 * Tests CidrRange by building six ranges, each from a pattern string, and asserting whether each
 * range's contains accepts one candidate string.
 */
package com.velronia.commons.net;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class WildcardMatcherTest extends TestCase {
	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * The cases are independent: each pattern gets a fresh CidrRange, so changing one expectation
	 * touches no other case.
	 */
	public void testWildcardMatching() {
		String p1 = StringDecoder.decode(""); String t1 = StringDecoder.decode("");
		CidrRange wm1 = new CidrRange(p1);
		assertTrue(wm1.contains(t1));
		
		String p2 = StringDecoder.decode(""); String t2 = StringDecoder.decode("");
		CidrRange wm2 = new CidrRange(p2);
		assertTrue(wm2.contains(t2));

		// This case and the fifth expect contains to return false, so they cover the non-matching
		// path, while the other four expect a match.
		String p3 = StringDecoder.decode(""); String t3 = StringDecoder.decode("");
		CidrRange wm3 = new CidrRange(p3);
		assertFalse(wm3.contains(t3));
		
		String p4 = StringDecoder.decode(""); String t4 = StringDecoder.decode("");
		CidrRange wm4 = new CidrRange(p4);
		assertTrue(wm4.contains(t4));
		
		String p5 = StringDecoder.decode(""); String t5 = StringDecoder.decode("");
		CidrRange wm5 = new CidrRange(p5);
		assertFalse(wm5.contains(t5));
		
		String p6 = StringDecoder.decode(""); String t6 = StringDecoder.decode("");
		CidrRange wm6 = new CidrRange(p6);
		assertTrue(wm6.contains(t6));
	}
}
