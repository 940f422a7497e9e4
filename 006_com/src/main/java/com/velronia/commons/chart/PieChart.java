package com.velronia.commons.chart;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import unnamed.StringDecoder;

/**
 * PieChart generates images for pie charts. The following is an example of how 
 * to use this class, <P>
 * <ul>
 * <li> <font size=-1 face="Courier New">rectangle = new Rectangle(0, 0, 250, 250);</font><BR>
 * <li> <font size=-1 face="Courier New">PieSlice slice1 = new PieSlice(10, Color.red);<BR>
 * <li> <font size=-1 face="Courier New">PieSlice slice2 = new PieSlice(25, Color.black);<BR>
 * <li> <font size=-1 face="Courier New">PieSlice slice3 = new PieSlice(15, Color.cyan);<BR>
 * <li> <font size=-1 face="Courier New">PieChart chart = new PieChart();<BR>
 * <li> <font size=-1 face="Courier New">chart.writeImage(rectangle, new PieSlice[] {slice1, slice2, slice3}, response.getOutputStream());</font><BR>
 * </ul>
 * 
 */


public class PieChart
{
    private static final String LOG_SOURCE = "PieChart";
    protected int widthInset;
    protected int heightInset = 0;

    protected void drawFrame(Graphics2D g, Rectangle rectangle)
    {
    }
    
    protected void drawSlices(Graphics2D g, Rectangle rect, PieSlice[] pieSlices)
    {
    	double start = 0;
    	double total = 0;
        double arc;
        
        for (int i = 0; i< pieSlices.length; i++)
        {
            total += pieSlices[i].value;	
        }

        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        
        start = 0;
        for (int i = 0; i< pieSlices.length; i++)
        {
            int startAngle = (int)(start * 360.0 / total);
            arc = (int) (pieSlices[i].value * 360 / total);

        	g.setColor(pieSlices[i].color);
            g.fillArc(rect.x, rect.y, rect.width-widthInset, rect.height - heightInset, startAngle, (int)arc);
            start += pieSlices[i].value;
        }
        drawFrame(g, rect);
    }

    public boolean writeImage(Rectangle rect, PieSlice[] slices, OutputStream stream)
    {
        BufferedImage bufImage;
        Graphics2D g;

        bufImage = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);

        g = bufImage.createGraphics();
        try
        {
            drawSlices(g, rect, slices);
            ImageIO.write(bufImage, StringDecoder.decode(""), stream);
            
        }
        catch (IOException e)
        {
   			LoggingFW.log(10000, LOG_SOURCE, StringDecoder.decode("") + e.getMessage());
   			return false;
        }
        return true;
    }
    
    public PieChart(){
        widthInset=0;
    }
}
