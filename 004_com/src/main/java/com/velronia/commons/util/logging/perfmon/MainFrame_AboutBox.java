/*
 * Shows a modal dialog over the given frame, titled and labelled with that frame's title, with an
 * OK button that disposes of it.
 */
package com.velronia.commons.util.logging.perfmon;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The performance monitor's About box: the window's title and a button that closes it.
 */
public class MainFrame_AboutBox extends JDialog {

	public MainFrame_AboutBox(Frame parent) {
		// The true argument makes the dialog modal to the parent frame.
		super(parent, parent.getTitle(), true);
		JLabel title = new JLabel(parent.getTitle());
		title.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		getContentPane().add(title, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Sizes the window to the padded label and the button row before resizing is turned off.
		pack();
		setResizable(false);
	}
}
