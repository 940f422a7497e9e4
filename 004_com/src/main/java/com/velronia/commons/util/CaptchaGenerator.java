/*
 * Renders a 100x30 RGB image of five random decimal digits in black over light-gray random
 * polylines, and records those digits as text. generateImage drives the work. It fills a white
 * background and calls drawNoise four times. For each digit it then picks a font with randomFont
 * and draws the digit either straight or rotated by a negative angle from randomAngle through
 * drawRotatedText. The digits are stored with setText only after all five are drawn, so getText
 * matches the latest image. Digits come from SecureRandom, while fonts, noise and angles use
 * Math.random.
 */
package com.velronia.commons.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Vector;

/**
 * Generate a pseudo random 5 character number.
 */
public class CaptchaGenerator {

	/**
	 * Shared by all instances and used only by randomDigit.
	 */
	private static final SecureRandom DIGIT_RANDOM = new SecureRandom();

	/**
	 * Null until generateImage or setText runs.
	 */
	private String text;

	public Font randomFont () {
		Vector<Font> fonts = new Vector<Font>( 10 );
		fonts.add( new Font( unnamed.h.k(""), Font.BOLD, 20 ) );
		fonts.add( new Font( unnamed.h.k(""), Font.BOLD, 16 ) );
		fonts.add( new Font( unnamed.h.k(""), Font.BOLD, 16 ) );
		fonts.add( new Font( unnamed.h.k(""), Font.BOLD, 16 ) );
		fonts.add( new Font( unnamed.h.k(""), Font.BOLD | Font.ITALIC, 18 ) );

		fonts.add( new Font( unnamed.h.k(""), Font.BOLD, 20 ) );
		fonts.add( new Font( unnamed.h.k(""), Font.ITALIC, 16 ) );
		fonts.add( new Font( unnamed.h.k(""), Font.BOLD, 18 ) );
		fonts.add( new Font( unnamed.h.k(""), Font.BOLD | Font.ITALIC, 18 ) );
		fonts.add( new Font( unnamed.h.k(""), Font.ITALIC, 20 ) );

		// Rounding random*9 yields 0..9, but indices 0 and 9 each get half the chance of the
		// others, since only [0, 0.5) rounds to 0.
		return fonts.get( (int) Math.round( Math.random() * ( fonts.size() - 1 ) ) );
	}

	public void drawNoise ( Graphics2D g ) {

		int[] xPoints = new int[10];
		int[] yPoints = new int[10];

		for ( int i = 0; i < xPoints.length; i++ ) {
			// Points stay within the 100x30 image: x in 0..100, y in 0..30.
			xPoints[i] = (int) Math.round( Math.random() * ( 100 ) );
			yPoints[i] = (int) Math.round( Math.random() * ( 30 ) );
		}

		g.setStroke( new BasicStroke( 1 ) );
		g.setColor( Color.lightGray );
		g.drawPolyline( xPoints, yPoints, xPoints.length );
	}

	public String getText () {
		return text;
	}

	public void setText ( String t ) {
		text = t;
	}

	private void drawRotatedText ( String s, Graphics2D g2, float cx, float cy, double angle ) {

		// Restoring the saved transform keeps this rotation from tilting later digits.
		AffineTransform oldTransform = g2.getTransform();
		AffineTransform newTransform = AffineTransform.getRotateInstance( angle, cx, cy );
		g2.transform( newTransform );

		// Draw the string.
		g2.drawString( s, cx, cy );

		// Restore the original transform.
		g2.setTransform( oldTransform );
	}

	public String randomDigit () {
		long random = DIGIT_RANDOM.nextInt( 10 );
		String s = String.valueOf( random );
		return s;
	}

	public int randomAngle () {
		// Gives 0..30 degrees; the value is already non-negative before abs.
		return (int) Math.abs( Math.round( Math.random() * 30 ) );
	}

	public BufferedImage generateImage () {
		int xInc = 20;
		BufferedImage bufImg = new BufferedImage( 100, 30, BufferedImage.TYPE_INT_RGB );
		StringBuffer sb = new StringBuffer( 10 );

		Graphics2D g = bufImg.createGraphics();
		g.setColor( Color.white );
		int width = 100;
		int height = 30;
		g.fillRect( 0, 0, width, height );

		g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

		for ( int i = 1; i < 5; i++ ) {
			drawNoise( g );
		}

		// x steps 0, 20, 40, 60, 80, giving each digit its own 20-pixel column.
		for ( int i = 1, x = 0, calculatedAngle; i <= 5; i++, x += xInc ) {

			String s = randomDigit();
			g.setColor( Color.black );

			/* --- Set the font --- */
			g.setFont( randomFont() );
			FontMetrics fm = g.getFontMetrics();
			int textWidth = fm.stringWidth( s );

			// Yields 0 or 1, so about half the digits are rotated.
			int rotate = (int) Math.round( Math.random() * 1 );
			if ( rotate == 1 ) {
				calculatedAngle = ( -randomAngle() );
				// The rotated digit is centred in its column: width 10 at x=40 gives 10-5+40=45,
				// with baseline 20. A negative angle turns it counterclockwise on screen.
				drawRotatedText( s, g, 10 - textWidth / 2 + x, 20, Math.toRadians( calculatedAngle ) );
			} else {
				g.drawString( s, x, 20 );
			}
			sb.append( s );
		}
		// Set after the loop, so the text holds all five digits in drawing order.
		setText( sb.toString() );
		return bufImg;
	}
}
