/*
 * Checks ColorTouch's hex parsing and its getShade results against fixed hex strings, converting
 * each result back to text with colorToRGB.
 */
package com.velronia.commons.color;

import java.awt.Color;

import junit.framework.TestCase;

public class ColorTouchTest extends TestCase {

  protected void setUp() throws Exception {
    super.setUp();
  }

  protected void tearDown() throws Exception {
    super.tearDown();
  }

  public void testGetColorFromString() {

    ColorTouch ct = new ColorTouch();

    // A string the parser rejects is expected to yield null rather than an exception.
    assertNull(ct.rgbToColor("ABCDJK"));
    assertEquals(Color.BLACK, ct.rgbToColor("#000000"));
    assertEquals(Color.WHITE, ct.rgbToColor("#FFFFFF"));
  }

  public void testGetLighter() {

    ColorTouch ct = new ColorTouch();

    String input, lighter, darker, expected;

    // lighter shades
    input = "#FF8000";
    lighter = ct.colorToRGB(ct.getShade(ct.rgbToColor(input), 0.9f, true));
    // The expected values fit each channel moving toward 255: green 128 gives 255-127*0.9=140.7,
    // with the fraction dropped to 140 (0x8c), and blue 0 gives 25 (0x19).
    expected = "#ff8c19";
    assertEquals(expected, lighter);

    lighter = ct.colorToRGB(ct.getShade(ct.rgbToColor(input), 0.5f, true));
    expected = "#ffbf7f";
    assertEquals(expected, lighter);

    lighter = ct.colorToRGB(ct.getShade(ct.rgbToColor(input), 0.3f, true));
    expected = "#ffd8b2";
    assertEquals(expected, lighter);

    lighter = ct.colorToRGB(ct.getShade(ct.rgbToColor(input), 1.0f, true));
    darker = ct.colorToRGB(ct.getShade(ct.rgbToColor(lighter), 1.0f, false));
    // Darkening by 1.0 is expected to leave a colour unchanged, so lightening at 1.0 and then
    // darkening must match.
    assertEquals(lighter, darker);

    lighter = ct.colorToRGB(ct.getShade(ct.rgbToColor(input), 0.0f, true));
    darker = ct.colorToRGB(ct.getShade(ct.rgbToColor(lighter), 1.0f, false));
    assertEquals(lighter, darker);

    // darker shades
    input = "#FF8000";
    darker = ct.colorToRGB(ct.getShade(ct.rgbToColor(input), 0.5f, false));
    // Darker shades are expected to scale each channel by the fraction, e.g. green 128*0.5=64, hex
    // 40.
    expected = "#804000";
    assertEquals(expected, darker);

    darker = ct.colorToRGB(ct.getShade(ct.rgbToColor(input), 0.8f, false));
    expected = "#cc6600";
    assertEquals(expected, darker);
    System.out.println("0.8 darker shade of " + input + ", is " + darker);

    darker = ct.colorToRGB(ct.getShade(ct.rgbToColor(input), 0.9f, false));
    expected = "#e67300";
    assertEquals(expected, darker);
    System.out.println("0.8 darker shade of " + input + ", is " + darker);
  }
}
