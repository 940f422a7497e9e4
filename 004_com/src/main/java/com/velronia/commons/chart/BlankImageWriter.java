/*
 * Encodes a 1×1 ARGB image, with a 1×1 oval outline drawn on it in the default graphics colour, to
 * the caller's stream using the format name returned by StringDecoder.
 */
package com.velronia.commons.chart;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import unnamed.StringDecoder;

public class BlankImageWriter {

  public static void writeBlankImage(OutputStream out) {

    BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = image.createGraphics();
    try {
      g2.drawOval(0, 0, 1, 1);
      ImageIO.write(image, StringDecoder.decode(""), out);
    } catch (IOException e) {
    }
  }
}
