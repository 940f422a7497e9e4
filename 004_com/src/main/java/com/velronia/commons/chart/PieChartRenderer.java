/*
 * Renders a pie chart into an ARGB image the size of the frame and encodes it to a stream.
 * writePieChart creates the image, and drawSlices fills one arc per slice in array order.
 * drawSlices then calls the empty drawDecorations hook, so anything a subclass draws there lands
 * on top of the slices. The protected margins shrink the pie from the right and the bottom.
 */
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

public class PieChartRenderer {

  protected int bottomMargin = 0;
  protected int rightMargin = 0;

  private static final String LOG_TAG = "PieChart";

  protected void drawSlices(Graphics2D g2, Rectangle frame, PieSlice[] items) {

    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    double total = 0;
    for (int i = 0; i < items.length; i++) {
      PieSlice rand = items[i];
      total += rand.value;
    }
    double current = 0;
    for (int i = 0; i < items.length; i++) {
      // Each angle comes from the running sum and is truncated on its own. Values 1 and 6 give a
      // total of 7, so the arcs span 0 to 51 and 51 to 359, and one degree stays unfilled.
      int startAngle = (int) (current * 360 / total);
      int arcAngle = (int) (items[i].value * 360 / total);
      g2.setColor(items[i].color);
      g2.fillArc(frame.x, frame.y, frame.width - rightMargin, frame.height - bottomMargin, startAngle, arcAngle);

      current += items[i].value;
    }
    drawDecorations(g2, frame);
  }

  public boolean writePieChart(final Rectangle frame, final PieSlice[] items, OutputStream out) {

    BufferedImage image = new BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = image.createGraphics();
    try {
      drawSlices(g2, frame, items);
      ImageIO.write(image, StringDecoder.decode(""), out);
      return true;
    } catch (IOException e) {
      LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + e.getMessage());
      return false;
    }
  }

  protected void drawDecorations(Graphics2D g2, Rectangle frame) {

  }

}
