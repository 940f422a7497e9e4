/*
 * Label that paints a diagonal gradient from the left color to the right color behind its text,
 * then a strip in the left color along the bottom edge.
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
	Color rightColor;
	Color leftColor = new Color(0, 0, 128);

	public void setRightColor(Color c){
		rightColor = c;
	}
	
	public void swapColors(){
		Color temp= leftColor;
		leftColor = rightColor;			
		rightColor = temp;
	}
	public void paint(Graphics g) {
		Graphics2D g2D = (Graphics2D) g;
		Rectangle rect = getVisibleRect();
		// The previous paint is saved and restored so the gradient does not leak into later
		// drawing.
		Paint p = g2D.getPaint();
		g2D
				.setPaint(new GradientPaint(rect.x, rect.y, leftColor, (int) rect
						.getWidth(), (int) rect.getHeight(), rightColor));
		g2D.fill(rect);
		g2D.setPaint(p);
		// The strip starts two pixels above the bottom of the visible area; for a height of 20 it
		// begins at y=18 and is clipped at the edge.
		Rectangle leftLine = new Rectangle(rect.x,
				(int) rect.getHeight() - 2, (int) rect.getWidth(),
				(int) rect.getHeight());
		g.setColor(leftColor);

		g2D.fill(leftLine);
		// Drawn last, so the text sits on top of the gradient.
		super.paint(g);
	}

	public GradientLabel() {
		// The right color starts as the background, so by default the gradient fades into it.
		this.rightColor = getBackground();
		Color textColor = Color.WHITE;
		this.setForeground(textColor);
		this.setVerticalTextPosition(JLabel.TOP);
	}

	public void setLeftColor(Color c){
		this.leftColor = c;
	}
	
}
