/*
 * JUnit 3 test of RouteRules.matchRoute over fixed pairs of from and to values. It first sets a
 * system property, then runs each case in turn through RouteRules.getInstance(). Each case checks
 * for an exact expected result or for null, and one case checks the result in two parts, its
 * ending and its remaining prefix. Null results are compared with assertEquals, which passes only
 * when matchRoute returns exactly null.
 */
package com.velronia.commons.net.mail;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Tests for RouteRules.matchRoute.
 */
public class SubstringExtractionTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Tests RouteRules.matchRoute with various combinations of input
	 */
	public void testExtractSubstring() {

		
		// The property is set before the first getInstance call, so it is in place if RouteRules
		// reads it when building the instance, and it stays set after the test ends.
		System.setProperty(StringDecoder.revert(""),StringDecoder.revert(""));

		String firstUnused = StringDecoder.revert("");
		String secondUnused = StringDecoder.revert("");
		String routePrefix = null;
		
		
		String from;
		String resultTo;
		String gotResult;

		from = StringDecoder.revert("");
		resultTo = StringDecoder.revert("");
		gotResult = RouteRules.getInstance().matchRoute(from, resultTo);
		assertTrue(gotResult.endsWith(StringDecoder.revert("")));
		// Everything but the last four chars must appear within a fixed string, so more than one
		// result can pass; a result shorter than four chars would throw here.
		assertTrue(StringDecoder.revert("").contains(gotResult.substring(0, gotResult.length()-4)));

		from = StringDecoder.revert("");
		resultTo = StringDecoder.revert("");
		assertEquals(null, RouteRules.getInstance().matchRoute(from, resultTo));

		from = StringDecoder.revert("");
		resultTo = StringDecoder.revert("");
		gotResult = RouteRules.getInstance().matchRoute(from, resultTo);
		assertEquals(StringDecoder.revert(""), gotResult);

		from = StringDecoder.revert("");
		resultTo = StringDecoder.revert("");
		gotResult = RouteRules.getInstance().matchRoute(from, resultTo);
		assertEquals(StringDecoder.revert(""), gotResult);

		from = StringDecoder.revert("");
		resultTo = StringDecoder.revert("");
		gotResult = RouteRules.getInstance().matchRoute(from, resultTo);
		assertEquals(StringDecoder.revert(""), gotResult);

		// This case passes the empty literal as from, and matchRoute must find no route for it.
		from = "";
		resultTo = StringDecoder.revert("");
		assertEquals(null, RouteRules.getInstance().matchRoute(from, resultTo));

		from = StringDecoder.revert("");
		resultTo = StringDecoder.revert("");
		assertEquals(null, RouteRules.getInstance().matchRoute(from, resultTo));

		from = StringDecoder.revert("");
		resultTo = StringDecoder.revert("");
		assertEquals(null, RouteRules.getInstance().matchRoute(from, resultTo));

		from = StringDecoder.revert("");
		resultTo = StringDecoder.revert("");
		gotResult = RouteRules.getInstance().matchRoute(from, resultTo);
		assertEquals(StringDecoder.revert(""), gotResult);

	}
}
