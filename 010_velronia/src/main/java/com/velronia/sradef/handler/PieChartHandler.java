package com.velronia.sradef.handler;

import com.velronia.commons.chart.PieChartRenderer;
import com.velronia.commons.chart.PieSlice;
import com.velronia.commons.color.ColorTools;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.PageHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;

/**
 * Controller command to create a <code>Java2D</code> image that is used to 
 * display a pie chart.
 */
public class PieChartHandler extends PageHandler {

	/**
	 * Sends an empty image with a transparent background to the client
	 * when a request is received but the parameters needed for creating
	 * the pie chart is missing.
	 */
	
	private void writeBlankImage() {
		// Create a blank image
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB ) ;  
		// Create a Java2D graphics object
		Graphics2D graphics = image.createGraphics() ;
		try {
			graphics.drawLine(1, 1, 1, 1) ;
			OutputStream output = response.getOutputStream() ;
			ImageIO.write(image, unnamed.StringDecoder.decode("") , output);
		} catch ( IOException ex ) {
			LoggingFW.log(  40000, this, unnamed.StringDecoder.decode("") + ex.getMessage() ) ;
		}
	}

	@Override
	public boolean handle() {

		String s = request.getParameter("") ;
		String c = request.getParameter( unnamed.StringDecoder.decode("") ) ;
		String w = request.getParameter( unnamed.StringDecoder.decode("") ) ;
		String h = request.getParameter( unnamed.StringDecoder.decode("") ) ;

		if ( s == null ) {
			writeBlankImage() ;
			return true ;
		}
		
		String[] stats = s.split( unnamed.StringDecoder.decode("") ) ;

		// Color parameter can be used to specify either a color or a comma delimited
		// colors. If only one color is specified, we vary the brightness by 20%
		// and if more than one color is specified, we assign the color to one slice. 
		ColorTools ct = new ColorTools() ;
		Color[] colors = null ;
		if ( c != null && 
				!c.isEmpty() && 
				c.indexOf(',') != -1 ) {
			String[] clrs = c.split( unnamed.StringDecoder.decode("") ) ;
			colors = new Color[clrs.length] ;
			for ( int i=0; i<clrs.length; i++ ) {
				colors[i] = ct.parseColor( clrs[i] ) ;
			}
		} else {
			if ( c == null || 
					c.isEmpty() ) {
				c = unnamed.StringDecoder.decode("") ;
			}
			colors = new Color[stats.length] ;
			for ( int i=0; i<stats.length; i++ ) {
				if ( i == 0 ) { 
					colors[i] = ct.parseColor( c ) ;
				} else {
					colors[i] = ct.adjustBrightness( colors[i-1], 0.8f, true ) ;
				}
			}
		}

		PieSlice[] slices = new PieSlice[stats.length] ;
		for ( int i=0; i<stats.length; i ++ ) {
			PieSlice slice = new PieSlice( Double.parseDouble( stats[i] ), colors[i] ) ;
			slices[i] = slice ;
		}
		
		if ( w == null ) {
			w = unnamed.StringDecoder.decode("") ;
		}
		if ( h == null ) {
			h = unnamed.StringDecoder.decode("");
		}
		PieChartRenderer renderer = new PieChartRenderer() ;
		
		Rectangle rect = new Rectangle( FileUtil.parseIntOrDefault(w, 250), FileUtil.parseIntOrDefault(h, 250) ) ;
		try {
			OutputStream o = null ; 
			ServletOutputStream output = response.getOutputStream() ;
			o = output ;
			renderer.render( rect , slices, output );
			o.flush() ;
		} catch ( IOException ex ) {
			LoggingFW.log( 20000 , this,  unnamed.StringDecoder.decode("") + ex.getMessage() );
		}
		
		return true ;
	}

}
