/*
 * Checks ColorTools by round-tripping hex strings through tintHexString and toHexString and
 * comparing the results with expected strings. It also checks that parseHexColor rejects one input
 * and maps two others to black and white.
 */
package com.velronia.colors;

import java.awt.Color;

import junit.framework.TestCase;
import strings.StringDecoder;

public class ColorToolsTest extends TestCase {

	public void testBlendSteps() {
		ColorTools ct = new ColorTools();
		String s = StringDecoder.decode(""); 
		// With lighter set, tint moves each channel toward 255 by (1 - factor) of the gap, so 0.9
		// lightens only slightly.
		String s0 = ct.toHexString(ct.tintHexString(s, 0.9F, true));
		assertEquals(StringDecoder.decode(""), s0);

		String s1 = ct.toHexString(ct.tintHexString(s, 0.5F, true));
		assertEquals(StringDecoder.decode(""), s1);

		String s2 = ct.toHexString(ct.tintHexString(s, 0.3F, true));
		assertEquals(StringDecoder.decode(""), s2);

		// Tinting a result again with factor 1.0 towards dark should yield the same value
		s0 = s2 = ct.toHexString(ct.tintHexString(s, 1.0F, true));
		// Lightening by 1.0 leaves the color unchanged, and darkening by 1.0 multiplies each
		// channel by one, so the two strings match.
		s1 = ct.toHexString(ct.tintHexString(s2, 1.0F, false));
		assertEquals(s0, s1);

		// Again on the other end
		s0 = s2 = ct.toHexString(ct.tintHexString(s, 0.0F, true));
		// Lightening by 0.0 yields white (255 in every channel), which darkening by 1.0 keeps.
		s1 = ct.toHexString(ct.tintHexString(s2, 1.0F, false));
		assertEquals(s0, s1);

		s = StringDecoder.decode(""); 

		// Darkening multiplies each channel by the factor and rounds, so 0.5 halves each channel.
		s0 = ct.toHexString(ct.tintHexString(s, 0.5F, false));
		assertEquals(StringDecoder.decode(""), s0);

		s1 = ct.toHexString(ct.tintHexString(s, 0.8F, false));
		assertEquals(StringDecoder.decode(""), s1);
		System.out.println(StringDecoder.decode("") + s + StringDecoder.decode("") + s1);
		
		s2 = ct.toHexString(ct.tintHexString(s, 0.9F, false));
		assertEquals(StringDecoder.decode(""), s2);
		System.out.println(StringDecoder.decode("") + s + StringDecoder.decode("") + s2);

	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testParseHexColor() {
		ColorTools ct = new ColorTools();
		// parseHexColor returns null for blank input and for anything Integer.parseInt rejects in
		// base 16.
		assertNull(ct.parseHexColor(StringDecoder.decode("")));
		assertEquals(Color.BLACK, ct.parseHexColor(StringDecoder.decode("")));
		assertEquals(Color.WHITE, ct.parseHexColor(StringDecoder.decode("")));
	}

}
