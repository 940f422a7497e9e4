/*
 * Draws a three-slice pie chart of spam, possible and good message counts, with a colour legend
 * below it. The setters only store the counts, and paint works out each slice's angle from that
 * count's share of the total each time it draws. When all three counts are zero, it paints as a
 * plain JLabel instead.
 */
package com.velronia.xeams.gui.label;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Arc2D;

import javax.swing.JLabel;

import unnamed.StringDecoder;

public class PieChartLabel extends JLabel {
  int totalSpamCount;
  int totalPossibleCount;
  int totalGoodCount;

  public PieChartLabel() {
    totalSpamCount = 0;
    totalPossibleCount = 0;
    totalGoodCount = 0;
  }

  public void setTotalGoodCount(int total) {
    totalGoodCount = total;
  }

  public int getTotalPossibleCount() {
    return totalPossibleCount;
  }

  /**
   * The all-zero check also keeps the getPieSize methods from dividing by zero. The pie's height
   * is the visible height minus 60, which leaves room below it for the three legend rows.
   */
  public void paint(Graphics g) {// \u751F\u6210\u9975\u72B6\u56FE
    if (totalSpamCount != 0 || totalPossibleCount != 0 || totalGoodCount != 0) {
      Rectangle rect = this.getVisibleRect();
      int w = rect.width;
      int h = rect.height - 60;
      int y = 2;

      Graphics2D g2d = (Graphics2D) g;

      Arc2D arc2d = new Arc2D.Float(Arc2D.PIE);
      Arc2D arc2d1 = new Arc2D.Float(Arc2D.PIE);
      Arc2D arc2d2 = new Arc2D.Float(Arc2D.PIE);

      arc2d.setFrame(rect.x, rect.y, w, h);
      arc2d1.setFrame(rect.x, rect.y, w, h);
      arc2d2.setFrame(rect.x, rect.y, w, h);
      // Spam starts at 0 degrees, possible starts where spam ends, and good starts after both, so
      // the slices lie end to end around the circle.
      arc2d.setAngleStart(0);
      arc2d.setAngleExtent(getPieSizeForSpam());
      arc2d1.setAngleStart(getPieSizeForSpam());
      arc2d1.setAngleExtent(getPieSizeForPossible());
      arc2d2.setAngleStart(getPieSizeForPossible() + getPieSizeForSpam());
      arc2d2.setAngleExtent(getPieSizeForGoodMessage());
      g2d.setColor(Color.red);
      g2d.fill(arc2d);
      g2d.setColor(Color.blue);
      g2d.fill(arc2d1);
      g2d.setColor(Color.green);
      g2d.fill(arc2d2);

      // The legend squares are 10 by 10 pixels, start 10 pixels below the pie and sit 15 pixels
      // apart. Their colours match the slices in the order green, blue, red, and each label is
      // drawn 20 pixels to the right.
      rect = new Rectangle(rect.x, h + 10, 10, 10);

      g2d.setColor(Color.green);
      g2d.fill(rect);
      g2d.setColor(Color.black);
      g2d.draw(rect);
      g2d.drawString(StringDecoder.k(""), rect.x + 20, rect.y + 10);
      rect.y += 15;
      g2d.setColor(Color.blue);
      g2d.fill(rect);
      g2d.setColor(Color.black);
      g2d.draw(rect);
      g2d.drawString(StringDecoder.k(""), rect.x + 20, rect.y + 10);
      rect.y += 15;
      g2d.setColor(Color.red);
      g2d.fill(rect);
      g2d.setColor(Color.black);
      g2d.draw(rect);
      g2d.drawString(StringDecoder.k(""), rect.x + 20, rect.y + 10);

    } else
      super.paint(g);
  }

  public void setTotalSpamCount(int total) {
    totalSpamCount = total;
  }

  /**
   * The angle is rounded down by integer division. For example, with counts of 1, 1 and 5 the
   * total is 7, so spam gets 360*1/7 = 51 degrees.
   */
  private int getPieSizeForSpam() {
    return totalSpamCount * 360 / (totalSpamCount + totalPossibleCount + totalGoodCount);
  }

  private int getPieSizeForPossible() {
    return totalPossibleCount * 360 / (totalSpamCount + totalPossibleCount + totalGoodCount);
  }

  /**
   * Good takes whatever angle is left, so the three slices always add up to 360 and good absorbs
   * the rounding. For counts of 1, 1 and 5 that is 360 - 51 - 51 = 258 degrees.
   */
  private int getPieSizeForGoodMessage() {
    return 360 - getPieSizeForPossible() - getPieSizeForSpam();
  }

  public int getTotalGoodCount() {
    return totalGoodCount;
  }

  public void setTotalPossibleCount(int total) {
    totalPossibleCount = total;
  }

  public int getTotalSpamCount() {
    return totalSpamCount;
  }
}
