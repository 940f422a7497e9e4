/*
 * A dialog that shows a string in a scrollable text area, with a button beneath it that hides the
 * dialog. The constructor builds the layout, packs the dialog and places it relative to the owning
 * frame. setDataText replaces the text that is shown, and setCloseButtonTitle relabels the button.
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

public class FileViewer extends JDialog {
	private JButton btnClose;
	private JPanel mainPanel = new JPanel();
	private JTextArea txtMain = new JTextArea();

	public void setCloseButtonTitle(String value) {
		btnClose.setText(value);
	}

	public FileViewer(Frame f, String title, boolean modal) {
		super(f, title, modal);
		btnClose = new JButton(StringDecoder.decode(""));
		mainPanel.setLayout(new BorderLayout());
		JScrollPane js = new JScrollPane(txtMain);

		JPanel bottomPanel = new JPanel();
		bottomPanel.setPreferredSize(new Dimension(10, 30));

		// Set before pack(), so the dialog opens with a 400x300 text viewport plus the button
		// strip, whatever the length of the text.
		js.setPreferredSize(new Dimension(400, 300));

		btnClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is only hidden, not disposed, so the same instance can be shown again
				// with new text.
				FileViewer.this.setVisible(false);
			}
		});

		mainPanel.add(js, StringDecoder.decode(""));
		mainPanel.add(bottomPanel, StringDecoder.decode(""));
		bottomPanel.add(btnClose);
		this.add(mainPanel);
		this.pack();
		this.setLocationRelativeTo(f);
	}

	public void setDataText(String value) {
		txtMain.setText(value);
	}
}
