/*
 * Renders a line of text into a 200 by 32 pixel image and prints it to standard output as
 * character art, one output line per pixel row. main passes the first argument, or a decoded
 * default when none is given, to printTextBanner.
 */
package com.velronia.commons.util;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import unnamed.StringDecoder;

public class TextBannerPrinter {

	public static void main(String[] args) {
		
		try {
			if (args.length > 0) {
				printTextBanner(args[0]);
			} else {
				printTextBanner(StringDecoder.decode(""));
			}
		} catch (Throwable ie) {
			System.out.println(
					StringDecoder.decode("") +
					ie.getMessage() +
					StringDecoder.decode("") +
					ie.getClass().getName());
		}
	}

	public static void printTextBanner(String text) {
		try {
			final int FONT_SIZE		= 20;
			final int WIDTH			= 200;
			final int HEIGHT		= 32;
			String FONT_TYPE 		= StringDecoder.decode("");
			BufferedImage image		= new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
			Graphics graphics 		= image.getGraphics();
			graphics.setFont(new Font(FONT_TYPE, Font.PLAIN, FONT_SIZE));
			Graphics2D graphics2D		= (Graphics2D) graphics;
			graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			// The baseline at y 24 with a 20 point font keeps the glyphs within the 32 rows; text
			// wider than about 194 pixels is cut off at the right edge.
			graphics2D.drawString(text, 6, 24);
			File temp = TempFileManager.getInstance().createDefaultTempFile();
			ImageIO.write(image, StringDecoder.decode(""), temp);
			StringBuilder onLine	= null;
			for (int y = 0; y < HEIGHT; y++) {
				onLine = new StringBuilder();
				for (int x = 0; x < WIDTH; x++) {
					// Each pixel maps to one of three decoded strings, chosen by whether its RGB
					// value equals -16777216, equals -1, or is anything else.
					onLine.append(image.getRGB(x, y) == -16777216 ? StringDecoder.decode("") : image.getRGB(x, y) == -1 ? StringDecoder.decode("") : StringDecoder.decode(""));
				}
				if (!onLine.toString().trim().isEmpty()) {
					System.out.println(com.velronia.util.FileUtils.formatLine(onLine.toString()));
				}
			}
			temp.delete();
		} catch (Throwable ie) {
			System.err.println(ie.getMessage());
		}
	}
}
