/*
 * Draws a thin underline along the bottom edge of a label, shaded from a left colour to a right
 * colour, and then paints the label's usual text on top of it.
 */
package com.velronia.xeams.gui.label;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class UnderlinedLabel extends JLabel {
  Color rightColor;
  Color leftColor = new Color(0, 0, 128);

  /**
   * The gradient spans the whole visible area, but only the rectangle starting one pixel above the
   * bottom is filled, so just the last row of pixels is coloured. The old paint is restored before
   * super.paint so the label draws its text in the usual way.
   */
  public void paint(Graphics g) {
    Graphics2D g2d = (Graphics2D) g;
    Rectangle rectangle = this.getVisibleRect();
    Paint oldPaint = g2d.getPaint();
    g2d.setPaint(new GradientPaint(rectangle.x, rectangle.y, leftColor, (int) rectangle.getWidth(), (int) rectangle.getHeight(),
        rightColor));
    rectangle = new Rectangle(rectangle.x, (int) rectangle.getHeight() - 1, (int) rectangle.getWidth(),
        (int) rectangle.getHeight());

    g2d.fill(rectangle);
    g2d.setPaint(oldPaint);
    super.paint(g);
  }

  /**
   * Swaps the two colours, so the underline's shading runs the other way.
   */
  public void switchColorOrientation() {
    Color c = leftColor;
    leftColor = rightColor;
    rightColor = c;
  }

  public void setRightColor(Color c) {
    rightColor = c;
  }

  /**
   * The right colour starts as the label's background, so by default the line fades from dark blue
   * into the background.
   */
  public UnderlinedLabel() {
    rightColor = this.getBackground();
    this.setVerticalTextPosition(SwingConstants.TOP);
  }

  public void setLeftColor(Color c) {
    leftColor = c;
  }
}
