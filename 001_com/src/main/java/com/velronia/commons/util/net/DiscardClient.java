package com.velronia.commons.util.net;

import java.io.OutputStream;

/**
 * Client for the Discard TCP Service. 
 */
public class DiscardClient extends ServiceClient {

	public static final int discardPort = 9;

	public DiscardClient() {
		setPort(discardPort);// Default
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}
}
