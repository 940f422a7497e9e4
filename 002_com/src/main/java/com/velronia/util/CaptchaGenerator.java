/*
 * Draws a 100x30 white RGB image with four random light-gray polylines, then five random black
 * digits 20 pixels apart, each in a font picked from ten decoded entries and sometimes rotated.
 * The digits drawn are concatenated and kept in text, the only instance state, so getText returns
 * the digits of the latest createImage call, or whatever setText stored, and null before either.
 */
package com.velronia.util;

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

import unnamed.StringDecoder;

public class CaptchaGenerator {
	/**
	 * Digit values come from SecureRandom, while noise points, font choice and rotation use
	 * Math.random.
	 */
	private static final SecureRandom DIGIT_RANDOM = new SecureRandom();

	private String text;

	public String randomDigit() {
		return String.valueOf(DIGIT_RANDOM.nextInt(10)); //$NON-NLS-1$
	}

	public void drawNoiseLines(Graphics2D g2) {
		int[] pX = new int[10];
		int[] pY = new int[10];

		for (int i = 0; i < pX.length; i++) {
			// Ten points with x rounded into 0..100 and y into 0..30, matching the image bounds.
			pX[i] = (int)Math.round(Math.random() * 100);
			pY[i] = (int)Math.round(Math.random() * 30);
		}

		g2.setStroke(new BasicStroke(1.0f));
		g2.setColor(Color.lightGray);
		g2.drawPolyline(pX, pY, pX.length);
	}

	public Font randomFont() {
		Vector<Font> fonts = new Vector<Font>(10);
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 20));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 16));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 16));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 16));
		fonts.add(new Font(StringDecoder.decode(""), Font.ITALIC + Font.BOLD, 18));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 20));
		fonts.add(new Font(StringDecoder.decode(""), Font.ITALIC, 16));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 18));
		fonts.add(new Font(StringDecoder.decode(""), Font.ITALIC + Font.BOLD, 18));
		fonts.add(new Font(StringDecoder.decode(""), Font.ITALIC, 20));
		// round(random * 9) yields an index from 0 to 9 over the ten entries.
		return fonts.get((int)Math.round(Math.random() * (fonts.size() - 1)));
	}

	private void drawRotatedText(String s, Graphics2D g2, float x, float y, double degree) {
		// Saves the current transform and restores it after drawing, so the rotation applies only
		// to this one digit.
		AffineTransform t = g2.getTransform();
		g2.transform(AffineTransform.getRotateInstance(degree, x, y));
		g2.drawString(s, x, y);
		g2.setTransform(t);
	}

	public BufferedImage createImage() {
		BufferedImage img = new BufferedImage(100, 30, BufferedImage.TYPE_INT_RGB);
		StringBuffer sb = new StringBuffer(10);

		int x = 0;
		Graphics2D g2 = img.createGraphics();
		g2.setColor(Color.white);
		g2.fillRect(0, 0, 100, 30);
		// Enable anti-aliased
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The loop runs for i = 1..4, drawing four noise lines before any digit, so digits are
		// painted over them.
		for (int i = 1; i < 5; i++) {
			drawNoiseLines(g2);
		}

		int marginLeft = 0;
		String digit = ""; //$NON-NLS-1$

		for (int i = 1; i <= 5; i++) {
			digit = randomDigit();
			g2.setColor(Color.black);

			g2.setFont(randomFont());

			FontMetrics fm = g2.getFontMetrics();
			int sw = fm.stringWidth(digit);
			// Rounding random * 1 gives 0 or 1, which chooses between the rotated and plain paths.
			int isRotating = (int)Math.round(Math.random() * 1);
			// The rotated digit is placed at x + 10 - width/2 to centre it in its 20-pixel slot,
			// then turned by 0 to 30 degrees counter-clockwise around that point.
			if (isRotating == 1) {
				// Rotated text need to compensate the string width
				drawRotatedText(digit, g2, x + 10 - sw / 2, 20.0f, Math.toRadians(-randomAngle()));
			} else {
				g2.drawString(digit, x, 20);
			}
			sb.append(digit);
			// Each digit advances x by 20, so the five digits start at x = 0, 20, 40, 60 and 80
			// within the 100-pixel width.
			marginLeft = x + 20;
			x = marginLeft;
		}
		text = sb.toString();
		return img;
	}

	public int randomAngle() {
		return (int)Math.abs(Math.round(Math.random() * 30));
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
