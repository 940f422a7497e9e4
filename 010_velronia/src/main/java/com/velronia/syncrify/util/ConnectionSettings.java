package com.velronia.syncrify.util;

import com.velronia.commons.util.config.XmlConfigReader;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtil;

/**
 * <p>Connection settings loaded from a settings file</p>
 * 
 *
 */
public class ConnectionSettings {

	/** An empty string */
	public static final String EMPTY_TEXT = "" ;
	
	/** User name for connection */
	private String userName;

	/** Password for connection */
	private String password;
	
	/** Host name */
	private String hostName;

	/** Enabled flag */
	private boolean enabled;
	
	/** Flag to indicate whether data was fetched from the disk */
	private boolean loaded;
	
	/** Sets the enabled flag */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Sets host name
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * Returns the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Constructor that loads data from disk
	 * @param path Settings file path name
	 */
	public ConnectionSettings(String path){
		load(path) ;
	}

	/**
	 * Retrieves the host name
	 */
	public String getHostName() {
		return hostName;
	}

	/** getUserName retrieves the value
	 */
	public String getUserName() {
		return userName;
	}

	/** setUserName stores the value
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/** setPassword stores the value
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	/** isEnabled retrieves the value
	 */
	public boolean isEnabled(){
		return this.enabled;
	}

	/**
	 * Indicates whether data was loaded from the disk or not
	 * @return true if data was loaded, false if not
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * This method loads the settings from the given file. Missing values get defaults; 
	 * errors are logged instead of thrown.
	 * @param path File path
	 */
	private void load(String path){

		try{
			XmlConfigReader reader = new XmlConfigReader(FileUtil.toInputStream(FileUtil.load(path)));

			String result = null;
			userName = FileUtil.normalize(reader.evaluateString(unnamed.G.L(""))) ;

			result = reader.evaluateString(unnamed.G.L("")) ;
			password = (result == null || result.isEmpty()) ? unnamed.G.L("") : result ;
			
			result = reader.evaluateString(unnamed.G.L("")) ;
			hostName = (result == null || result.isEmpty()) ? EMPTY_TEXT : result ;
			
			result = reader.evaluateString(unnamed.G.L("")) ;
			enabled = (result != null && result.equals(unnamed.G.L(""))) ;
			
			loaded = true ;
		}catch(Exception e){
			LoggingFW.log(40000, this, new StringBuilder(unnamed.G.L("")).append(e.getMessage()).toString());
		}
	}
}
