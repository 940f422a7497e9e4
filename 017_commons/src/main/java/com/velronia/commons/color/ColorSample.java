/*
 * Paints a sample colour and its lighter and darker shades as three stacked bands, and prints each
 * colour as hex text. The constructor queues the window setup on the event thread, and each
 * repaint recomputes the colours. brighten lifts each channel on its own.
 */
package com.velronia.commons.color;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class ColorSample {

  public static void main(String[] args) {
    new ColorSample();
  }

  public ColorSample() {
    // Swing components are built on the event dispatch thread, so the setup is queued rather than
    // run on the calling thread.
    EventQueue.invokeLater(new Runnable() {
      @Override
      public void run() {
        try {
          // Any failure here is swallowed, and the default look and feel stays.
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable e) {
        }
        JFrame frame = new JFrame("Testing");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLayout(new BorderLayout());
        frame.add(new TestPane());
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
      }
    });
  }

  public class TestPane extends JPanel {

    @Override
    public Dimension getPreferredSize() {
      return new Dimension(200, 200);
    }

    @Override
    protected void paintComponent(Graphics g) {
      ColorTouch ct = new ColorTouch();
      super.paintComponent(g);
      Graphics2D g2d = (Graphics2D) g.create();
      // At 200 pixels this is 66, so the bands leave the bottom two rows unpainted.
      int height = getHeight() / 3;
      // Casting before dividing gives 0.8f, while plain int division would give 0.
      float percent = (float) 80 / 100;
      Color input = ct.rgbToColor("#FF8800");
      Color lighter = ct.getShade(input, percent, true);
      Color darker = ct.getShade(input, percent, false);
      System.out.println(ct.colorToRGB(input));
      System.out.println(ct.colorToRGB(lighter));
      System.out.println(ct.colorToRGB(darker));

      Rectangle rec = new Rectangle(0, 0, getWidth(), height);
      g2d.setColor(input);
      g2d.fill(rec);
      g2d.translate(0, height);
      g2d.setColor(lighter);
      g2d.fill(rec);
      g2d.translate(0, height);
      g2d.setColor(darker);
      g2d.fill(rec);
      g2d.dispose();
    }
  }

  public static Color brighten(Color color, double fraction) {

    // Example: a fraction of 0.2 adds 51, so green 136 becomes 187, and red 255+51 is capped at
    // 255.
    int red = (int) Math.round(Math.min(255, color.getRed() + 255 * fraction));
    int green = (int) Math.round(Math.min(255, color.getGreen() + 255 * fraction));
    int blue = (int) Math.round(Math.min(255, color.getBlue() + 255 * fraction));

    int alpha = color.getAlpha();

    return new Color(red, green, blue, alpha);

  }
}
