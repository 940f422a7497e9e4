/*
 * Converts and adjusts java.awt.Color values: parses hex strings into colors, formats colors as
 * hex, inverts them, tints them toward white or black, and classifies them as dark. The String
 * overload of tint chains parseHex into the Color overload and passes null through when parsing
 * fails. Parse failures are logged and returned as null rather than thrown.
 */
package com.velronia.commons.color;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.awt.Color;

/**
 * Various tools for manipulating colors. 
 */
public class ColorTools {

	public ColorTools() {
		super();
	}

	/**
	 * Subtracts each channel from 255, e.g. (10, 200, 255) becomes (245, 55, 0); alpha is not
	 * carried over, so the result is opaque.
	 */
	public Color invert(Color color) {
		int red = color.getRed();
		int green = color.getGreen();
		int blue = color.getBlue();
		red = 255 - red;
		green = 255 - green;
		blue = 255 - blue;
		color = new Color(red, green, blue);
		return color;
	}

	
	/** Returns a Color lightened toward white or shaded toward black, keeping its alpha.
	 * @param color The color to lighten or darken 
	 * @param S Shading factor. 1.0f means no change. 0 gives white when lightening and black when shading.
	 * @param L True to lighten. False to shade.
	 */
	public Color tint(Color color, float S, boolean L) {
		int red = color.getRed();
		int green = color.getGreen();
		int blue = color.getBlue();
		if (L) {
			// When lightening, 1 - S is the share of the distance to 255 that is added, truncated
			// by the int cast; e.g. red 100 with S 0.8 gives 100 + (int)(155 * 0.2) = 131.
			S = 1 - S;
			red = red + (int)((255 - red) * S); 
			green = green + (int)((255 - green) * S); 	
			blue = blue + (int)((255 - blue) * S);
			if (red > 255) red = 255;
			if (green > 255) green = 255;
			if (blue > 255) blue = 255;
		} else {
			// When darkening, each channel is scaled by S and rounded, e.g. 100 with S 0.8 gives
			// 80; S must stay within 0..1, because the Color constructor rejects channels above
			// 255.
			red = Math.round(Math.max(0, red * S));
			green = Math.round(Math.max(0, green * S));
			blue = Math.round(Math.max(0, blue * S));
		}
		int alpha = color.getAlpha();
		color = new Color(red,green,blue, alpha);
		return color;
	}
	
	
	public boolean isDark(Color color){
		// The threshold is 382 (765 / 2 in integer division); e.g. (100, 100, 100) sums to 300, so
		// it counts as dark.
		int magic = (255+255+255) / 2;
		int sum = color.getRed()+color.getGreen()+color.getBlue();
		if (sum < magic) {
			return true;
		}else {
			return false;
		}
	}
	
	public Color tint(String color, float S, boolean L) {
		Color c = parseHex(color);
		if (c == null) {
			return null;
		}
		return tint(c, S, L);
	}
	
	public Color parseHex(String str){
		if (str == null || str.trim().length() == 0) {
			return null;
		}
		str = str.trim();
		// When the prefix is present, exactly one leading character is dropped.
		if (str.startsWith(unnamed.StringDecoder.decode(""))) {
			str = str.substring(1);
		}
		Object parsed = null;
		try {
			// The text is read as base 16, and its decimal form is then given to Color.decode as
			// 0xRRGGBB; e.g. "ff" becomes 255, which is Color(0, 0, 255). Text that is not hex, or
			// that exceeds the int range, throws an exception that is caught below.
			Integer val = Integer.parseInt(str,16);
			parsed = new Integer(val);
			String decimal = parsed.toString();
			decimal = decimal.toLowerCase();
			Color c = Color.decode(decimal);
			return c;
		} catch (Throwable e){
			LoggingFW.log(20000, this, unnamed.StringDecoder.decode("") + str + unnamed.StringDecoder.decode("") + e.getMessage());
			return null;
		}
	}
	
	public String toHex(Color c){
		int r,g,b;
		String rs, gs, bs;
		
		r = c.getRed();
		g = c.getGreen();
		b = c.getBlue();
		
		// toHexString returns one digit for values below 16, e.g. 10 gives "a", so FileUtil.pad is
		// asked for width 2 with '0'; alpha is not written.
		rs = Integer.toHexString(r);
		gs = Integer.toHexString(g);
		bs = Integer.toHexString(b);
		
		rs = FileUtil.pad(rs,2,'0');
		gs = FileUtil.pad(gs,2,'0');
		bs = FileUtil.pad(bs,2,'0');
		
		return unnamed.StringDecoder.decode("") + rs + gs + bs;
		
	}
}
