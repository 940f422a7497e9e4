/*
 * Read-only description of one server entry: name, version, id, path and display label.
 */
package com.velronia.server;

public interface ServerInfo2 {
	
	public String getServerName (); 
	public String getServerVersion ();
	public String getServerId ();
	public String getServerPath ();
	public String getServerLabel();
	
}
