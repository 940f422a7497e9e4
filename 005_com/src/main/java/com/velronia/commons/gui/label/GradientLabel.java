/*
 * Label that paints a diagonal colour gradient from its top-left corner towards its bottom-right
 * behind its text, plus a 2-pixel bar along the bottom edge, then lets JLabel draw the text on
 * top.
 */
package com.velronia.commons.gui.label;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JLabel;

public class GradientLabel extends JLabel {

    Color leftColor = new Color(0, 0, 128);
    Color rightColor;

    public GradientLabel() {
        super();
        // Let's set the right color to the background first
        rightColor = this.getBackground();
        // and set the foreground to white to make it more readable
        this.setForeground(Color.WHITE);
        
        setVerticalTextPosition( JLabel.TOP );
    }

    public void setLeftColor(Color aColor) {
        leftColor = aColor;
    }

    public void setRightColor(Color aColor) {
        rightColor = aColor;
    }

    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        Rectangle r = this.getVisibleRect();

        Paint saved = g2.getPaint();
        g2.setPaint(new GradientPaint(r.x, r.y, leftColor, (int)r.getWidth(), (int)r.getHeight(), rightColor));
        g2.fill(r);
        g2.setPaint(saved);
        // lets also draw a line underneath
        Rectangle r2 = new Rectangle( r.x, (int)r.getHeight() - 2, (int)r.getWidth(), (int)r.getHeight());
        // g and g2 are the same Graphics object, so this colour replaces the restored paint and
        // the bottom bar is filled in solid leftColor.
        g.setColor( leftColor );
        g2.fill(r2);

        super.paint(g);
    }

    /**
     * The swap takes effect at the next paint; no repaint is requested here.
     */
    public void swapColors() {
        Color tmpColor = leftColor;
        leftColor = rightColor;
        rightColor = tmpColor;
    }
}
