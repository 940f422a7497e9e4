package com.velronia.commons.util.net;

import java.io.OutputStream;

/**
 * A discard TCP client class. All TCP discard does is throw away anything it is sent.
 */
public class DiscardClient extends SocketClient {

	/***
	 * The default discard port.
	 ***/
	public static final int DISCARD_PORT = 9;

	/***
	 * The DiscardClient class constructor. Sets the default port to <CODE>DISCARD_PORT</CODE>.
	 ***/
	public DiscardClient() {
		setDefaultPort(DISCARD_PORT);
	}

	/***
	 * Returns an OutputStream for writing data to the output socket.
	 ***/
	public OutputStream openOutputStream() {
		return output;
	}

}
