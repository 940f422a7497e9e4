/*
 * Draws a 100 by 30 pixel RGB image and keeps the challenge digits it shows. createImage fills the
 * image white, lays four light gray random polylines from drawNoise underneath, then draws five
 * black digits, each in a font from randomFont and about half of them tilted by drawRotatedText
 * with randomAngle. The digits are stored through setText only at the end, so getText returns null
 * until createImage or setText has run.
 */
package com.velronia.commons.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Vector;

import unnamed.StringDecoder;

public class CaptchaImageGenerator {

	// source for the challenge digits, which must not be predictable
	private static final SecureRandom DIGIT_RANDOM = new SecureRandom();

	private String text;
	
	/**
	 * Rotates about the baseline start point so the digit pivots where it is drawn, then restores
	 * the saved transform so later digits and other drawing stay upright.
	 */
	private void drawRotatedText(String text, Graphics2D g, float threeX, float threeY, double rotateThis) {
	    AffineTransform prevXform;
	    prevXform = g.getTransform();
	    g.transform(AffineTransform.getRotateInstance(rotateThis, threeX, threeY));
	    g.drawString(text, threeX, threeY);
	    g.setTransform(prevXform);
	}

	public String getText() {
		return text;
	}
	
	public int randomAngle() {
		return (int) Math.abs(Math.round(Math.random() * 30));
	}
	
	public Font randomFont() {
		Vector<Font> name = new Vector<Font>(10);
		name.add(new Font(StringDecoder.decode(""), Font.BOLD, 20));
		name.add(new Font(StringDecoder.decode(""), Font.BOLD, 16));
		name.add(new Font(StringDecoder.decode(""), Font.BOLD, 16));
		name.add(new Font(StringDecoder.decode(""), Font.BOLD, 16));
		name.add(new Font(StringDecoder.decode(""), Font.BOLD | Font.ITALIC, 18));
		name.add(new Font( StringDecoder.decode(""), Font.BOLD, 20));
		name.add(new Font( StringDecoder.decode(""), Font.ITALIC, 16));
		name.add(new Font(StringDecoder.decode(""), Font.BOLD, 18));
		name.add(new Font(StringDecoder.decode(""), Font.BOLD | Font.ITALIC, 18));
		name.add(new Font(StringDecoder.decode(""), Font.ITALIC, 20));
		// Rounding random() * 9 gives an index from 0 to 9, covering all ten fonts.
		return name.get((int) Math.round(Math.random() * (name.size() - 1)));
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String randomDigit() {
		String digit = "" + Math.round(DIGIT_RANDOM.nextDouble() * 9);		
		return digit;
	}
	
	/**
	 * Creates an image showing five random digits over some noise. The digits
	 * are then available through getText().
	 */
	public BufferedImage createImage() {

		int width = 100;
		int height = 30;
		BufferedImage image = new BufferedImage(width, height, 
		      BufferedImage.TYPE_INT_RGB);

		int bound = 5;
		
		int digitLimit = 5;
		int digits = 0;

		StringBuffer challenge = new StringBuffer(10);
		
	    // our graphics handler
		Graphics2D g2d = image.createGraphics();
		
		// fill the image with white color
		g2d.setColor(Color.white);
		g2d.fillRect(0, 0, width, height);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); // anti-alias

		// Draw some noise
        for (int i = 1; i < 5; i++) {
            drawNoise(g2d);
        }
		
		// starting position of the text
		int x = 0;
		// A baseline of 20 leaves room for the 16 to 20 point fonts within the 30 pixel height; x
		// steps by bound + 15 = 20, placing digits at 0, 20, 40, 60 and 80.
		int y = 20;

		// loop and print random digits
		for (digits = 1; digits <= digitLimit; digits++) {
			
			String digit = randomDigit();
			
			// draw small rotated digit
			g2d.setColor(Color.black);			

			Font f = randomFont();
			g2d.setFont(f);
			int stringWidth = g2d.getFontMetrics().stringWidth(digit);

			// Rounding random() * 1 gives 0 or 1, so roughly half the digits are rotated.
			int r = (int) Math.round(Math.random() * 1);

			if (r == 1) {
				int angle = randomAngle();
				// Centres the rotated digit on x + 10 using integer division, e.g. x = 20 and
				// string width 11 give 30 - 5 = 25.
				float texX = (float) (x + 10) - (stringWidth / 2);				
				float texY = (float) y;

				double rotationRequired = Math.toRadians(-angle);
				drawRotatedText(digit, g2d, texX, texY, rotationRequired);
			} else {
				g2d.drawString(digit, x, y);
			}
			
            // Place the digit
            challenge.append(digit);

            // adjust the x for the next random digit print
            x = x + bound + 15;
		}
		
		// Set only after all five digits are drawn, so getText matches the image just returned.
		this.setText(challenge.toString());
		
		return image;
	}

	public void drawNoise(Graphics2D g) {
		int[] xpoints = new int[10];
		int[] ypoints = new int[10];
		int i = 0;
		int width = 100;
		int height = 30;

		// Ten random points, rounded into 0..100 and 0..30 inclusive, joined into nine line
		// segments; the stroke and colour remain set on g afterwards.
		do {
			xpoints[i] = (int) Math.round(Math.random() * width);
			ypoints[i] = (int) Math.round(Math.random() * height);
		} while (++i < xpoints.length);

		
		g.setStroke(new BasicStroke(1f));
		g.setColor(Color.lightGray);
		g.drawPolyline(xpoints, ypoints, xpoints.length);
	}
	
}
