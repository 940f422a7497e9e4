package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.commons.util.CommandLine;
import com.velronia.syncrify.client.plugin.PluginInfo;

import java.util.ArrayList;
import java.util.List;

public class MySQLPluginSettings extends PluginInfo {
	
	private String databaseName;
	private String password;
	private String login;
	private String fileLocation;
	private String sqlHost;
	private int sqlPort;
	private boolean autoRestore;
	private boolean retainWorkFile = true;
	
	
	public MySQLPluginSettings() {}
	
	
	public boolean getAutoRestore() { return autoRestore; }
	public void setPassword(final String password) { this.password = password; }
	public String getFileLocation() { return fileLocation; }
	public void setLogin(final String login) { this.login = login; }
	public void setSqlPort(final int sqlPort) { this.sqlPort = sqlPort; }
	public void setRetainWorkFile(final boolean retain) { this.retainWorkFile = retain; }
	public void setFileLocation(final String fileLocation) { this.fileLocation = fileLocation; }
	
	/**
	 * Defaults to localhost when no host is stored.
	 */
	public String getSqlHost() { 
		if (sqlHost == null || sqlHost.trim().length() == 0) {
			sqlHost = "localhost"; 
		}
		return sqlHost;
	}
	
	public void setDatabaseName(final String databaseName) { this.databaseName = databaseName; }
	public void setAutoRestore(final boolean autoRestore) { this.autoRestore = autoRestore; }
	public String getLogin() { return login; }
	
	/**
	 * List of Database names are stored in a single text box and separated by a comma. This splits them
	 * into individual, trimmed names.
	 */
	public List<String> splitDatabaseNames() {
		// Individual database names were separated by comma
		final CommandLine cmd = new CommandLine(getDatabaseName(), ',', false);
		final List<String> rawList = cmd.split();
		final List<String> cleanedList = new ArrayList<String>(rawList.size());
		
		// Remove spaces from the names should there be any
		for (String dbName : rawList) {
			cleanedList.add(dbName.trim());
		}
		return cleanedList;
	}
	
	public String getDatabaseName() { return databaseName; }
	
	/**
	 * Falls back to the default MySQL port when no valid port is stored.
	 */
	public int getSqlPort() { 
		if (sqlPort <= 0) {
			sqlPort = 3306;
		}
		return sqlPort; 
	}
	
	/**
	 * Used when backing up only one database. Returns the stored name unless it is empty
	 * or contains a comma after the first character.
	 */
	public String getSingleDatabaseName() { 
		if (databaseName == null || databaseName.trim().length() == 0) {
			return unnamed.G.L("");
		}
		if (databaseName.indexOf(',') > 0) {
			return unnamed.G.L("");
		}
		return databaseName;
	}
	
	
	public boolean getRetainWorkFile() { return retainWorkFile; }
	public void setSqlHost(final String sqlHost) { this.sqlHost = sqlHost; }
	public String getPassword() { return password; }
}
