/*
 * Renders a 100 by 30 pixel RGB image with a white background, four light gray random polylines
 * and five random digits, and stores those digits in answer for getAnswer to return. createImage
 * drives the rest: on one Graphics2D it calls drawNoise, then for each digit randomDigit and
 * randomFont, and drawRotatedString for about half of them.
 */
package com.velronia.commons.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Draws a five-digit captcha image and remembers the digits as its answer.
 */
public class CaptchaImage {
	
	/**
	 * Null until createImage or setAnswer runs; each createImage call replaces it with the digits
	 * of the newest image.
	 */
	private String answer;
	
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	
	/**
	 * Builds a fresh list of ten fonts on each call. index = round(random * 9) lies in 0..9, but 0
	 * and 9 each get only half the chance of the others, since only [0, 0.5) rounds to 0 and only
	 * [8.5, 9) rounds to 9.
	 */
	public Font  randomFont(){
		Vector fonts = new Vector(10);
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 20));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 16));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 16));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 16));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD | Font.ITALIC, 18));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 20));
		fonts.add(new Font(StringDecoder.decode(""), Font.ITALIC, 16));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 18));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD | Font.ITALIC, 18));
		fonts.add(new Font(StringDecoder.decode(""), Font.ITALIC, 20));
		int index = (int)Math.round(Math.random() * (fonts.size() - 1));
		Font font = (Font)fonts.get(index);
		return font;
	}

	/**
	 * Ten points with x in 0..100 and y in 0..30 are joined into one 1-pixel light gray polyline;
	 * points on the right or bottom edge fall just outside the 100 by 30 image and are clipped.
	 */
	public void drawNoise(Graphics2D g2) {
		int x[] = new int[10];
		int y[] = new int[10];
		
		for (int i=0; i<x.length; i++) {
			x[i] = (int)Math.round(Math.random() * 100);
			y[i] = (int)Math.round(Math.random() * 30);
		}
		Stroke stroke = new BasicStroke(1);
		g2.setStroke(stroke);
		g2.setColor(Color.lightGray);
		g2.drawPolyline(x, y, x.length);	
	}
	
	/**
	 * Returns a whole number of degrees from 0 to 30; 0 and 30 are half as likely as the other
	 * values.
	 */
	public int randomAngle() {
		return (int)Math.abs(Math.round(Math.random() * 30));
	}
	
	public BufferedImage createImage() {
		BufferedImage image = new BufferedImage(100, 30, BufferedImage.TYPE_INT_RGB);
		StringBuffer sb = new StringBuffer(10);

		Graphics2D g2 = image.createGraphics();
		int x = 0;
		int y = 20;
		g2.setColor(Color.white);
		g2.fillRect(0,0, 100, 30);

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// i runs from 1 to 4, so four noise lines are drawn, and they are drawn before the digits
		// so the digits end up on top.
		for (int i=1; i<5; i++) {
			drawNoise(g2);
		}
		
		for (int i=1; i<=5; i++) {
			String digit = randomDigit();
			g2.setColor(Color.black);
			
			g2.setFont(randomFont());		
			FontMetrics fontMetrics = g2.getFontMetrics();
			int width = fontMetrics.stringWidth(digit);
			// round(random * 1) gives 0 or 1 with about equal chance.
			int isRotate = (int)Math.round(Math.random() * 1);
			if (isRotate == 1) {
				// Each digit owns a 20-pixel slot starting at x. A rotated digit is centered in
				// its slot and turned up to 30 degrees counterclockwise (the angle is negated)
				// about its baseline start. Example: the third digit has x = 40, so with width 10
				// it is drawn at 40 + 10 - 5 = 45.
				drawRotatedString(digit, g2, x + 10 - width / 2, y, Math.toRadians(-randomAngle()));
			}			
			else {
				// Unrotated digits start at the left edge of their slot, on the baseline y = 20.
				g2.drawString(digit, x, y);
			}
			sb.append(digit);
			x += 20;
		}
		
		answer = sb.toString();
		
		return image;
	}
	
	/**
	 * Saves the transform before rotating about (x, y) and restores it afterwards, so the rotation
	 * does not carry over to later digits.
	 */
	private void drawRotatedString(String str, Graphics2D g2, float x, float y, double theta) {
		AffineTransform saveAT = g2.getTransform();
		AffineTransform rotationTr = AffineTransform.getRotateInstance( theta, x, y);
	    g2.transform(rotationTr);
	    g2.drawString(str, x, y);
	    g2.setTransform(saveAT);
	}
	
	/**
	 * Yields 0 to 9; as in randomFont, 0 and 9 are half as likely as the other digits.
	 */
	public String randomDigit(){
		int number = (int)Math.round(Math.random() * 9);
		return String.valueOf(number);
	}

	public String getAnswer(){
		return answer;
	}

}
