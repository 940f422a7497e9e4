/*
 * Renders a pie chart image from request parameters: a delimited list of slice values, an optional
 * color list, and an optional width and height. Colors come either from an explicit comma
 * separated list, one color per entry, or from a single base color. With a base color, each
 * following slice gets an 80 percent tint of the previous slice's color. Each slice pairs a value
 * with the color at the same index, and PieChartRenderer writes the chart straight to the response
 * stream. A missing values parameter yields a 1 by 1 image instead.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.chart.PieChartRenderer;
import com.velronia.commons.chart.PieSlice;
import com.velronia.commons.color.ColorTools;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.ServletHelperBase;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class PieChartHandler extends ServletHelperBase {
	
	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.helper.ServletHelperBase#handle()
	 */
	@Override
	public boolean handle() {
		
		String sliceValues = request.getParameter( "" );
		String colorList = request.getParameter( StringDecoder.decode( "" ) );
		String widthValue = request.getParameter( StringDecoder.decode( "" ) );
		String heightValue = request.getParameter( StringDecoder.decode( "" ) );
		
		if ( sliceValues == null ) {
			drawBlankImage();
			return true;
		}
	
		String vals[] = sliceValues.split( StringDecoder.decode( "" ) ); 
		Color colors[] = null;
		
		ColorTools ct = new ColorTools();
		
		// A comma anywhere in the color list selects per-slice colors. The color array length then
		// follows the number of colors, not the number of values.
		if ( colorList != null && !colorList.isEmpty() && colorList.indexOf( ',' ) != -1 ) {
			String[] clrs = colorList.split( StringDecoder.decode( "" ) );
			colors = new Color[clrs.length];
			for ( int cnt = 0; cnt < clrs.length; cnt++ ) {
				Color clr = ct.parseHex( clrs[cnt] );
				colors[cnt] = clr;
			}
		} else {
	        // Single base color; the remaining slices get successive tints of it
	        String clrs = StringDecoder.decode( "" );
	        if ( colorList != null && !colorList.isEmpty() ) {
	        	clrs = colorList;
	        }

			colors = new Color[vals.length];
			for ( int cnt = 0; cnt < vals.length; cnt++ ) {
				if ( cnt == 0 ) {
					colors[cnt] = ct.parseHex( clrs );
					
				} else {
					// Each tint starts from the previous slice's color. With three values, the
					// third color is a tint of the tint of the base color.
					colors[cnt] = ct.tint( colors[cnt-1], 0.80f, true );
				}
			}
		}
		
		PieSlice[] slices = new PieSlice[vals.length];
		for ( int cnt = 0; cnt < vals.length; cnt++ ) {
			String val = vals[cnt];
			Color clr = colors[cnt];
			// A non numeric value makes Double.parseDouble throw NumberFormatException, which this
			// method does not catch.
			PieSlice slc = new PieSlice( Double.parseDouble(val), clr);
			slices[cnt] = slc;
		}
		
		if ( widthValue == null )
			widthValue = StringDecoder.decode( "" );
		
		if ( heightValue == null )
			heightValue = StringDecoder.decode( "" );

        PieChartRenderer chart = new PieChartRenderer();
        // Absent sizes are first replaced by decoded defaults. 250 is then passed as the fallback
        // for each dimension to parseIntOrDefault.
        Rectangle bounds = new Rectangle( FileUtil.parseIntOrDefault( widthValue, 250 ),
        								  FileUtil.parseIntOrDefault( heightValue, 250 ) );
	    try {
			OutputStream os = response.getOutputStream();
    		chart.writePieChart( bounds, slices, os );
            os.flush();
	        
	    } catch ( IOException e ) {
	        // An IOException while writing is only logged at level 20000, and the handler still
	        // returns true.
	        LoggingFW.log( 20000, this, StringDecoder.decode( "" ) + e.getMessage() );
	    }
		
		return true;
	}
	
    private void drawBlankImage() {
    	// TYPE_INT_ARGB pixels start fully transparent, so the 1 by 1 image written below carries
    	// no visible content.
    	BufferedImage bufferedImage = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );
    	Graphics2D graphics = bufferedImage.createGraphics();
    	try {
	        graphics.drawLine( 1, 1, 1, 1 );
	        ServletOutputStream out = response.getOutputStream();
	        ImageIO.write( bufferedImage, StringDecoder.decode( "" ), out );
        
		} catch (IOException e) {
	        LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + e.getMessage() );
		}
    }

}
