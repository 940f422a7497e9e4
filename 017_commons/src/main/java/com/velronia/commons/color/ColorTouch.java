package com.velronia.commons.color;

import java.awt.Color;

/**
 * Colors to and from "#RRGGBB" text, and lighter or darker shades of a color.
 */
public class ColorTouch {

	/** @return the color of the "#RRGGBB" text, or null when the text is no such value */
	public Color rgbToColor(String rgb) {
		try {
			return Color.decode(rgb.startsWith("#") ? rgb : "#" + rgb);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String colorToRGB(Color color) {
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * @param percent 0..1: the share of each channel's distance to white that a lighter shade keeps, or the share of
	 *            each channel that a darker shade keeps; 1 leaves the color as it is
	 */
	public Color getShade(Color color, float percent, boolean lighter) {
		return new Color(shade(color.getRed(), percent, lighter), shade(color.getGreen(), percent, lighter),
				shade(color.getBlue(), percent, lighter));
	}

	private static int shade(int c, float percent, boolean lighter) {
		int v = lighter ? (int) (255 - (255 - c) * percent) : Math.round(c * percent);
		return Math.max(0, Math.min(255, v));
	}
}
