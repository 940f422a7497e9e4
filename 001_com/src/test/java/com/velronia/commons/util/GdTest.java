/*
 * Runs AccentStripper.requireAscii on three inputs. The first must throw VelroniaException, and
 * the next two must convert without throwing and equal their expected strings.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

/**
 * Tests the conversion done by AccentStripper.
 *
 * @see junit.framework.TestCase
 */

public class GdTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void testConversion(){
		AccentStripper jvu = new AccentStripper();
		String out = "";
		String input = StringDecoder.decode("");
		String expected = "";
		try {
			out = jvu.requireAscii(input);
			// This line is reached only if requireAscii returns normally, so catching
			// VelroniaException is the passing path.
			fail(StringDecoder.decode(""));
		} catch (VelroniaException e) {
		// pass
		}

		// Input, expected and out are reused across cases, and each case reassigns them before
		// calling.
		input = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		try {
			out = jvu.requireAscii(input);
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
		assertEquals(expected, out);

		input = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		try {
			out = jvu.requireAscii(input);
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
		assertEquals(expected, out);
	}
}
