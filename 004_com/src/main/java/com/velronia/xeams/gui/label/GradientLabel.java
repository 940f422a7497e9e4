package com.velronia.xeams.gui.label;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class GradientLabel extends JLabel {
  Color rightColor;
  Color leftColor = new Color(0, 0, 128);

  public GradientLabel() {
    rightColor = this.getBackground();
    this.setForeground(java.awt.Color.white);
    this.setVerticalTextPosition(SwingConstants.TOP);
  }

  /**
   * Swap the Colors - left Color becomes right and right becomes left
   */
  public void swapColors() {

    Color c = leftColor;
    leftColor = rightColor;
    rightColor = c;
  }

  /**
   * Call this method to set Right most Gradient Color
   * 
   * @param c
   *          Right most color in the Gradient
   */
  public void setRightColor(Color c) {
    rightColor = c;
  }

  /**
   * Call this method to set Left most Gradient Color
   * 
   * @param c
   *          Left most color in the Gradient
   */
  public void setLeftColor(Color c) {
    leftColor = c;
  }

  public void paint(Graphics g) {
    Graphics2D g2d = (Graphics2D) g;
    // Get the visible area of the label
    Rectangle rectangle = this.getVisibleRect();
    Paint oldPaint = g2d.getPaint();
    // The gradient runs from the left color at the top left corner
    // to the right color at the lower right corner
    g2d.setPaint(new GradientPaint(rectangle.x // x value for top left
                                               // corner
        , rectangle.y // y value for top left corner
        , leftColor // color at top left corner
        , (int) rectangle.getWidth() // x value for lower right end
                                     // position
        , (int) rectangle.getHeight() // y value for lower right corner
        , rightColor)); // color at lower right corner
    // Fill the Rectangle with Gradient colors
    g2d.fill(rectangle);
    g2d.setPaint(oldPaint);

    Rectangle rectangle2 = new Rectangle(rectangle.x, (int) rectangle.getHeight() - 2, (int) rectangle.getWidth(), (int) rectangle
        .getHeight());
    g.setColor(leftColor);
    g2d.fill(rectangle2);
    super.paint(g);
  }
}
