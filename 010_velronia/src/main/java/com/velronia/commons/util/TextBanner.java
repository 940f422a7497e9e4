/*
 * Draws a line of text onto a 200 by 32 pixel image, writes the image to a temporary file and
 * prints each pixel row to the console as characters. The text is the first command-line argument,
 * or a built-in default when none is given. The image is then turned back into text one pixel at a
 * time, with one character per pixel. Blank rows are left out, and the temporary file is deleted
 * once every row has been printed.
 */
package com.velronia.commons.util;

import static unnamed.StringDecoder.decode;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Renders a text to an image, writes it to a temporary file and prints the image to the console as text.
 */
public class TextBanner {

	/**
	 * Any Throwable is caught here and printed with its message and class name, so the program
	 * never ends with a stack trace.
	 */
	public static  void main ( String[] args ) {
		try {
			if ( args.length > 0 ) {
				printBanner ( args[0] );
			} else {
				printBanner ( decode ( "" ) );
			}
        } catch ( Throwable e ) {
            System.out.println ( new StringBuilder ( decode ( "" ) ).append(e.getMessage())
            		.append(decode("")).append( e.getClass().getName() ).toString() );
        }
	}
	
    public static  void printBanner ( String in ) {

         try{
            int fontSize = 20;
            int width = 200;
            int height = 32;
            String fontName = decode ( "" );

            // A TYPE_INT_RGB image starts all black, so pixels the text does not touch read back
            // as opaque black.
            BufferedImage bufferedImage = new BufferedImage ( width, height, BufferedImage.TYPE_INT_RGB );
            Graphics graphics = bufferedImage.getGraphics ();
            graphics.setFont (new Font( fontName, Font.PLAIN, fontSize ) );

            Graphics2D graphics2D = (Graphics2D ) graphics;
            graphics2D.setRenderingHint ( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            // A baseline at y 24 with a 20 point font keeps the glyphs inside the 32 pixel height,
            // and x 6 leaves a small left margin.
            graphics2D.drawString ( in, 6, 24 );

            File f = TempFileManager.getInstance().createDefaultTempFile();
            ImageIO.write ( bufferedImage, decode ( "" ), f );

            for ( int y = 0; y < height; y++ ) {
                StringBuilder sb = new StringBuilder ();
                for ( int x = 0; x < width; x++ ) {
                    // getRGB returns packed ARGB, so -16777216 is opaque black (background,
                    // printed as a space) and -1 is opaque white. Any other value, such as an
                    // antialiased edge pixel, gets the third symbol.
                    sb.append ( bufferedImage.getRGB ( x, y ) == -16777216 ? " " :
                    	 	bufferedImage.getRGB( x, y ) == -1 ? decode ( "" ) : decode ( "" ) );
                }
                
                // Rows with nothing but background are skipped.
                if ( sb.toString ().trim ().isEmpty() ) {
                    continue;
                }
                String s = sb.toString();
                System.out.println ( FileUtil.trimTrailing(s) );
            }
            f.delete();
        } catch ( Throwable e ) {
        	System.err.println( e.getMessage() );
        }
    }
	
	
}
