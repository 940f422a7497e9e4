/*
 * Label that paints a diagonal two-colour gradient behind its text, plus a solid strip in the
 * first colour along its bottom edge.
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

/**
 * 
 * Label painted over a gradient background with a line along its bottom edge
 *
 */
public class GradientLabel extends JLabel {
	Color clr1 = new Color(0, 0, 128);
	/**
	 * Read from the label's background during construction, so by default the gradient fades into
	 * that background.
	 */
	Color clr2 = this.getBackground();

	@Override
	public void paint(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		Rectangle r = getVisibleRect();
		Paint oldPaint = g2d.getPaint();

		// For a 200x20 visible area, clr1 sits at (0,0) and clr2 at (200,20).
		g2d.setPaint(new GradientPaint(r.x, r.y, clr1, (int) r.getWidth(), (int) r.getHeight(), clr2));
		g2d.fill(r);

		g2d.setPaint(oldPaint);
		// The strip starts 2 pixels above the bottom, and its extra height falls outside the
		// component. With height 20 this leaves rows 18 and 19.
		Rectangle rect = new Rectangle(r.x, (int)r.getHeight() - 2, (int)r.getWidth(), (int)r.getHeight());
		g.setColor(clr1);
		g2d.fill(rect);

		super.paint(g);
	}
	
	/**
	 * No repaint happens here, so the reversed gradient shows on the next paint.
	 */
	public void swapColors(){
		Color c = clr1;
		clr1 = clr2;
		clr2 = c;
	}

	public GradientLabel() {
		this.setForeground(Color.WHITE);
		this.setVerticalTextPosition(SwingConstants.TOP);
	}
	public void setLeftColor(Color clr){
		clr1 = clr;
	}
	public void setRightColor(Color clr){
		clr2 = clr;
	}
}
