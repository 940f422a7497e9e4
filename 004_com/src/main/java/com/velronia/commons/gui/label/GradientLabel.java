/*
 * A JLabel that paints a gradient from leftColor to rightColor behind its text, with a solid strip
 * of leftColor along its bottom edge. By default it fades from dark blue to the label's own
 * background, with white text. The setters and swapColors change the colours, and the change takes
 * effect on the next paint.
 */
package com.velronia.commons.gui.label;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class GradientLabel extends JLabel {
	
	Color leftColor;
	Color rightColor;
	
	public void swapColors() {
		Color tempColor = leftColor;
		leftColor = rightColor;
		rightColor = tempColor;
	}
	
	public void setLeftColor(Color leftColor){
		this.leftColor = leftColor;
	}

	public void setRightColor(Color rightColor){
		this.rightColor = rightColor;
	}

	@Override
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Rectangle vR = this.getVisibleRect();

		// set the paint for our graphics object to the gradient,
		// saving the old paint so it can be restored afterwards
		Paint oldPaint = g2.getPaint();
		// The gradient runs from the visible rectangle's origin to the point (width, height). For
		// a 200x20 label at 0,0 it runs diagonally from (0,0) to (200,20).
		g2.setPaint(new GradientPaint(vR.x, vR.y, leftColor, 
				(int)vR.getWidth(), (int)vR.getHeight(),
				rightColor));
		g2.fill(vR);
		g2.setPaint(oldPaint);

	    // Starts 2 pixels above the bottom edge and extends past it, so only a 2-pixel band falls
	    // inside the label.
	    Rectangle rctBrdr = new Rectangle(vR.x, (int) vR.getHeight()-2, 
				(int)vR.getWidth(), (int)vR.getHeight());

		// setColor also replaces the Graphics2D paint, so the strip is filled with solid
		// leftColor.
		g.setColor(leftColor);
		g2.fill(rctBrdr);
		// The text is painted last so that it lies over the gradient.
		super.paint(g);
	}

	public GradientLabel(){
		super();
		leftColor = new Color(0,0,128);
		// The background is read once at construction, so later background changes do not alter
		// the gradient.
		rightColor = this.getBackground();
		this.setForeground(Color.WHITE);
		this.setVerticalTextPosition(SwingConstants.TOP);
	}

}
