/*
 * Opens a window that paints one base color in three stacked bands: the color itself, then a
 * lighter and a darker version made by ColorTools.tint. Each repaint also prints the three hex
 * forms to standard output. A separate static lighten helper brightens a color by adding a fixed
 * amount to every channel.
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

public class ColorDemo {

	public static void main(String[] args) {
		new ColorDemo();
	}

	
	public ColorDemo() {
		// Builds and shows the frame on the event dispatch thread, which is where Swing components
		// must be created and shown.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// If the system look and feel cannot be set, the error is ignored and the default
				// look and feel stays in place.
				try {
					UIManager.setLookAndFeel(
							UIManager.getSystemLookAndFeelClassName());
				} catch (Throwable e) {
					
				}

				JFrame frame = new JFrame(unnamed.StringDecoder.decode(""));
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setLayout(new BorderLayout());
				frame.add(new TestPane());
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}

	public class TestPane extends JPanel {

		

		@Override
		protected void paintComponent(Graphics g) {
			ColorTools cl = new ColorTools();
			super.paintComponent(g);
			// Draws on a copy of the Graphics so that the translate and color changes below do not
			// carry over to the caller; the copy is disposed at the end.
			Graphics2D g2d = (Graphics2D) g.create();
			int width = getWidth();
			// Integer division splits the height into thirds, e.g. 200 gives 66, so the bands
			// start at y 0, 66 and 132 and the last 2 pixels keep the background.
			int height = getHeight() / 3;
			// With 0.8, lightening moves each channel 20% of the way to 255, and darkening scales
			// each channel to 80%.
			float changeby = 0.8f;
			Color base = cl.parseHex(unnamed.StringDecoder.decode(""));
			Color lighter = cl.tint(base, changeby, true);
			Color darker = cl.tint(base, changeby, false);
			System.out.println(cl.toHex(base));
			System.out.println(cl.toHex(lighter));
			System.out.println(cl.toHex(darker));
			Rectangle cell1 = new Rectangle(0, 0, width, height);
			g2d.setColor(base);
			g2d.fill(cell1);
			// Shifting the origin down by one band lets the same cell1 rectangle fill the next
			// band.
			g2d.translate(0, height);
			g2d.setColor(lighter);
			g2d.fill(cell1);
			g2d.translate(0, height);
			g2d.setColor(darker);
			g2d.fill(cell1);
			g2d.dispose();
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(200, 200);
		}
	}
	
	/**
	 * @param amount 0..1
	 */
	public static Color lighten(Color color, double amount) {
	    // Adds amount times 255 to each channel and caps the result at 255, keeping alpha; e.g.
	    // red 100 with amount 0.2 gives 151. This step is a fixed share of the full range, unlike
	    // tint, which moves a share of the remaining distance.
	    return new Color(
	        (int) Math.round(Math.min(255, color.getRed()   + 255 * amount)),
	        (int) Math.round(Math.min(255, color.getGreen() + 255 * amount)),
	        (int) Math.round(Math.min(255, color.getBlue()  + 255 * amount)),
	        color.getAlpha());
	}
	
}
