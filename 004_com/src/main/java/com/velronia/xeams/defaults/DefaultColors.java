/*
 * Holds one lazily created set of fixed AWT colors, built in the private constructor and read
 * through getters. Some fields share another field's Color object, and the grey, good and junk
 * colors also have HTML hex forms made by colorToHex.
 */
package com.velronia.xeams.defaults;

import java.awt.Color;

import unnamed.StringDecoder;

public class DefaultColors {

	private static DefaultColors instance = null; 
	
	private Color goodColor, junkColor, totalMemColor, allocatedMemColor, 
				  usedMemColor, usedDiskColor, usedDiskRunningOutColor, 
				  freeDiskColor, greyColor, regGreen, darkGreen;
	
	
	public Color getUsedDiskRunningOut() {
        return usedDiskRunningOutColor;
    }

    public Color getRegGreen() {
        return regGreen;
    }

    public Color getFreeDiskColor() {
		return freeDiskColor;
	}

    public Color getGoodColor() {
		return goodColor;
	}
    
	private DefaultColors() {
		
		goodColor = new Color(50, 107, 172);
		greyColor = new Color(204, 204, 204);
		junkColor = new Color(170, 51, 51);
		freeDiskColor = new Color(220, 220, 220);
		// This line, and the ones at 266 and 268, reuse existing Color objects, so totalMem
		// matches grey, usedDiskRunningOut matches junk and allocatedMem matches good.
		totalMemColor = greyColor;
		usedDiskColor = new Color(90, 125, 92);
		usedDiskRunningOutColor = junkColor;
		usedMemColor = new Color(3, 61, 122);
		allocatedMemColor = goodColor;
		regGreen = new Color(90, 125, 92);
		darkGreen = new Color(60, 83, 61);
	}
	
	public String getGreyColorForHtml() {
		return colorToHex(greyColor);
	}
	
	public Color getJunkColor() {
		return junkColor;
	}
	
	public String getGoodColorForHtml() {
		return colorToHex(goodColor);
	}
	
	public Color getAllocatedMemColor() {
		return allocatedMemColor;
	}
    
	public Color getUsedDiskColor() {
		return usedDiskColor;
	}
	
	public String getJunkColorForHtml() {
		return colorToHex(junkColor);
	}
	
	public static DefaultColors getInstance() {
		
		// Created on the first call, then the same instance is returned on every later call.
		if (instance == null) {
			instance = new DefaultColors();
		}
		return instance;
	}
	
	public Color getGreyColor() {
		return greyColor;
	}
	
	public Color getUsedMemColor() {
		return usedMemColor;
	}
	
	private String colorToHex(Color c) {
		
		// Each channel is appended in hex after the decoded prefix, with no zero padding: good
		// (50,107,172) gives 326bac, but a channel below 16 yields a single digit.
		return StringDecoder.decode("") + Integer.toHexString(c.getRed()) //$NON-NLS-1$
					+ Integer.toHexString(c.getGreen())
					+ Integer.toHexString(c.getBlue())
					;
	}

    public Color getTotalMemColor() {
        return totalMemColor;
    }

    public Color getDarkGreen() {
        return darkGreen;
    }

}
