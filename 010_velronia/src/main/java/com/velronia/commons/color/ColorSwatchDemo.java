/*
 * Opens a Swing window with a panel that paints three horizontal bands: a base color and two
 * variants of it produced by ColorTools. The frame is built on the event dispatch thread, sized
 * from the panel's preferred size, and centered on screen. Each repaint recomputes the three
 * colors and prints their hex forms to standard output. A static brighten helper lifts each RGB
 * channel toward 255 by a fraction of 255.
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

//==================================================================
//
//					ColorSwatchDemo
//
//==================================================================
public class ColorSwatchDemo {

	public static void main( String[] args ){
		// All the work happens in the constructor; main only creates the object.
		new ColorSwatchDemo();
	}

	public ColorSwatchDemo(){
		// Swing components must be created on the event dispatch thread, so the frame setup is
		// queued there with invokeLater and the constructor returns at once.
		EventQueue.invokeLater( new Runnable() {

			@Override
			public void run() {
				try{
					// Any failure to set the system look and feel is ignored, so the frame still
					// opens with the default one.
					UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
				}catch( Throwable th ){

				}

				JFrame frame = new JFrame( unnamed.G.L("") );
				frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
				frame.setLayout( new BorderLayout() );
				frame.add( new TestPane() );
				// pack sizes the frame from TestPane's preferred size of 200 by 200.
				frame.pack();
				frame.setLocationRelativeTo( null );
				frame.setVisible( true );
			}
		} );
	}

	public class TestPane extends JPanel {

		public TestPane() {
		}
		@Override
		public Dimension getPreferredSize() {
			return new Dimension( 200, 200 );
		}

		@Override
		protected void paintComponent(Graphics g) {
			// A new ColorTools is created on every paint, and the colors are derived again each
			// time.
			ColorTools tools = new ColorTools();
			
			super.paintComponent(g);
			// Drawing goes to a copy of the Graphics, so the translate calls below do not move the
			// origin of the caller's context; the copy is disposed at the end.
			Graphics2D g2d = (Graphics2D) g.create();
			// Integer division: a panel 200 pixels tall gives bands of 66, covering 198 rows and
			// leaving the last 2 rows unfilled.
			int height = getHeight() / 3;
			
			/**
			 * Ratio at which the base color is to be modified
			 */
			float fraction = 0.80f;
			
			Color baseColor = tools.parseHex(unnamed.G.L(""));
			
			Color lighter1 = tools.tint(baseColor, fraction, true);
			Color darker1 = tools.tint(baseColor, fraction, false);
			
			// These lines print on every repaint, not just once.
			System.out.println( tools.toHex( baseColor ));
			System.out.println( tools.toHex( lighter1 ));
			System.out.println( tools.toHex( darker1 ));

			Rectangle rect1 = new Rectangle(0, 0, getWidth(), height);
			g2d.setColor(baseColor);
			g2d.fill(rect1);
			// Moving the origin down by one band lets the same rectangle fill the next band.
			g2d.translate(0, height);
			g2d.setColor(lighter1);
			g2d.fill(rect1);
			g2d.translate(0, height);
			g2d.setColor(darker1);
			g2d.fill(rect1);

			g2d.dispose();
		}
	}
	/**
	 * Moves each RGB value of the color towards 255 by the given fraction
	 * of 255. A percentage of 0 keeps the color, a percentage of 1 makes it
	 * white. The alpha value is kept.
	 */
	public static Color brighten( Color color, double percentage ) {
		// Prevent numbers higher than 255
		int red = (int) Math.round( Math.min( 255, color.getRed() + ( 255 * percentage )));
		// Example: green 200 with percentage 0.2 gives 200 + 51 = 251; green 220 would give 271,
		// which the min cuts to 255.
		int green = (int) Math.round( Math.min( 255, color.getGreen() + ( 255 * percentage )));
		int blue = (int) Math.round( Math.min( 255, color.getBlue() + ( 255 * percentage )));

		return new Color( red, green, blue, color.getAlpha());
	}
}
