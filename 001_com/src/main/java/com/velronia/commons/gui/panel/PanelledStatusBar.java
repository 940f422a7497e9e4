/*
 * Status bar with a main message label and a side panel that holds two more labels, laid out with
 * border layouts. The constructor must create the side labels, panel and inner layout before
 * calling jbInit, which styles and places them. Only setMessageOnRHS hands its update to the event
 * dispatch thread; the other setters change the label text from the calling thread.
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

/*
 * This one uses a Layout manager to add sub panels
 */
public class PanelledStatusBar extends JPanel {
	/**
	 * Field initializers run before the constructor body, so this layout and lblMainOnLeft already
	 * exist when jbInit runs.
	 */
	private BorderLayout borderLayout1 = new BorderLayout();
	private JLabel lblRightTwo;
	private JLabel lblRightOne;
	private JPanel jPanel1;
	private JLabel lblMainOnLeft = new JLabel();
	private BorderLayout borderLayout2;

	/**
	 * Any exception here is caught by the constructor, which prints it and leaves the bar partly
	 * laid out.
	 */
	private void jbInit() throws Exception {
		lblMainOnLeft.setText(StringDecoder.decode(""));
		lblMainOnLeft.setFont(new Font(StringDecoder.decode(""), 1, 10));
		this.setLayout(borderLayout1);
		lblRightTwo.setPreferredSize(new Dimension(70, 10));
		jPanel1.setLayout(borderLayout2);
		jPanel1.setPreferredSize(new Dimension(180, 14));
		lblRightOne.setFont(new Font(StringDecoder.decode(""), 1, 10));
		lblRightOne.setText(StringDecoder.decode(""));
		this.add(lblMainOnLeft, StringDecoder.decode(""));
		this.add(jPanel1, StringDecoder.decode(""));
		jPanel1.add(lblRightTwo, StringDecoder.decode(""));
		jPanel1.add(lblRightOne, StringDecoder.decode(""));
		lblRightOne.setBorder(new EtchedBorder());
	}
	
	/**
	 * Despite its name, this sets lblRightTwo, not lblRightOne.
	 */
	public void setMessageOnRightMost(String msg){
		lblRightTwo.setText(msg);	
	}
	


	public void setMessageOnRHS(final String message) {
		Runnable r = new Runnable() {
			public void run() {
				lblRightOne.setText(message);
			}
		};
		// On the event dispatch thread the label is updated at once; from any other thread the
		// update is queued with invokeLater.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
		

	}

	public PanelledStatusBar() {
		lblRightTwo = new JLabel();
		jPanel1 = new JPanel();
		borderLayout2 = new BorderLayout();
		lblRightOne = new JLabel();
		this.setPreferredSize(new Dimension(10, 20));
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Delegates to setMessage, so both set the main label.
	 */
	public void setText(String message) {
		setMessage(message);
	}

	public void setMessage(String message) {
		this.lblMainOnLeft.setText(message);
	}
}
