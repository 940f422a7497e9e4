/*
 * Runnable that hands one log message to the panel's sinkLog, printing to standard output instead
 * if no panel was given.
 */
package com.velronia.smtpproxy.gui;

class LogWriter implements Runnable {

	ProxyPanel adaptee;
	String msg;

	public LogWriter( ProxyPanel panel, String msg ) {
		this.msg = msg;
		this.adaptee = panel;
	}
	
	public void run() {
		if ( adaptee == null ) {
			System.out.println( "Panel is null" );
		} else {
			adaptee.sinkLog( msg );
		}
	}
}
