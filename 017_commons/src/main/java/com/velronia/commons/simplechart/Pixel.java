package com.velronia.commons.simplechart;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Draws a pixel in a 1x1 square using given output stream
 * 
 */
public class Pixel {
	/**
	 * Draws a pixel in a PNG Format using given output stream
	 * 
	 * @param output
	 */
	public static void drawPixel(OutputStream output) {
		// A TYPE_INT_ARGB image starts with every pixel fully transparent.
		BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		// Write failures are swallowed, so the caller gets no signal that nothing was written.
		try {
			g.drawOval(0, 0, 1, 1);
			ImageIO.write(bi, "png", output);
		} catch (IOException e) {
		}
	}
}
