package com.velronia.colors;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Color;

import strings.StringDecoder;

public class ColorTools {

	/**
	 * Takes hex string of a color, tints/shades it so that new color is lighter
	 * (or darker)
	 */
	public Color tintHexString(String hexColor, float factor, boolean lighter) {
		Color c = null;
		if ((c = parseHexColor(hexColor)) == null) {
			return null;
		}
		Color nc = tint(c, factor, lighter);
		return nc;
	}

	/**
	 * Identifies whether or not a given color is dark.
	 */
	public boolean isDark(Color c) {
		// Sum of the channels below half of 255 * 3
		return (c.getRed() + c.getGreen() + c.getBlue()) < 382;
	}

	public Color parseHexColor(String s) {
		if (s == null || s.trim().length() == 0) {
			return null;
		}
		s = s.trim();
		if (s.startsWith(StringDecoder.decode(""))) {
			s = s.substring(1);
		}
		try {
			int i = Integer.parseInt(s, 16);
			Integer c = new Integer(i);

			// Color.decode reads the decimal form of the parsed value
			String x = c.toString().toLowerCase();
			return Color.decode(x);
		} catch (Throwable t) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + s + StringDecoder.decode("") + t.getMessage());
		}
		return null;
	}

	/**
	 * Lightens (towards white) or darkens (towards black) a color by the given
	 * factor, keeping its alpha.
	 */
	public Color tint(Color c, float factor, boolean lighter) {
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		if (lighter) {
			factor = 1 - factor;
			r = r + (int) ((255 - r) * factor);
			g = g + (int) ((255 - g) * factor);
			b = b + (int) ((255 - b) * factor);
			if (r > 255) {
				r = 255;
			}
			if (g > 255) {
				g = 255;
			}
			if (b > 255) {
				b = 255;
			}
		} else {
			r = Math.round(Math.max(0, r * factor));
			g = Math.round(Math.max(0, g * factor));
			b = Math.round(Math.max(0, b * factor));
		}
		
		int a = c.getAlpha();
		Color nc = new Color(r, g, b, a);
		return nc;
	}

	/**
	 * Returns the hex value of a color
	 * 
	 * @param c
	 *            Color
	 */
	public String toHexString(Color c) {
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		return StringDecoder.decode("") + FileUtils.padLeft(Integer.toHexString(r), 2, '0') + FileUtils.padLeft(Integer.toHexString(g), 2, '0') + FileUtils.padLeft(Integer.toHexString(b), 2, '0');
	}

	/**
	 * Given a color, this function will create another color that is exactly opposite 
	 */
	public Color invert(Color c) {
		int r = 255 - c.getRed();
		int g = 255 - c.getGreen();
		int b = 255 - c.getBlue();
		return new Color(r, g, b);
	}

}
