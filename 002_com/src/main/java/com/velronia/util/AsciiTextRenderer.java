/*
 * Renders a message as antialiased text into a 200x32 RGB image, then prints each non-blank pixel
 * row as a line of characters, with one character per pixel chosen by its colour. The image is
 * also written to a temporary file, which is deleted once the rows are printed. main renders the
 * first command-line argument, or a fixed decoded message when no argument is given.
 */
package com.velronia.util;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import unnamed.StringDecoder;

public class AsciiTextRenderer {
	public static void printAsciiText(String hello) {
		try{
		
		String msg = hello ;
		int fontSize = 20, width = 200, height = 32;
		String fontName = StringDecoder.decode("");
		
		BufferedImage image = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		Font font = new Font(fontName, Font.PLAIN, fontSize);
		g.setFont(font);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
		RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Baseline y=24 and x=6 place the 20-point glyphs inside the 32 pixel rows.
		g2d.drawString(msg, 6, 24);
		
		File tempFile = TempFileManager.getInstance().createTempFileDefault();
		ImageIO.write(image, StringDecoder.decode(""), tempFile);
				
		// Turn each pixel row into a line of characters, skipping blank rows
		for (int y = 0; y < height; y++) {
			StringBuilder sb = new StringBuilder();
			for (int x = 0; x < width; x++) {
				// -16777216 is opaque black (0xFF000000, the untouched background) and -1 is
				// opaque white (the text colour); antialiased edge pixels match neither and take
				// the third character.
				sb.append(image.getRGB(x, y) == -16777216 ? StringDecoder.decode("")
						: image.getRGB(x, y) == -1 ? StringDecoder.decode("") : StringDecoder.decode(""));

			}
			// Rows made only of whitespace characters, such as those above and below the glyphs,
			// produce no output line.
			if (sb.toString().trim().isEmpty())
				continue;
			String text = sb.toString();
			System.out.println(FileUtils.formatLine(text));
			
		}
		
		tempFile.delete();
		
		}catch(Throwable hr) {
			System.err.println(hr.getMessage());
		}
		
	}

	public static void main(String args[]) {
		try {
			
			if (args.length>0) {
				printAsciiText(args[0]);
			}
			else {
				printAsciiText(StringDecoder.decode(""));
			}
			
		} catch (Throwable e) {
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).append(StringDecoder.decode("")).append(e.getClass().getName()).toString());
		}
	}

}
