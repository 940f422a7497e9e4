/*
 * Forwards each Start/Stop button click event unchanged to the ProxyPanel it was built with, via
 * its package-private handler.
 */
package com.velronia.imapproxy.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ProxyPanel_btnStart_actionAdapter implements ActionListener {
	ProxyPanel adaptee;

	ProxyPanel_btnStart_actionAdapter(ProxyPanel adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.btnStart_actionPerformed(e);
	}
}
