/*
 * Draws a string onto a 200 by 32 pixel image with anti-aliased text and saves that image to a
 * temporary file from TempFileManager2. It then scans the in-memory image row by row and maps each
 * pixel to a character by its colour. Each row that is not blank is printed to the console. main
 * passes the first argument, or a decoded default when there is none, into printBanner.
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

/**
 * Renders a string into an image and prints the image to the console as text.
 */
public class AsciiBanner {

    /**
     * Any Throwable, including Errors, is caught here and printed to standard output with the
     * message and exception class name, so the command never exits through an uncaught exception.
     */
    public static void main(final String[] args) {
        try {
            if (args.length > 0)
                printBanner(args[0]);
            else
                printBanner(StringDecoder.decode(""));
        } catch (final Throwable e) {
            System.out.println(new StringBuilder(StringDecoder.decode("")).append(e.getMessage())
                    .append(StringDecoder.decode("")).append(e.getClass().getName()).toString());
        }
    }

    public static void printBanner(final String str) {

        BufferedImage bi;
        final int height;
        final int width;
        final Graphics graphic;
        final Graphics2D graphics;
        int y;
        int x;
        BufferedImage imageToConvert;
        String translatedChar;
        final File location;
        final String format;
        final String font;
        final int size;

        try {
            // Font size 20 with the baseline at y=24 keeps the glyphs inside the 32-pixel height;
            // anything drawn past x=199 falls outside the image and is lost, so long strings are
            // cut off.
            size = 20;
            width = 200;
            height = 32;

            bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            graphic = bi.getGraphics();
            font = StringDecoder.decode("");

            graphic.setFont(new Font(font, Font.PLAIN, size));
            // The cast holds because BufferedImage.getGraphics returns a Graphics2D.
            graphics = (Graphics2D) graphic;
            // Anti-aliasing produces intermediate shades at glyph edges, which fall into the third
            // branch of the mapping below.
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.drawString(str, 6, 24);

            location = TempFileManager2.getInstance().createTempFile();
            format = StringDecoder.decode("");
            ImageIO.write(bi, format, location);
            imageToConvert = bi;
            for (y = 0; y < height; y++) {
                final StringBuilder consoleString = new StringBuilder();
                for (x = 0; x < width; x++) {
                    // -16777216 is opaque black in packed ARGB, which is what getRGB reports for
                    // untouched pixels of a new TYPE_INT_RGB image, so the background becomes a
                    // space. -1 (opaque white) maps to one decoded string and every other value,
                    // such as an edge shade, maps to another.
                    translatedChar = (imageToConvert.getRGB(x, y) == -16777216) ? " "
                            : (imageToConvert.getRGB(x, y) == -1) ? StringDecoder.decode("")
                                    : StringDecoder.decode("");
                    consoleString.append(translatedChar);
                }
                // Rows whose mapped text is all whitespace are skipped, so empty rows above and
                // below the text print nothing. At most 32 lines are printed.
                if (!consoleString.toString().trim().isEmpty()) {
                    final String txt = consoleString.toString();
                    System.out.println(TGlob.rTrim(txt));
                }
            }
            location.delete();

        } catch (final Throwable e) {
            // Only the message goes to standard error; the stack trace and class name are dropped.
            System.err.println(e.getMessage());
        }
    }
}
