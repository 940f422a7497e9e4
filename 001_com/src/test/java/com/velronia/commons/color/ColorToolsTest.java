/*
 * JUnit 3 test of ColorTools hex round trips. It tints hex strings at several lighten and darken
 * factors and compares the results with expected hex values, and it checks that a factor of 1
 * leaves a color unchanged in both directions. It also checks that parseHex returns null for one
 * input and black or white for two others.
 */
package com.velronia.commons.color;

import java.awt.Color;

import junit.framework.TestCase;

public class ColorToolsTest extends TestCase {
	public void testTintSequence(){
		ColorTools tools = new ColorTools();


		String origColor = unnamed.StringDecoder.decode("");
		// S 0.9 moves each channel 10% of the way toward 255, truncated, before toHex formats the
		// result.
		String brighterHex = tools.toHex(tools.tint(origColor,0.9f,true));
		assertEquals(unnamed.StringDecoder.decode(""), brighterHex);
		
		brighterHex = tools.toHex(tools.tint(origColor,0.5f,true));
		assertEquals(unnamed.StringDecoder.decode(""), brighterHex);

		brighterHex = tools.toHex(tools.tint(origColor,0.3f,true));
		assertEquals(unnamed.StringDecoder.decode(""), brighterHex);

		
		// Lighter, darker
		brighterHex = tools.toHex(tools.tint(origColor,1f,true));
		String darker = tools.toHex(tools.tint(brighterHex, 1f,false));
		assertEquals(brighterHex,darker);

		// S 0 adds the whole distance, c + (255 - c) = 255, so the result is white, and darkening
		// white by 1 keeps it white.
		darker = tools.toHex(tools.tint(origColor, 0.0f, true));
		String lighter = tools.toHex(tools.tint(darker, 1f, false));
		assertEquals(darker, lighter);
		

		origColor = unnamed.StringDecoder.decode("");
		// Darkening multiplies each channel by S and rounds, e.g. 200 at 0.5 gives 100.
		brighterHex = tools.toHex(tools.tint(origColor,0.5f,false));
		assertEquals(unnamed.StringDecoder.decode(""), brighterHex);

		brighterHex = tools.toHex(tools.tint(origColor,0.8f,false));
		assertEquals(unnamed.StringDecoder.decode(""), brighterHex);

		System.out.println(unnamed.StringDecoder.decode("") + origColor + unnamed.StringDecoder.decode("") + brighterHex);
		
		brighterHex = tools.toHex(tools.tint(origColor,0.9f,false));
		assertEquals(unnamed.StringDecoder.decode(""), brighterHex);

		System.out.println(unnamed.StringDecoder.decode("") + origColor + unnamed.StringDecoder.decode("") + brighterHex);

	}
	
	/**
	 * Only defers to the TestCase base class; the tests need no shared fixture.
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void testParseColor(){
		ColorTools tools = new ColorTools();
		Color c = tools.parseHex(unnamed.StringDecoder.decode(""));
		assertNull(c);
		
		c = tools.parseHex(unnamed.StringDecoder.decode(""));
		assertEquals(Color.BLACK,c);
		
		c = tools.parseHex(unnamed.StringDecoder.decode(""));
		assertEquals(Color.WHITE,c);
	}
	
	
}
