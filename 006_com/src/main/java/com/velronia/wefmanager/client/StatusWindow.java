/*
 * Undecorated, non-modal, always-on-top dialog that shows one bold line of status text centred
 * over a parent container. Callers pass text to showMessage. A null or blank message hides the
 * window; any other message replaces the label and shows it. The Swing work runs on the event
 * dispatch thread.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.FileUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

public class StatusWindow extends JDialog {
	private Container papa = null;
	private JPanel mainPanel = new JPanel();
	private JLabel lblMessage = new JLabel();

	public StatusWindow(final Container papa) {
	
		super();
		this.setModal(false);
		this.setUndecorated(true);
		this.papa = papa;
		getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new Dimension(450, 30));
		mainPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		lblMessage.setText(unnamed.I.d(""));
		Font textFont = lblMessage.getFont();
		lblMessage.setFont(new Font(textFont.getName(), Font.BOLD , textFont.getSize()));
		mainPanel.add(lblMessage);
	
		try {
			// setAlwaysOnTop can throw, for example a SecurityException. The failure is only
			// printed, and the dialog still works without staying on top.
			this.setAlwaysOnTop(true);
		} catch (Exception ae) {
			System.out.println(unnamed.I.d("") + ae.getMessage());
		}
		this.pack();
		
	}
	
	/**
	 * Shows the message, or hides the window for an empty message. The work is done on the EDT.
	 * 
	 * @param message
	 */
	
	public void showMessage(final String message) {
		Runnable r = new Runnable() {
			public void run() {
				if (message == null || message.trim().length() == 0) {
					StatusWindow.this.setVisible(false);
				} else {
					lblMessage.setText(message);
					StatusWindow.this.setVisible(true);
				}
			}
		};
		// Centring runs on the calling thread, before the runnable, even when the runnable is
		// deferred with invokeLater.
		FileUtils.centerWindow(this, papa);
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

}
