package com.velronia.commons.color;

import java.awt.Color;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ColorUtilTest extends TestCase {


	public void testEdgeCases() {
		ColorUtil cu = new ColorUtil();
		assertNull( cu.parseColor(StringDecoder.decode("")) );
		assertEquals( Color.BLACK, cu.parseColor(StringDecoder.decode("")) );
		assertEquals( Color.WHITE, cu.parseColor(StringDecoder.decode("")) );
	}

	
	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testAdjustBrightness() {
		ColorUtil cu = new ColorUtil();
		// Adjust Dark colors 
		String color = StringDecoder.decode("");
		
		
		// Get only brighter shades of the same color 
		String s = cu.toHex(cu.adjustBrightness(color, 0.9f, true));
		
		assertEquals(StringDecoder.decode(""), s);
		
		// Get a much brighter shade
		s = cu.toHex( cu.adjustBrightness(color, 0.5f, true) );
		assertEquals(StringDecoder.decode(""), s);
		
		// Get an even brighter shade
		s = cu.toHex(cu.adjustBrightness(color, 0.3f, true));
		assertEquals(StringDecoder.decode(""), s);
		
		// Darkening by a factor of 1.0 should leave the shade unchanged
		s = cu.toHex(cu.adjustBrightness(color, 1.0f, true));
		String s1 = 
				cu.toHex(
						cu.adjustBrightness(
								s
								,1.0f
								,false)
						);
		assertEquals(s, s1);

		// Same check with the white shade
		s = cu.toHex(cu.adjustBrightness(color, 0.0f, true));
		
		s1 = cu.toHex (
				cu.adjustBrightness(
					s
					,1.0f
					,false) 
				);
		assertEquals(s, s1);


		
		// Now, try to darken the color
		color = StringDecoder.decode("");
		s = cu.toHex(cu.adjustBrightness(color, 0.5f, false));
		assertEquals(StringDecoder.decode(""), s);
		
		s = cu.toHex(cu.adjustBrightness(color, 0.8f, false));
		assertEquals(StringDecoder.decode(""), s);
		System.out.println(StringDecoder.decode("")+color+StringDecoder.decode("")+s);
		
		s = cu.toHex(cu.adjustBrightness(color, 0.9f, false));
		assertEquals(StringDecoder.decode(""), s);
		System.out.println(StringDecoder.decode("")+color+StringDecoder.decode("")+s);
		
	}
}
