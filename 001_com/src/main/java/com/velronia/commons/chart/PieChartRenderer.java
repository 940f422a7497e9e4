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
 * 
 * A simple class which draws a pie chart. 
 * 
 * @see  Slice
 */
public class PieChartRenderer
{
   
   private static final String LOG_SOURCE = "PieChart";

   protected int verticalMargin = 0;   
   protected int horizontalMargin = 0;   
   
   /**
    * A hook that could be overridden to enhance the pie chart after the slices are drawn. 
    * @param g is the Graphics2D object on which the pie chart is drawn
    * @param rc is the bounding rectangle of the chart. 
    */
  protected void drawOverlay (Graphics2D g, Rectangle rc)
  {
  }

  /**
   * It has the routine to actually draw the slices of the charts.
   * @param graphics is the Graphics2D object on which the chart is drawn
   * @param rect is the dimension of the desired chart 
   * @param slices is the array of slice objects for which rendering is to be done. 
   */
   protected void drawSlices(Graphics2D graphics, Rectangle rect, Slice[] slices)
   {
      graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

      double total = 0.0;
      for ( Slice slice : slices )
      {
         total += slice.value;
      }

      double curValue = 0.0;
      int startAngle = 0;
      int arcAngle = 0;
      for ( int i = 0; i < slices.length; i++ )
      {
         // The start angle follows from the sum of the preceding slices.
         startAngle = (int) (curValue * 360 / total);
         arcAngle = (int) (slices[i].value * 360 / total);
         graphics.setColor( slices[i].color );
         graphics.fillArc(rect.x, rect.y, rect.width - horizontalMargin, rect.height - verticalMargin, startAngle, arcAngle);
         curValue += slices[i].value;
      }
      drawOverlay(graphics, rect);
   }


   /**
    * This method draws a pie chart as per passed in array of slices and writes it to the specified outputStream.
    * 
    * @param rect is the dimension of the desired chart
    * @param slices is the array of slice objects for which rendering is to be done.
    * @param outputStream is the stream on which the image is to be written. 
    * @return true if the image was written, false otherwise
    */
   public boolean writeImage(Rectangle rect, Slice[] slices, OutputStream outputStream)
   {
      BufferedImage bufferedImage = new BufferedImage (rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = bufferedImage.createGraphics();
      try
      {
         drawSlices( g, rect, slices );
         ImageIO.write(bufferedImage, StringDecoder.decode(""), outputStream);
         return true;
      }
      catch( IOException e )
      {
         LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode("") + e.getMessage());
      }
      return false;
   }
}
