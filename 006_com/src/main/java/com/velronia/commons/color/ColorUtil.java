package com.velronia.commons.color;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Color;

import unnamed.StringDecoder;

public class ColorUtil {

	/**
	 * Parses the string into a color and adjusts its brightness.
	 * Returns null if the string cannot be parsed.
	 */
	public Color adjustBrightness(String color, float fraction, boolean brighten) {
		Color c = parseColor(color);
		if ( c == null ) return null;
		return adjustBrightness(c, fraction, brighten);
	}
	/**
	 * Assuming white background, if a color is deemed as "too dark", a different color for
	 * text will be required. This basic test is to find out whether a given color is "dark".
	 */
	public boolean isDark(Color c) {
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		
		if ( r+g+b < 382 ) return true;   // Arbitrary Determination for now. 
		return false;
	}
	
	
	/**
	 * Inverts the specified color
	 */
	public Color invert(Color c) {
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		
		return new Color(255-r, 255-g, 255-b);
	}
	
	/**
	 * Parses the specified string into a color.  This method is almost similar to Color.decode except that it allows
	 * for colors such as ffc0cb.
	 */
	public Color parseColor(String strColor ) {
		if ( strColor == null || strColor.trim().length() == 0 ) return null;
		strColor = strColor.trim();
		if ( strColor.startsWith(StringDecoder.decode("")) ) {
			strColor = strColor.substring(1);
		}

		try {
			Integer i = Integer.parseInt(strColor, 16);      //ffc0cb 
			return Color.decode(i.toString().toLowerCase());
		} catch ( Throwable th ) {
			LoggingFW.log(20000, this, StringDecoder.decode("")+strColor+StringDecoder.decode("")+th.getMessage());
			return null;
		}
	}
	
	
	/**
	 * Makes a string representation of a Java Color component
	 */
	public String toHex(Color color) {
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		
		StringBuffer sb = new StringBuffer(StringDecoder.decode(""));
		sb.append( CommonUtil.pad(Integer.toHexString(r), 2, '0') );
		sb.append( CommonUtil.pad(Integer.toHexString(g), 2, '0') );
		sb.append( CommonUtil.pad(Integer.toHexString(b), 2, '0') );
		return sb.toString();
	}
	
	
	/** 
	 * Adjust the brightness of the color based on the fraction provided 
	 * 
	 * @param color      - the color to adjust
	 * @param fraction   - the adjustment factor
	 * @param brighten   - if true I want brighter colors, if false I want darker colors 
	 */
	public Color adjustBrightness(Color color, float fraction, boolean brighten) {

		int mr = color.getRed();
		int mg = color.getGreen();
		int mb = color.getBlue();
		if ( brighten ) {
			fraction = 1f - fraction;
			int r = mr + (int) ( (255 - mr) * fraction);
			int g = mg + (int) ( (255 - mg) * fraction);
			int b = mb + (int) ( (255 - mb) * fraction);
			if ( r > 255 ) r = 255;
			if ( g > 255 ) g = 255;
			if ( b > 255 ) b = 255;
			
			mr = r; mg = g; mb = b;
		} else {
			// Use 0 as the minimum, otherwise, multiplication by the factor will always yield 0
			int r = Math.round( Math.max(0,  mr * fraction) );
			int g = Math.round( Math.max(0,  mg * fraction) );
			int b = Math.round( Math.max(0,  mb * fraction) );
			mr = r; mg = g; mb = b;
		}
		
		int alpha = color.getAlpha();
		color = new Color (mr, mg, mb, alpha);
		return color;
	}

}
