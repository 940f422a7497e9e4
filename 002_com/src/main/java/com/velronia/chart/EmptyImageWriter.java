/*
 * Builds a 1x1 image with an oval stroke and encodes it to the caller's stream.
 */
package com.velronia.chart;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import strings.StringDecoder;

/**
 * Writes a 1x1 image to an output stream.
 */
public class EmptyImageWriter {
	public static void writeBlankImage(OutputStream os) {
		BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D) bi.createGraphics();
		try {
			g2d.drawOval(0, 0, 1, 1);
			// An IOException is swallowed, so the caller gets no signal that nothing was written.
			ImageIO.write(bi, StringDecoder.decode(""), os);
		} catch (IOException eat) {
		}
	}
}
