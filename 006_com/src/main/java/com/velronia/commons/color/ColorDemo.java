/*
 * Opens a window with three stacked bands: a base colour, a brighter shade and a darker shade from
 * ColorUtil. It prints the hex form of each colour on every repaint. The constructor only queues
 * frame setup on the event dispatch thread. The static brighten helper is a separate additive
 * variant that the panel does not call.
 */
package com.velronia.commons.color;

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

import unnamed.StringDecoder;

public class ColorDemo {

	public ColorDemo() {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// If the system look and feel cannot be set, the error is swallowed and
					// Swing's default stays in place.
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Throwable th) {
				}

				JFrame frame = new JFrame(StringDecoder.decode(""));
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setLayout(new BorderLayout());
				frame.add(new TestPane());
				// pack sizes the frame from the panel's 200x200 preferred size.
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}

	public static void main(String[] args) {
		new ColorDemo();
	}

	/**
	 * Adds the same amount, 255 * fraction, to every channel and caps it at 255. For example, red
	 * 100 with fraction 0.2 gives 100 + 51 = 151. Alpha is kept.
	 */
	public static Color brighten(Color color, double fraction) {

	   int red = (int) Math.round(Math.min(255, color.getRed() + 255 * fraction));
	   int green = (int) Math.round(Math.min(255, color.getGreen() + 255 * fraction));
	   int blue = (int) Math.round(Math.min(255, color.getBlue() + 255 * fraction));

	   int alpha = color.getAlpha();

	   return new Color(red, green, blue, alpha);

	}
	public class TestPane extends JPanel {

		protected void paintComponent(Graphics g) {
			
			ColorUtil cu = new ColorUtil();;
			
			super.paintComponent(g);
			// Works on a copy so the translations below do not shift the caller's Graphics; the
			// copy is disposed at the end.
			Graphics2D g2d = (Graphics2D) g.create();

			// Integer division, so a 200-pixel panel gets three 66-pixel bands and 2 bottom rows
			// keep the background.
			int sectionHeight = getHeight() / 3;
			
			Color base = cu.parseColor(StringDecoder.decode(""));
			float fract = .8f;

			// With 0.8, brightening moves each channel about 20% of the way toward 255, and
			// darkening scales it by 0.8. A channel of 127 becomes 152 and 102.
			Color color = cu.adjustBrightness(base, fract, true);
			Color color2 = cu.adjustBrightness(base, fract, false);
			
			System.out.println(cu.toHex(base));
			System.out.println(cu.toHex(color));
			System.out.println(cu.toHex(color2));

			Rectangle rect = new Rectangle(0, 0, getWidth(), sectionHeight);

			g2d.setColor(base);
			g2d.fill(rect);
			// Moves the origin down one band so the same rectangle fills the next band.
			g2d.translate(0, sectionHeight);

			g2d.setColor(color);
			g2d.fill(rect);
			g2d.translate(0, sectionHeight);

			g2d.setColor(color2);
			g2d.fill(rect);

			g2d.dispose();

		}

		public Dimension getPreferredSize() {
			return new Dimension(200, 200);
		}

	}
}
