/*
 * Draws the given text onto a 200 by 32 RGB image in a 20-point antialiased font, then prints the
 * image to standard output as text art with one character per pixel. Each pixel's character
 * depends on whether it is opaque black, opaque white or any other shade. Rows whose text trims to
 * empty are not printed. main banners its first argument, or a default string when there is none.
 */
package com.velronia.commons.util;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import unnamed.StringDecoder;

public class AsciiBanner {
    
    public static void printBanner(String text) {
        try {
            int fontsize  = 20;
            int width=200;
            int height= 32;
            
            String fontName = StringDecoder.decode("");
            BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = (Graphics2D) bimg.getGraphics();
            g2d.setFont(new Font(fontName, Font.PLAIN, fontsize));
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The y value 24 is the text baseline, which leaves 8 pixel rows below it for
            // descenders. Anything drawn past x = 200 is clipped.
            g2d.drawString(text, 6, 24);
            
            // Opaque black
            int myrgb = 0xFF000000;
            File file = AppEnvironment.getEnvironment().newTempFile();
            ImageIO.write(bimg, StringDecoder.decode(""), file);
      
            // Print the rendered text row by row, one character per pixel
            for (int h = 0; h < height; h++) {
                StringBuilder sb=new StringBuilder();
                for (int x = 0; x < width; x++) {
                    // getRGB reports alpha 0xFF for TYPE_INT_RGB, so untouched background pixels
                    // equal 0xFF000000. Antialiased edge pixels match neither test and take the
                    // third string.
                    sb.append(bimg.getRGB(x, h) == myrgb ? StringDecoder.decode("") : bimg.getRGB(x, h)==0xFFFFFFFF ? StringDecoder.decode("") : StringDecoder.decode(""));
                }
                // The trim test drops rows whose characters all trim away.
                if (sb.toString().trim().isEmpty() == false) {
                    String str=sb.toString();
                    System.out.println(FileUtil.format(str));
                }
            }
            file.delete();
        } catch (Throwable e) {
            // Any failure is reduced to its message on stderr, so printBanner returns normally and
            // main's own handler never sees it.
            System.err.println(e.getMessage());
        }
    }

    public static void main(String[] args) {
        try {
            if (args.length > 0) {
                printBanner(args[0]);
            } else {
                printBanner(StringDecoder.decode(""));
            }
        } catch (Throwable e) {
            System.out.println(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).append(StringDecoder.decode("")).append(e.getClass().getName()).toString());
        }
    }
}
