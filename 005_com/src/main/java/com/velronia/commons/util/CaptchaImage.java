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
 * Generates a CAPTCHA image of five random digits drawn over noise lines,
 * with random fonts and rotations, and remembers the generated text.
 */
public class CaptchaImage {
	
	private static final SecureRandom RANDOM = new SecureRandom();
	
	private String text;
	
	public int randomRotation () {
		return (int) Math.abs(Math.round(Math.random() * 30));
	}
	
	public Font randomFont() {
		Vector<Font> fonts = new Vector<Font>(10);
		fonts.add(new Font(unnamed.F.c(""), Font.BOLD, 20));
		fonts.add(new Font(unnamed.F.c(""), Font.BOLD, 16));
		fonts.add(new Font(unnamed.F.c(""), Font.BOLD, 16));
		fonts.add(new Font(unnamed.F.c(""), Font.BOLD, 16));
		fonts.add(new Font(unnamed.F.c(""), Font.BOLD | Font.ITALIC, 18));
		fonts.add(new Font(unnamed.F.c(""), Font.BOLD, 20));
		fonts.add(new Font(unnamed.F.c(""), Font.ITALIC, 16));
		fonts.add(new Font(unnamed.F.c(""), Font.BOLD, 18));
		fonts.add(new Font(unnamed.F.c(""), Font.BOLD | Font.ITALIC, 18));
		fonts.add(new Font(unnamed.F.c(""), Font.ITALIC, 20));		
		int idx = (int) Math.round(Math.random() * (fonts.size() - 1));
		return fonts.get(idx);
	}
	
	public void drawNoiseLines(Graphics2D graphics) {
		int maxElements = 10;
		int[] x=new int[maxElements];
		int[] y=new int[maxElements];
		for (int p=0; p<x.length; ) {
			x[p++] = (int) Math.round(Math.random() * 100.0);
			y[p-1] = (int) Math.round(Math.random() * 30.0);
		}
		graphics.setStroke(new BasicStroke(1));
		graphics.setColor(Color.lightGray);
		graphics.drawPolyline(x, y, x.length);
	}
	
	public String randomDigit() {
		return String.valueOf(RANDOM.nextInt(10));
	}
	
	/**
	 * This method draws a String in a Graphics2D image using a rotation value
	 * specified in <b>radians</b>. The original graphics transform is saved
	 * and restored at the end of the method.
	 * 
	 * @see Graphics2D#getTransform 
	 */
	private void drawRotatedString(String str, Graphics2D graphics, float x,
			float y, double rotRadians) {

		AffineTransform orig_xform = graphics.getTransform();

		AffineTransform text_xform = AffineTransform.getRotateInstance(
				rotRadians, x, y);		

		graphics.transform(text_xform);

		graphics.drawString(str, x, y);

		graphics.setTransform(orig_xform);
	}

	/**
	 * Returns text used to generate this image. Will be <i>null</i> if invoked
	 * prior to <code>createImage</code>.
	 */
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public BufferedImage createImage() {
		BufferedImage image = new BufferedImage(100, 30, BufferedImage.TYPE_INT_RGB);

		StringBuffer difficultText = new StringBuffer(10);
		Graphics2D g2d = image.createGraphics();
		// Fill the background with white.
		g2d.setColor(Color.white);
		g2d.fillRect(0,  0, 100, 30);
	    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
	                         RenderingHints.VALUE_ANTIALIAS_ON);	   
	    // Draw some background lines first so that digits over them
	    // are harder to recognize by OCR.
	    for (int p=1; p<5; p++) {
	    	drawNoiseLines(g2d);
	    }
	    int xPos = 0;
		for (int k=1; k<6; k++) {
			String innRandom = randomDigit();
			g2d.setColor(Color.black);
			g2d.setFont(randomFont());
			FontMetrics metrics = g2d.getFontMetrics();
			int yPos = 20;
			int stringWidth =  metrics.stringWidth(innRandom);
			int dice = (int) Math.round(Math.random() * 1);
			if (dice == 1) {
				int rotation = randomRotation();
				drawRotatedString(innRandom, g2d, xPos + 10 - stringWidth/2, yPos, Math.toRadians(-rotation));
			} else {
				g2d.drawString(innRandom, xPos, yPos);
			}
			difficultText.append(innRandom);
			xPos+=20;
		}
		text = difficultText.toString();
		return image;

	}
}
