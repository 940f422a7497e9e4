/*
 * Draws a pie chart image straight into the servlet response. handle() splits the slice parameter
 * into values and pairs each one, by index, with a colour. The colours come either from an
 * explicit comma separated list or from one base colour whose brightness is stepped slice by
 * slice. The chart is then written at the requested width and height.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.chart.PieChart;
import com.velronia.commons.chart.PieSlice;
import com.velronia.commons.color.ColorHelper;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Renders a pie chart image from the slice values, colours and size given in the request.
 * Without slice values a blank 1x1 image is written.
 */
public class PieChartHandler extends BaseHandler
{

	@Override
	public boolean handle()
	{
		String req_slices = request.getParameter( "" );
		String req_colors = request.getParameter( StringDecoder.decode( "" ) );
		String req_wid = request.getParameter( StringDecoder.decode( "" ) );
		String req_hit = request.getParameter( StringDecoder.decode( "" ) );

		// Only a missing parameter leads to the blank image; an empty value still goes on to be
		// split.
		if( req_slices == null )
		{
			writeBlankImage();
			return true;
		}
		
		final String[] sa = req_slices.split( StringDecoder.decode( "" ) );
		Color[] c = null;
		ColorHelper a = new ColorHelper();
		// Without a comma the value is treated as one colour. For three slices, c[0] is the parsed
		// base, c[1] is c[0] adjusted by 0.8 and c[2] is c[1] adjusted again.
		if( req_colors == null || req_colors.isEmpty() || req_colors.indexOf( ',' ) == -1 )
		{
			// A single base colour; each further slice is a shade of the previous one
			String baseColor = StringDecoder.decode( "" );
			if( req_colors != null && !req_colors.isEmpty() )
				baseColor = req_colors;
			c = new Color[sa.length];
			for( int i=0; i < sa.length; i++ )
			{
				if( i == 0 )
				{
					c[i] = a.parseColor( baseColor );
				}
				else
				{
					c[i] = a.adjustBrightness( c[i-1], 0.8f, true );
				}
			}
		}
		else
		{
			String[] colors = req_colors.split( StringDecoder.decode( "" ) );
			// This array is sized by the colour list, but the loop below reads one colour per
			// slice index, so the list must hold at least as many colours as there are slices.
			c = new Color[colors.length];
			for( int i=0; i < colors.length; i++ )
				c[i] = a.parseColor( colors[i] );
		}
		
		PieSlice[] slices = new PieSlice[sa.length];
		for( int i=0; i < sa.length; i++ )
		{
			String s = sa[i];
			Color x = c[i];
			// Each slice value must parse as a double; a NumberFormatException is not caught in
			// this method.
			PieSlice p = new PieSlice( Double.parseDouble( s ), x );
			slices[i] = p;
		}
		
		// Imply default wid if not specified...
		if( req_wid == null )
			req_wid = StringDecoder.decode( "" );

		// Imply default heig if not specified...
		if( req_hit == null )
			req_hit = StringDecoder.decode( "" );

		PieChart c_pie = new PieChart();
		// The width and height strings, decoded defaults included, are parsed with 250 as the
		// fallback argument.
		Rectangle bounds = new Rectangle( FileUtils.parseInt( req_wid, 250 ), FileUtils.parseInt( req_hit, 250 ) );
		ServletOutputStream os = null;
		try
		{
			os = response.getOutputStream();
			c_pie.writeImage( bounds, slices, os );
			os.flush();
		}
		catch( IOException e )
		{
			// On an I/O failure only a log entry is written and the request still counts as
			// handled.
			LoggingFW.log( 20000, this, StringDecoder.decode( "" ) + e.getMessage() );
		}

		return true;
	}

	private void writeBlankImage()
	{
		// A new TYPE_INT_ARGB image starts with every pixel zero, so its single pixel is fully
		// transparent.
		BufferedImage bf = new BufferedImage(1,1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bf.createGraphics();
		try
		{
			g.drawLine( 1, 1, 1, 1 );
			ServletOutputStream os = response.getOutputStream();
			ImageIO.write( bf, StringDecoder.decode( "" ), os );
		}
		catch( IOException e )
		{
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + e.getMessage() );
		}
		
	}
}
