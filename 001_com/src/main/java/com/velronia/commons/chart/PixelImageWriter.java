package com.velronia.commons.chart;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import unnamed.StringDecoder;

/**
 * 
 * A utility class that makes a 1 by 1 image.
 *
 */
public class PixelImageWriter {

	/**
	 * A static method to write a 1 by 1 pixel image stream.
	 * @param outputStream The stream on which the image is to be written.
	 */
	public static void writePixel(OutputStream outputStream) {

		BufferedImage image = new BufferedImage (1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();

		try {
			g.drawOval(0, 0, 1, 1);
			ImageIO.write(image, StringDecoder.decode(""), outputStream);
		} catch (IOException e) {
		}
	}

}
