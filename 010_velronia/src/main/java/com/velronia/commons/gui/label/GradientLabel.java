/*
 * A label that fills its visible area with a gradient from leftColor to rightColor, draws a solid
 * strip of leftColor along the bottom, and then paints its normal text on top. It starts navy to
 * the original background, with white text. The setters and swapColors change only the fields, so
 * they show at the next repaint.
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
	
	Color leftColor, rightColor;
	
	public void paint (Graphics g) {
		Graphics2D g2D = (Graphics2D) g;
		Rectangle rc = this.getVisibleRect();
		Paint paint = g2D.getPaint();
		// The gradient runs from the visible rectangle's origin to the point (width, height), so
		// it follows the diagonal.
		g2D.setPaint(new GradientPaint(rc.x, rc.y, leftColor, (int) rc.getWidth(), (int) rc.getHeight(), rightColor));
		g2D.fill(rc);
		// The original paint is restored so later drawing is not tinted.
		g2D.setPaint(paint);
		
		// Fill a strip along the bottom of the label with the left color
		Rectangle r2 = new Rectangle(rc.x, (int) rc.getHeight()-2, (int) rc.getWidth(), (int) rc.getHeight());
		// The strip starts 2 pixels above the bottom edge; for a height of 20 it begins at y = 18.
		g.setColor(leftColor);
		g2D.fill(r2);
		
		// The text is painted last so it sits on top of the gradient.
		super.paint(g);
	}

	
	public GradientLabel() {
		leftColor = new Color(0, 0, 128);
		// The background is read once here, so a later setBackground does not change the gradient.
		rightColor = this.getBackground();
		this.setForeground(Color.WHITE);
		this.setVerticalTextPosition(JLabel.TOP);
	}
	
	
	public void setLeftColor(Color leftColor) {
		this.leftColor = leftColor;
	}
	
	public void setRightColor(Color rightColor) {
		this.rightColor = rightColor;
	}	
	
	public void swapColors() {
		Color temp = leftColor;
		leftColor = rightColor;
		rightColor = temp;
	}	
	
}
