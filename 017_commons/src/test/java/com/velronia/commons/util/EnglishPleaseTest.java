/*
 * Runs EnglishPlease.ensure on three inputs: one it must reject with VelroniaException, one whose
 * accented Latin letters must become plain ASCII, and one English string it must return unchanged.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import junit.framework.TestCase;

/**
 * Test for EnglishPlease
 */
public class EnglishPleaseTest extends TestCase {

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

	/*
	 * Test for String ensure(String)
	 */
	public void testEnsure() {
		EnglishPlease ep = new EnglishPlease();
		
		String actual = "", input, expected;
		
		// Test one
		input = "hτ";
		expected = "ht";
		
		// Reaching fail means ensure accepted a character it could not map, so only the exception
		// path passes.
		try {
			actual = ep.ensure(input);
			fail("This should have failed for non-English characters");
		} catch (VelroniaException e) {
			//  Pass
		}
		
		// Test two
		input = "héllōá ÖŸ";
		expected = "helloa OY";
		try {
			actual = ep.ensure(input);
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
		// If ensure had thrown, fail would already have ended the test, so actual here always
		// comes from this input.
		assertEquals(expected, actual);


		// Test with English only input
		input = "Mixed Characters, Inc.";
		expected = "Mixed Characters, Inc.";
		try {
			actual = ep.ensure(input);
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
		assertEquals(expected, actual);
		
	}

}
