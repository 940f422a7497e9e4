/*
 * Contract for starting a client for a connection, stopping it, and reading a status line for a
 * given connection.
 */
package com.velronia.syncrify.api;

public interface ClientController {
	
	public void stop();
	public void start(ConnectionInfo connectionInfo);
	public String getStatusLine(ConnectionInfo connectionInfo);
	
	
}
