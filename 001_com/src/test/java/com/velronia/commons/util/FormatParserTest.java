/*
 * Round-trips one record through FormatParser: format packs a text, an empty second text, 50, 3
 * and a flag into one string, and parse splits that string back into five StringBuffers. The test
 * expects parse to return 1 and each checked field to match its input.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

/**
 * To test format parser.
 * @see junit.framework.TestCase
 */

public class FormatParserTest extends TestCase {
	private static final String sampleText = "Example Holdings Ltd.";
	private static final String emptyText = "";
	
	public void testParse(){
		FormatParser parser = new FormatParser();
		String state = parser.format(sampleText, emptyText, 50, 3, true);
		StringBuffer stextEntry = new StringBuffer();
		StringBuffer number1Entry = new StringBuffer();
		StringBuffer instanceEntry = new StringBuffer();
		StringBuffer id3DEntry = new StringBuffer();
		StringBuffer number1StateEntry = new StringBuffer();
		// The asserts expect the first, second, fourth and fifth buffers to hold the four format
		// inputs in order; the third buffer is not checked.
		assertEquals(1, parser.parse(state, stextEntry, number1Entry, instanceEntry, id3DEntry, number1StateEntry ));
				
		assertEquals(sampleText, stextEntry.toString());
		assertEquals(emptyText, number1Entry.toString());
		// Numeric fields come back as text, so non-numeric output makes Integer.parseInt throw and
		// errors the test.
		assertEquals(50, Integer.parseInt(id3DEntry.toString()));
		assertEquals(3, Integer.parseInt(number1StateEntry.toString()));
		//@todo check instance entry

		System.out.println(state);
	}
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
}
