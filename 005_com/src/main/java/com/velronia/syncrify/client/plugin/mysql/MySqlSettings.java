/*
 * Stores the connection details, database list and output options for one MySQL backup, and fills
 * in a default host and port the first time each is read while unset.
 */
package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.commons.util.TokenHolder;
import com.velronia.syncrify.client.plugin.PluginSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Holds the settings configured for a MySql backup definition.
 *
 */
public class MySqlSettings extends PluginSettings {

	private String host;
	private int port;
	private String username;
	private String password;
	private String databases;
	
	private String outputFolder;
	
	/**
	 * Starts true, so new settings count as enabled until setEnabled2(false) is called.
	 */
	private boolean enabled2 = true;
	
	// Skip table locks
	private boolean skipLocks;
	
	
	public String getDatabases() {
		return databases;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public boolean isEnabled2() {
		return enabled2;
	}
	public void setSkipLocks(boolean skipLocks) {
		this.skipLocks = skipLocks;
	}
	public void setOutputFolder(String outputFolder) {
		this.outputFolder = outputFolder;
	}
	public String getUsername() {
		return username;
	}
	/**
	 * Returns databases only when it names a single entry. Null, blank, or a comma after the first
	 * character yields a decoded fallback instead: "shop" returns "shop", while "shop,blog"
	 * returns the fallback.
	 */
	public String getSingleDatabase() {
		if(databases == null || databases.trim().length() == 0 || databases.indexOf(',') > 0) {
			return StringDecoder.xorDecode("");
		}
		return databases;
	}
	/**
	 * Stores "localhost" in the field when the host is null or blank, so this getter changes state
	 * and later reads see the default.
	 */
	public String getHost() {
		if(host == null || host.trim().length() == 0) {
			host = "localhost";
		}
		return host;
	}
	/**
	 * Any port of zero or below, including the unset value 0, is replaced by 3306 and stored.
	 */
	public int getPort() {
		if(port <= 0) {
			port = 3306;
		}
		return port;
	}
	public String getOutputFolder() {
		return outputFolder;
	}
	public void setEnabled2(boolean enabled) {
		this.enabled2 = enabled;
	}
	public boolean isSkipLocks() {
		return skipLocks;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPassword() {
		return password;
	}
	public void setPort(int port) {
		this.port = port;
	}
	/**
	 * Splits the databases text with TokenHolder at commas and trims each token, so " blog "
	 * becomes "blog". The trimmed names are returned in a new list.
	 */
	public List<String> getDatabaseList() {
		String dbs						= getDatabases();
		TokenHolder parser 			= new TokenHolder(dbs, ',', false);
		List<String> dbList 			= parser.getTokenList();
		List<String> cleanupDbList 		= new ArrayList<String>(dbList.size());
		Iterator<String> iterator 		= dbList.iterator();
		while(iterator.hasNext()) {
			cleanupDbList.add(iterator.next().trim());
		}
		
		return cleanupDbList;
	}
	public void setDatabases(String databases) {
		this.databases = databases;
	}
	public void setUsername(String username) {
		this.username = username;
	}
}
