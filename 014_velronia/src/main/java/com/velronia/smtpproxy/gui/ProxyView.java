/*
 * Callbacks through which a proxy reports log text and received message bytes.
 */
package com.velronia.smtpproxy.gui;

public interface ProxyView {

	public void displayLog( String msg );
	public void receivedMessage( int lcid, byte[] msg);
}
