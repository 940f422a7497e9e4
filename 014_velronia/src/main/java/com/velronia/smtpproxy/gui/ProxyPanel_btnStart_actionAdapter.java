/*
 * Listener that forwards start-button clicks to btnStart_actionPerformed, which chooses start or
 * stop from the button label.
 */
package com.velronia.smtpproxy.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ProxyPanel_btnStart_actionAdapter implements ActionListener {
	ProxyPanel adaptee;
	ProxyPanel_btnStart_actionAdapter( ProxyPanel adaptee ) {
		this.adaptee = adaptee;
	}
	public void actionPerformed( ActionEvent e ) {
		adaptee.btnStart_actionPerformed( e );
	}
}
