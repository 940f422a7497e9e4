package com.velronia.commons.color;

import java.awt.Color;

/**
 * Colors to and from "#RRGGBB" text, and lighter or darker shades of a color.
 */
public class ColorTouch {

	public Color rgbToColor(String rgb) {
		return Color.decode(rgb.startsWith("#") ? rgb : "#" + rgb);
	}

	public String colorToRGB(Color color) {
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * @param percent 0..1: how far to move toward white (lighter) or black (darker)
	 */
	public Color getShade(Color color, float percent, boolean lighter) {
		return new Color(shade(color.getRed(), percent, lighter), shade(color.getGreen(), percent, lighter),
				shade(color.getBlue(), percent, lighter));
	}

	private static int shade(int c, float percent, boolean lighter) {
		int v = lighter ? Math.round(c + (255 - c) * percent) : Math.round(c * (1 - percent));
		return Math.max(0, Math.min(255, v));
	}
}
