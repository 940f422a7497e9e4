/*
 * Undecorated dialog with a text pane on a pale yellow background, working in one of two modes
 * chosen at construction. In read-only mode it is non-modal: showMessage shows the text, and it
 * hides on a click or, when a delay is given, after a background thread waits. In editable mode it
 * is modal with two buttons. showMessageModal blocks in setVisible until a button hides the
 * window, then returns the accepted text or null.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.FileUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

public class TipWindow extends JDialog {
	private Container papa = null;
	private JTextPane lblMessage = new JTextPane();
	private JPanel mainPanel = new JPanel();
	/**
	 * The button handlers write this and showMessageModal reads it after the modal dialog closes;
	 * null means the edit was discarded.
	 */
	private String modifiedText = null;

	public TipWindow(final Container papa1, boolean readOnly, int hideDelay) {
		super();
		this.setModal(false);
		this.setUndecorated(true);
		papa = papa1;
		mainPanel.setPreferredSize(new Dimension(400, 225));
		mainPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		mainPanel.setLayout(new BorderLayout());
		lblMessage.setContentType("");
		lblMessage.setText("");
		lblMessage.setBackground(new Color(255, 255, 231));
		JScrollPane sp = new JScrollPane(lblMessage);
		mainPanel.add(sp, unnamed.I.d(""));
		// The auto-hide thread starts here, so the delay counts from construction, not from when
		// the window is first shown.
		if (hideDelay > 0) startThreadToAutoHide(hideDelay);
		if (readOnly) { 
			lblMessage.setEditable(false);
			lblMessage.addMouseListener(new MouseAdapter () {
				public void mouseClicked(MouseEvent me) {
					// Any click hides the window, because showMessage treats an empty message as a
					// request to hide.
					TipWindow.this.showMessage("");
				}
			});
		} else {
			// This replaces the non-modal setting above, so setVisible(true) blocks the caller
			// until a button hides the window.
			this.setModal(true);
			addBottomPanel();
		}
		this.getContentPane().add(mainPanel);
		try {
			this.setAlwaysOnTop(true);
		} catch (Exception ae) {
			System.out.println(unnamed.I.d("") + ae.getMessage());
		}
		this.pack();
	}

	/**
	 * In the read-only mode, this window acts like a "Tip". It is shown in a yellow box. Clicking anywhere on the box
	 * allows it to disappear. Or it could automatically disappear after a delay.
	 *  
	 *  In the modal mode there is an editable text box and two buttons to accept or discard the edit.
	 * @param message
	 * @return the edited text if it was accepted, otherwise null
	 */

	public String showMessageModal(String message) {
		lblMessage.setText(message);
		FileUtils.centerWindow(this, papa);
		// In editable mode this returns only after a button handler has hidden the dialog, so
		// modifiedText is already set for the next line.
		this.setVisible(true);
		return modifiedText;
	}

	public void showMessage(final String message) {
		Runnable r = new Runnable() {
			public void run() {
				if (message == null || message.trim().length() == 0) {
					TipWindow.this.setVisible(false);
				} else {
					TipWindow.this.lblMessage.setText(message);
					TipWindow.this.setVisible(true);
				}
			}
		};
		FileUtils.centerWindow(this, papa);
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	private void addBottomPanel() {
		JPanel p = new JPanel();
		JButton b = new JButton(unnamed.I.d(""));
		b.setPreferredSize(new Dimension(75, 25));
		b.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				// The pane's current text is copied before hiding; hiding releases the blocked
				// showMessageModal call.
				modifiedText = lblMessage.getText();
				TipWindow.this.setVisible(false);
			}
		});
		JButton c = new JButton(unnamed.I.d(""));
		c.setPreferredSize(new Dimension(75, 25));
		c.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				// Discarding stores null so that showMessageModal reports no accepted edit.
				modifiedText = null;
				TipWindow.this.setVisible(false);
			}
		});
		p.add(b);
		p.add(c);
		mainPanel.add(p, unnamed.I.d(""));
	}

	private void startThreadToAutoHide(final int delay) {
		Runnable r = new Runnable() {
			public void run() {
				// The wait happens on this separate thread. The empty message then hides the
				// window, and since this is not the event dispatch thread, showMessage does that
				// through invokeLater.
				FileUtils.sleep(delay);
				showMessage("");
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
}
