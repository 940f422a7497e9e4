package com.velronia.commons.gui.panel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Provides gradient colors for appearance. Use setColors() to customize.
 */

public class GradientPanel extends JPanel {
	
	private Color color1 = new Color( 254, 255, 205 );
	private Color color2 = new Color( 255, 220, 175 );

	/**
	 * Set the two colors To customize the look
	 * 
	 * It is called color1 -> color2
	 * 
	 */
	public void setColors (Color color1, Color color2) {
		this.color1 = color1;
		this.color2 = color2;
	}
	
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		
		int w = getWidth();
		int h = getHeight();
		GradientPaint gp = new GradientPaint(0, 0, color1, 0, h, color2);
		g2.setPaint(gp);
		g2.fillRect(0, 0, w, h);
	}
	
}
