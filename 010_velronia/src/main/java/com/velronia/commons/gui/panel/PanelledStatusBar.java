/*
 * A one-line status bar with a main message label on the left and a fixed-size panel on the right
 * holding two more labels. setMessage and setText write the left label on the caller's thread, and
 * setMessageOnRightMost does the same for the plain right label. setMessageOnRHS writes the etched
 * label and moves the update onto the Swing event thread when needed.
 */
package com.velronia.commons.gui.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import unnamed.StringDecoder;

public class PanelledStatusBar extends JPanel {
	
	private JLabel lblMainOnLeft = new JLabel();
	private JPanel jPanel1;
	private BorderLayout borderLayout1 = new BorderLayout();
	private BorderLayout borderLayout2;
	private JLabel lblRightOne;
	private JLabel lblRightTwo = new JLabel();

	
	/**
	 * jPanel1, borderLayout2 and lblRightOne have to be created before jbInit runs, because jbInit
	 * lays them out.
	 */
	public PanelledStatusBar() {
		jPanel1 = new JPanel();
		borderLayout2 = new BorderLayout();
		lblRightOne = new JLabel();
		// The preferred height of 20 pixels keeps the bar to a single text line.
		setPreferredSize(new Dimension (10, 20));
		// Any exception from the layout setup is printed, and the bar is still built, possibly
		// partly laid out.
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void jbInit() throws Exception {
		// A single space instead of empty text keeps the label at the height of a text line before
		// any message arrives.
		lblMainOnLeft.setText(" ");
		// Style 1 is Font.BOLD at size 10.
		lblMainOnLeft.setFont(new Font(StringDecoder.decode(""), 1, 10));
		setLayout(borderLayout1);
		lblRightTwo.setPreferredSize(new Dimension(70, 10));
		jPanel1.setLayout(borderLayout2);
		// The right panel gets a fixed preferred width of 180, and lblRightTwo takes 70 of it.
		jPanel1.setPreferredSize(new Dimension(180, 14));
		lblRightOne.setFont(new Font(StringDecoder.decode(""), 1, 10));
		lblRightOne.setText(StringDecoder.decode(""));
		
		add(lblMainOnLeft, StringDecoder.decode(""));
		add(jPanel1, StringDecoder.decode(""));
		jPanel1.add(lblRightTwo, StringDecoder.decode(""));
		jPanel1.add(lblRightOne, StringDecoder.decode(""));
		lblRightOne.setBorder(new EtchedBorder());
		
	}
	
	public void setMessageOnRightMost(String message) {
		// Unlike setMessageOnRHS, this writes to the label directly on whatever thread calls it.
		lblRightTwo.setText(message);
	}
	
	public void setMessageOnRHS(final String message) {
		Runnable runnable = new Runnable() {
			public void run () {
				lblRightOne.setText(message);
			}
		};
		
		// On the event thread the text is set before the method returns; from any other thread it
		// is queued and shows up later.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		}else {
			SwingUtilities.invokeLater(runnable);
		}
	}
	
	public void setMessage(String message) {
		lblMainOnLeft.setText(message);
	}
	
	/**
	 * setText is an alias that sends the message to the left-hand label.
	 */
	public void setText(String message) {
		this.setMessage(message);
	}
}
