package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.commons.util.CommandLine;
import com.velronia.syncrify.client.plugin.PluginInfo;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class represents a SQL Server configuration.
 */
public class SQLServerConfig extends PluginInfo {
	
	private boolean 	autoRestore;
	private boolean 	retainWorkFile 	= true;
	private boolean 	integratedSecurity;
	
	private String 		databaseSpec;
	private int 		port;
	private String 		host;
	private String 		fileLocation;
	private String 		instanceName;
	private String 		login;
	private String 		password;
	
	/** The character separating the list of database names */
	public static final char LIST_SEPARATOR			= ',';

	/**
	 * Returns true if Syncrify should automatically restore the database to SQL Server.
	 * @return
	 */
	public boolean isAutoRestore() {
		return autoRestore;
	}
	
	/**
	 * Returns the fully qualified path to the work file
	 * @return
	 */
	public String getFileLocation() {
		return fileLocation;
	}

	/**
	 * Returns the user id to log on to SQL Server
	 * @return
	 */
	public String getLogin() {
		return login;
	}

	/**
	 * Returns specification for the database(s): This could be a single database or comma
	 * separated list of database.
	 * @return
	 */
	public String getDatabaseSpec() {
		return databaseSpec;
	}

	/**
	 * Returns the database specification if it names a single database, otherwise a default name.
	 * @return
	 */
	public String getSingleDatabaseName() {
		if (databaseSpec != null && databaseSpec.trim().length() != 0 && databaseSpec.indexOf(LIST_SEPARATOR) <= 0) {
			return databaseSpec;
		}
		return StringDecoder.decode("");
	}

	/**
	 * Returns true if Syncrify should retain the backup file 
	 * @return
	 */
	public boolean isRetainWorkFile() {
		return retainWorkFile;
	}

	/**
	 * Sets the port number. getPort() returns 1433 when it is not positive.
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Returns the port number
	 * @return
	 */
	public int getPort() {
		if (this.port <=0 ) {
			this.port = 1433;
		}
		return port;
	}

	/**
	 * Converts list of database names specified by the call getDatabaseSpec() to a list of strings. 
	 * If there are multiple entries, they are each trimmed. 
	 * @return
	 */
	public List<String> getDatabaseList() {
		CommandLine cl = new CommandLine(getDatabaseSpec(), LIST_SEPARATOR, false);
		List<String> ar = cl.getParameters();
		List<String> réturn = new ArrayList<String>(ar.size());
		for (String db : ar) {
			réturn.add(db.trim());
		}
		return réturn;
	}
	
	
	
	/**
	 * Returns the password used to connect to SQL Server
	 * @return
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the user id to login to SQL Server
	 * @param login
	 */
	public void setLogin(String login) {
		this.login = login;
	}

	/**
	 * Returns the instance name
	 * @return
	 */
	public String getInstanceName() {
		return instanceName;
	}

	/**
	 * Sets the instance name
	 * @param instanceName
	 */
	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	/**
	 * Sets the password to log on to sql server
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Sets whether integrated security should be used
	 * @param in
	 */
	public void setIntegratedSecurity(boolean in) {
		integratedSecurity = in;
	}

	/**
	 * This sets the fully qualified path to the file that should be restored/backed up
	 * @param fileLocation
	 */
	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}

	/**
	 * Sets whether Syncrify should automatically attempt to restore to SQL Server
	 * @param b
	 */
	public void setAutoRestore(boolean b) {
		this.autoRestore = b;
	}

	/**
	 * This specifies the database or list of databases (comma separated) if this plugin is to be used
	 * on several databases
	 * @param spec
	 */
	public void setDatabaseSpec(String spec) {
		this.databaseSpec = spec;
	}

	/** This sets if the work file created by backup should be deleted or retained. */
	public void setRetainWorkFile(boolean retainWorkFile) {
		this.retainWorkFile = retainWorkFile;
	}

	/**
	 * Gets the host on which the SQL Server instance is running
	 * @return
	 */
	public String getHost() {
		if (host == null || host.trim().length() == 0) {
			host = "localhost";
		}
		return host;
	}

	/**
	 * Sets the host on which the SQL Server instance is running
	 * @param instanceName
	 */
	public void setHost(String instanceName) {
		this.host = instanceName;
	}

	/**
	 * Returns true if integrated security should be used
	 * @return
	 */
	public boolean isIntegratedSecurity() {
		return integratedSecurity;
	}

}
