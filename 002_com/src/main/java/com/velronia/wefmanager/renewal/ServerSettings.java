/*
 * Mutable transfer bean of public fields with no validation; autoStart is the only field
 * initialised to a non-default value (true).
 */
package com.velronia.wefmanager.renewal;

import unnamed.StringDecoder;

/**
 * Transfer bean defining the server settings. 
 */
public class ServerSettings {
	public boolean autoStart = true;
	public boolean secure;
	/** The version */
	public float version;
	/** The label */
	public String label;
	public String host;
	public int port;
	public String path;
	public boolean logging;
	public String user;
	public String password;
	/** The domain */
	public String domain;
	public String proxy;
	/** The name */
	public String name;
	public boolean debug;
	public long timeoutMs;
	
	/**
	 * Joins only debug, version, host, secure, path, port and timeoutMs, in that order, with
	 * decoded separators; user, password, label, domain, proxy, name, logging and autoStart are
	 * left out.
	 */
	public String describe() {
		return  debug + StringDecoder.decode("") +
				version + StringDecoder.decode("") + 
				host + StringDecoder.decode("") + 
				secure + StringDecoder.decode("") +  
				path + StringDecoder.decode("") + 
				port + StringDecoder.decode("") + 
				timeoutMs; 
	}
}
