package com.velronia.commons.chart;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import unnamed.StringDecoder;

/**
 * Writes a 1x1, mostly blank image to the given stream.
 */
public class PlaceholderImage
{
	
	public static void writeBlankImage(OutputStream stream)
	{
        BufferedImage bufImage;
        Graphics2D g;

        int width = 1;
        int height = 1;
        
        bufImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        g = bufImage.createGraphics();
        try
        {
            g.drawOval(0, 0, width, height);
            ImageIO.write(bufImage, StringDecoder.decode(""), stream);
        }
        catch (IOException e)
        {
            // don't use logging ... all we want to do it return a blank image
        }
	}
}
