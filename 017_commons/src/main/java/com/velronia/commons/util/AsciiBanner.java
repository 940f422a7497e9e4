package com.velronia.commons.util;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * This is a simple command line application takes as input words and prints 
 * it as banners using ASCII character. For example - "Hello" is printed 
 * as follows:
 * 
 *   ##   ##          ## ##                 ## ##
 *   ##   ##           ##                    ##
 *   ##   ##    #### #### ##    ## ### ##    ##   ####
 *   ####### ##  ##  ##  ##    ### ## ##    ##  ##  ##
 *   ##   ## ##   ##  ##  ##    ##    ##    ##  ##  ##
 *   ##   ## ##   ##  ##  ##    ##    ##    ##  ##  ##
 *   ##   ##  #### ### ## ####  ##   ####  ####  ####
 */
public class AsciiBanner {

	/**
	 * A simple wrapper to catch error in print(). Additionally, if one needs
	 * to support multiple words in command line, then this would be the place
	 * to add.
	 * 
	 * @param args source text or sentence to be converted to banner
	 */
	public static void main(String[] args) {
		
		// Only the first argument is used, so text with spaces must be passed as one quoted
		// argument. With no argument "Oops" is printed.
		try {
			if (args.length > 0) {
				AsciiBanner.print(args[0]);
			} else {
				AsciiBanner.print("Oops");
			}
		} catch (Throwable t) {
			System.out.println("Error: " + t.getMessage() + ". Exception: " + t.getClass().getName());
		}
	}
	
	/**
	 * First writes the source text into an image and then parses each line
	 * to convert it into a banner. The image is not kept on disk.
	 * 
	 * @param word source text or sentence to be converted to banner
	 */
	public static void print(String word) {
		
		try {
			int fontSize = 20;
			int width = 200;
			int height = 32;
			String fontName = "SanSerif";
			
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			
			g.setFont(new Font(fontName, Font.PLAIN, fontSize));

			Graphics2D graphics = (Graphics2D) g;
			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			// The baseline is at y=24 inside a 32-pixel-high image, which leaves room above it for
			// capitals and below it for descenders.
			graphics.drawString(word, 6, 24);

			File aTempFile = TempFileManager.getInstance().createTempFile();
			ImageIO.write(image, "png", aTempFile);
			
			for (int y = 0; y < height; y++) {
				StringBuilder sb = new StringBuilder();
				for (int x = 0; x < width; x++) {
					// A new TYPE_INT_RGB image is black, and getRGB reports it as opaque
					// 0xFF000000 (-16777216). Every other pixel, including anti-aliased grey
					// edges, prints as '#'.
					sb.append(image.getRGB(x, y) == -16777216 ? " " : image.getRGB(x, y) == -1 ? "#" : "#");
				}
				// Rows with no ink are dropped, so the number of printed lines depends on the
				// glyphs.
				if (!sb.toString().trim().isEmpty()) {
					String oneLine = sb.toString();
					System.out.println(TGlob.rTrim(oneLine));
				}
			}
			
			aTempFile.delete();
			
		} catch (Throwable e) {
			System.err.println(e.getMessage());
		}
	}
}
