package com.velronia.imapproxy;

import com.velronia.imapproxy.gui.ProxyPanel;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Start of the IMAP debugging proxy: a window holding one ProxyPanel.
 */
public class MainFrame {
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("IMAP Proxy");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().add(new ProxyPanel());
				frame.setSize(500, 400);
				frame.setVisible(true);
			}
		});
	}
}
