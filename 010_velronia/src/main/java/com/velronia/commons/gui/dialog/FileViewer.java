/*
 * A dialog that shows text in a scrollable text area, with a close button in a strip below it.
 * setDataText replaces the whole text, and the button only hides the dialog, so the same instance
 * can be filled and shown again.
 */
package com.velronia.commons.gui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import unnamed.StringDecoder;

/**
 * File viewer to be used to display contents of a file in compact form.
 */
public class FileViewer extends JDialog {
	
	private JTextArea txtMain;
	private JButton btnClose;
	private JPanel mainPanel = new JPanel();

	
	public void setDataText(String text) {
		this.txtMain.setText(text);
	}
	
	public FileViewer (Frame parent, String title, boolean modal) {
		super (parent, title, modal);
		txtMain = new JTextArea();
		btnClose = new JButton(StringDecoder.decode(""));
		
		mainPanel.setLayout(new BorderLayout());
		JScrollPane sPane = new JScrollPane(txtMain);
		JPanel jPanel = new JPanel();
		// Only the 30-pixel height matters, because this strip holds just the close button.
		jPanel.setPreferredSize(new Dimension(10, 30));
		// The 400x300 preferred size is what pack() later uses to size the dialog.
		sPane.setPreferredSize(new Dimension(400, 300));
		
		btnClose.addActionListener(new ActionListener() {
			// Hiding instead of disposing keeps the text and the layout for the next showing.
			public void actionPerformed (ActionEvent e) { setVisible(false); }
		});
		
		mainPanel.add(sPane, StringDecoder.decode(""));
		mainPanel.add(jPanel, StringDecoder.decode(""));
		jPanel.add(btnClose);
		
		add(mainPanel);
		// pack() has to follow the adds so the size reflects the children, and centring comes
		// after pack() so it uses that final size.
		pack();
		setLocationRelativeTo(parent);
		
	}

	
	/**
	 * Replaces whatever label the button was given in the constructor.
	 */
	public void setCloseButtonTitle(String title) {
		this.btnClose.setText(title);
	}
}
