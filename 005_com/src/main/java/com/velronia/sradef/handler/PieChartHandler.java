/*
 * Turns a list of numbers from the request into a pie chart image and streams it to the browser.
 * The values are split into slices. Slice colors come from an explicit comma-containing color
 * list, or else from one base color, with each later slice's color derived from the one before it.
 * The chart is rendered into a width and height read from the request, with 250 passed as the
 * fallback for each. When the values parameter is missing, a 1x1 image is written instead, so the
 * browser still receives a valid picture.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.chart.PieChart;
import com.velronia.commons.chart.PieSlice;
import com.velronia.commons.color.ColorPalette;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Transforms the given list of numbers into a picture that represents PieChart. The chart
 * is transmitted as an image to the browser.
 */
public class PieChartHandler extends BaseRequestHandler {

	/**
	 * Sends a one-pixel ARGB image in the format named by the decoded string; an IOException is
	 * only logged, so the response stays empty and no error page is shown.
	 */
	private void writeBlankImage () {
		BufferedImage img = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		

		try {
			// One line So we do not get exception but there is no pixel to show
			g.drawLine(1,1,1,1);
			
			ServletOutputStream outs = response.getOutputStream();
			ImageIO.write(img, StringDecoder.xorDecode(""), outs);
		} catch (IOException se) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(se.getMessage()).toString());
		}
	}
	
	/**
	 * Builds the pie slices from the request and writes the chart to the response
	 */
	@Override
	public boolean  handle () {
		String rawInput = request.getParameter("");
		String  rawColors = request.getParameter(StringDecoder.xorDecode(""));
		String  rawWidth = request.getParameter(StringDecoder.xorDecode(""));
		String  rawHeight = request.getParameter(StringDecoder.xorDecode(""));
		// Only a missing parameter takes this shortcut; a present but empty value goes on to be
		// split and parsed.
		if (rawInput == null ) {
			writeBlankImage();
			return true;
		}

		// Split
		String [] stringValues = rawInput.split(StringDecoder.xorDecode(""));	

		// Get color

		ColorPalette palette = new ColorPalette();
		Color [] slicecolors;
		// The explicit list is used only when the value contains a comma; a single color name
		// falls through to the else branch and becomes the base color.
		if ( rawColors != null && rawColors.isEmpty() == false && rawColors.indexOf(',') != -1 ) {
			// User had supplied actual colors
			String [] cTemp = rawColors.split(StringDecoder.xorDecode(""));
			// The color array is sized from the color entries, but the slice loop below reads one
			// color per value, so the list must hold at least as many colors as there are values.
			slicecolors = new Color [cTemp.length];
			int k = 0;
			for ( int j = 0 ; j < cTemp.length; j++) {
				slicecolors [k++] = palette.parseColor(cTemp [j]);
			}
		} else {
			// Default base color, used when the colors parameter is absent or empty.
			String chartColor = StringDecoder.xorDecode("");
			if ( rawColors != null && rawColors.isEmpty() == false ) {
				chartColor = rawColors;
			}
			
			// We need multiple slices of the same color
			Color baseColor = null;
			slicecolors = new Color [stringValues.length];
			int k = 0;
			for ( int j = 0 ; j < stringValues.length; j++) {
				if ( j == 0 ) {
					baseColor = palette.parseColor(chartColor);
					slicecolors [k++] =  baseColor;
				} else {

					// Each color is derived from the previous slice's color with factor 0.8, so
					// three values give base, derive(base) and derive(derive(base)).
					slicecolors [k++] = palette.deriveColor(slicecolors[j-1], 0.8f, true);
				}
			}
		}

		PieSlice [] slices = new PieSlice [stringValues.length];
		int k = 0;
		for ( int j = 0 ; j < stringValues.length; j++) {
			String sval = stringValues[j];
			Color scol = slicecolors[j];

			// Double.parseDouble throws NumberFormatException for a non-numeric entry, and it is
			// not caught here.
			PieSlice slice = new PieSlice (Double.parseDouble(sval), scol);
			slices [k++]= slice;
		}
		
		if (rawWidth == null ) {
			rawWidth = StringDecoder.xorDecode("");
		}
		if (rawHeight == null ) {
			rawHeight = StringDecoder.xorDecode("");
		}

		PieChart pc = new PieChart ();
		
		// parseIntOrDefault is given 250 as the fallback for both the width and the height.
		Rectangle bounds = new Rectangle (CommonUtil.parseIntOrDefault(rawWidth, 250), CommonUtil.parseIntOrDefault(rawHeight, 250));
		
		try {
			OutputStream outs =response.getOutputStream();
			pc.render(bounds, slices, outs);
			outs.flush();
		} catch (IOException se) {
			// A write failure is logged at level 20000, and the handler still returns true.
			LoggingFW.log(20000, this, new StringBuilder(StringDecoder.xorDecode("")).append(se.getMessage()).toString());
		}
		return true;
	}
}
