/*
 * Converts colors between hex strings and Color objects and derives new colors from them. It
 * judges a color dark or light from its channel sum, moves each channel toward white or black by a
 * fraction, and inverts colors. adjustHexColor chains parseColor and adjustBrightness and returns
 * null whenever parsing fails.
 */
package com.velronia.commons.color;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.awt.Color;

public class ColorTools {

	public Color parseColor( String colorHex ){
		// Null, empty or blank input returns null without logging.
		if( colorHex == null || colorHex.trim().length() == 0 ){
			return null;
		}
		colorHex = colorHex.trim();
		// When the string starts with the prefix from G.L, only its first character is dropped.
		if( colorHex.startsWith( unnamed.G.L("")) ){
			colorHex = colorHex.substring(1);
		}
		try{
			// Parse as hex, then let Color.decode read the decimal form
			int colorInt = Integer.parseInt( colorHex, 16 );
			// The hex text becomes an int, and its decimal string is handed to Color.decode. For
			// example, "ff0000" gives 16711680, which decodes to pure red.
			return Color.decode( new Integer(colorInt).toString().toLowerCase() );
		}catch( Throwable th ){
			// Any parse failure, such as non-hex digits, is logged at level 20000 and yields null.
			LoggingFW.log( 20000, this, unnamed.G.L("")+colorHex+
					unnamed.G.L("")+th.getMessage());
			return null;
		}
	}
	
	public String toHex( Color color ){
		int r = color.getRed();
	    int g = color.getGreen();
	    int b = color.getBlue();
	     
	    // Each channel is padded to two hex digits, so 10 becomes "a" and then "0a". Alpha is not
	    // written.
	    return unnamed.G.L("") +
	    	FileUtil.padLeft( Integer.toHexString( r ), 2, '0' ) +
	    		  FileUtil.padLeft( Integer.toHexString( g ), 2, '0' )  +
	    	  FileUtil.padLeft( Integer.toHexString( b ), 2, '0' );
	}

	
	/**
	 * Returns true if the color is dark and false if the color is light
	 */
	public boolean isDark( Color color ){
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		
		// 382 is about half of the largest possible sum, 765. Gray (128,128,128) sums to 384, so
		// it counts as light.
		if( r + g + b < 382 ){
			return true;
		}else{
			return false;
		}
		
	}
	
	
	public Color adjustBrightness(Color color, float fraction, boolean brighten ) {
		int red = color.getRed();
		int green = color.getGreen();
		int blue = color.getBlue();

		if (brighten) {
			// When brightening, the fraction is inverted. With fraction 0.5, red 100 becomes 100 +
			// (int)(155 × 0.5) = 177.
			fraction = 1.0f - fraction;
			red = red + (int) ((255-red) * fraction);
			green = green + (int) ((255-green) * fraction);
			blue = blue + (int) ((255-blue) * fraction);
			
			if( red > 255){
				red = 255;
			}
			if( green > 255 ){
				green = 255;
			}
			if( blue > 255 ){
				blue = 255;
			}
			
		} else {
			// Darkening multiplies each channel by the fraction and rounds. With 0.8, red 100
			// becomes 80. The max keeps a negative fraction from giving negative channels.
			red = Math.round(Math.max(0, red * fraction));
			green = Math.round(Math.max(0, green * fraction));
			blue = Math.round(Math.max(0, blue * fraction));
		}
		// The original alpha is carried over.
		color = new Color(red, green, blue, color.getAlpha() );

		return color;
	}
	
	public Color adjustHexColor( String hexColor, float fraction, boolean brighten ){
		Color color = this.parseColor( hexColor );
		if( color == null ){
			return null;
		}else{
			return adjustBrightness(color, fraction, brighten);
		}
	}
	
	/**
	 * Inverts the specified color
	 */
	public Color invert( Color color ){
		int r = color.getRed();
	    int g = color.getGreen();
	    int b = color.getBlue();
	    // The three-argument constructor makes an opaque color, so alpha is not kept.
	    return new Color(0 + (255 - r), 0 + (255 - g), 0 + (255 - b));
	}
}
