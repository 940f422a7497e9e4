/*
 * A status bar panel holding a main message label and a 180-pixel-wide sub-panel that contains two
 * more labels. The constructor creates every component before calling jbInit, which sets the
 * fonts, sizes, border and layout placement. Any exception from jbInit is printed, not thrown.
 * setText and setMessage write the main label, setMessageOnRightMost writes the 70-pixel label,
 * and setMessageOnRHS writes the etched label, moving to the event dispatch thread when needed.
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
	private JLabel lblRightOne;
	private JLabel lblMainOnLeft;
	private BorderLayout borderLayout1 = new BorderLayout();
	private JLabel lblRightTwo;
	/**
	 * Created in the constructor before jbInit runs, because jbInit installs it as jPanel1's
	 * layout.
	 */
	private BorderLayout borderLayout2;
	private JPanel jPanel1;

	public void setText(String value) {
		this.setMessage(value);
	}

	private void jbInit() throws Exception {
		// A single space rather than empty text keeps the label's preferred height above zero
		// before any message is set.
		lblMainOnLeft.setText(" ");
		lblMainOnLeft.setFont(new Font(StringDecoder.decode(""), 1, 10));
		this.setLayout(borderLayout1);
		lblRightTwo.setPreferredSize(new Dimension(70, 10));
		jPanel1.setLayout(borderLayout2);
		jPanel1.setPreferredSize(new Dimension(180, 14));
		lblRightOne.setFont(new Font(StringDecoder.decode(""), 1, 10));
		lblRightOne.setText(StringDecoder.decode(""));
		add(lblMainOnLeft, StringDecoder.decode(""));
		add(jPanel1, StringDecoder.decode(""));
		jPanel1.add(lblRightTwo, StringDecoder.decode(""));
		jPanel1.add(lblRightOne, StringDecoder.decode(""));
		lblRightOne.setBorder(new EtchedBorder());
	}

	public void setMessageOnRHS(final String message) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				lblRightOne.setText(message);
			}
		};
		// Runs at once on the event dispatch thread and otherwise queues the update, so worker
		// threads can post text safely through this method.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	public PanelledStatusBar() {
		lblMainOnLeft = new JLabel();
		lblRightTwo = new JLabel();
		jPanel1 = new JPanel();
		borderLayout2 = new BorderLayout();
		lblRightOne = new JLabel();
		this.setPreferredSize(new Dimension(10, 20));
		try {
			jbInit();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setMessageOnRightMost(String value) {
		// Unlike setMessageOnRHS, this writes the label directly, so callers should be on the
		// event dispatch thread.
		lblRightTwo.setText(value);
	}
	
	public void setMessage(String value) {
		// Writes directly without switching threads, so it should be called from the event
		// dispatch thread.
		lblMainOnLeft.setText(value);
	}

}
