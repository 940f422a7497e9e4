/*
 * Opens a small Swing window split into three horizontal bands: a color parsed from a hex string,
 * a lighter tint of it and a darker shade of it. Both the tint and the shade come from ColorTools
 * with factor 0.8. The window is built on the event dispatch thread, and every repaint also prints
 * the three hex values to standard output.
 */
package com.velronia.colors;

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

import strings.StringDecoder;

/**
 * Shows a color next to its lighter and darker tints.
 */
public class ColorDemo {
	public static void main(String args[]) {
		new ColorDemo();
	}

	/**
	 * Adds the given fraction of full intensity to each channel, caps the result at 255 and keeps
	 * alpha. For example, red 100 with fraction 0.2 gives round(100 + 51) = 151.
	 */
	public static Color brighten(Color color, double fraction) {
		int red = (int) Math.round(Math.min(255, color.getRed() + 255 * fraction));
		int green = (int) Math.round(Math.min(255, color.getGreen() + 255 * fraction));
		int blue = (int) Math.round(Math.min(255, color.getBlue() + 255 * fraction));
		int alpha = color.getAlpha();
		return new Color(red, green, blue, alpha);
	}

	public ColorDemo() {
		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() 
			{
				// If the system look and feel can't be set, the error is ignored and the default
				// one stays.
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Throwable eat) {
				}
				final JFrame frame = new JFrame(StringDecoder.decode(""));
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setLayout(new BorderLayout());
				frame.add(new JPanel() {
					@Override
					protected void paintComponent(Graphics g) {
						ColorTools ct = new ColorTools();
						super.paintComponent(g);
						Graphics2D g2d = (Graphics2D) g.create();
						// Each band is a third of the panel height, rounded down. A 200-pixel
						// panel gives three 66-pixel bands and leaves the bottom 2 rows unpainted.
						int height = getHeight() / 3;
						
						Color c = ct.parseHexColor(StringDecoder.decode(""));
						// With lighter set, tint uses 1 - 0.8, so this moves each channel only 20%
						// of the way toward white.
						Color c1 = ct.tint(c, 0.8F, true);
						Color c2 = ct.tint(c, 0.8F, false);
						
						System.out.println(ct.toHexString(c));
						System.out.println(ct.toHexString(c1));
						System.out.println(ct.toHexString(c2));
						
						Rectangle b = new Rectangle(0, 0, getWidth(), height);
						g2d.setColor(c);
						g2d.fill(b);
						// Translating the copied graphics moves the same rectangle down one band,
						// and disposing the copy leaves g untouched.
						g2d.translate(0, height);
						g2d.setColor(c1);
						g2d.fill(b);
						g2d.translate(0, height);
						g2d.setColor(c2);
						g2d.fill(b);
						g2d.dispose();
					}

					@Override
					public Dimension getPreferredSize() {
						return new Dimension(200, 200);
					}
				});
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}

}
