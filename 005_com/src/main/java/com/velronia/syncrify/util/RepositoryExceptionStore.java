package com.velronia.syncrify.util;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.bean.RepositoryPathExceptionBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import unnamed.StringDecoder;

/*
 * Stores repository overrides in a properties file in the config folder.  
 */
public class RepositoryExceptionStore {
	
	private static RepositoryExceptionStore instance = null;
	private Properties properties = null;

	
	/**
	 * Returns a list of all the repositories that have custom repository paths
	 * @return list of repository path exceptions
	 */
	public List<RepositoryPathExceptionBean> getRepositoryExceptions () {
		List<RepositoryPathExceptionBean> lst = new ArrayList<RepositoryPathExceptionBean>();
		for (Enumeration<Object> e = properties.keys(); e.hasMoreElements();) {
			String strKey = (String) e.nextElement();
			TokenHolder df = new TokenHolder(strKey, "");
			String strPath = properties.getProperty(strKey);
			String strClient = df.getTokenAt(0);
			String strRepository = df.getTokenAt(1);
			lst.add(new RepositoryPathExceptionBean(strClient, strRepository,strPath));
		}
		return lst;
	}
	
	
	/*
	 * Returns the override config file. File may or may not exist on the disk
	 */
	public File getStoreFile () {
		return new File (StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode(""));
	}
	
	/**
	 * Replaces the shared instance with a new one loaded from disk
	 */
	public void reset () {
		instance = new RepositoryExceptionStore();
	}
	
	
	
	/*
	 * Saves the property list in a file
	 * 
	 */
	private boolean saveProperties() {
		try {
			FileOutputStream fos = new FileOutputStream (getStoreFile());
			properties.store(fos, StringDecoder.decode("") + VersionManager.getInstance().getBuildNumber());
			fos.close();
			if (BackupManager.getInstance().isLicensed()) {
				BackupManager.getInstance().backupRepositoryExceptionFiles();
			}
			return true;
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage());
			return false;
		}
	}
	
	/**
	 * Returns an instance to the single persistent instance
	 * @return
	 */
	public static RepositoryExceptionStore getInstance () {
		if (instance == null) {
			instance = new RepositoryExceptionStore ();
		}
		return instance;
		
	}
	
	
	/*
	 * Loads the property file 
	 */
	private void loadProperties () {
		properties = new Properties();
		File fProp = getStoreFile();
		
		if (!fProp.exists()) {
			return;
		
		}
		
		try {
			FileReader fr = new FileReader (fProp);
			properties.load(fr);
			LoggingFW.log(20000, StringDecoder.decode(""), StringDecoder.decode("") + properties.toString());
		} catch (Exception e ) {
			LoggingFW.log(40000, StringDecoder.decode(""), StringDecoder.decode("") + fProp.getAbsolutePath());
		}
		return;
	}
	
	private RepositoryExceptionStore() {
		loadProperties();
	}
	
	
	/**
	 * Returns a list of sub keys (could be client names for system overrides, strings for User overrides) that exists for
	 * a node prefix
	 * @param key Prefix of the node. This is not case sensitive
	 * @return List of Strings
	 */
	public List<String> getSubKeys (String key) {
		List<String> retval = new ArrayList <String> ();
		key = key.toLowerCase();
		
		if (properties == null)  {
			return retval;
		}
		for (Enumeration<Object> e = properties.keys(); e.hasMoreElements();) {
			String node = ((String)e.nextElement());
			
			if (node.toLowerCase().startsWith(key + "")){
				retval.add(node.substring(key.length() + 1));
			}
		}
		return retval;
	}
	
	
	/**
	 * Returns the overriding directory
	 * @param strClient Name of the client
	 * @param strRepository Name of the repository
	 * @return non-null file if an override exists, otherwise, returns a null.
	 */
	public File getDirectory (String strClient, String strRepository) {
		if (properties == null)  {
			return null;
		}
		String tmp = properties.getProperty(strClient + "" + strRepository, "");
		if (tmp.length() > 0) {
			File tmpFile = new File (tmp);
			// Create the directory if it does not exist yet
			if (!tmpFile.exists()) {
				if (!tmpFile.mkdirs()) {
					LoggingFW.log(40000, StringDecoder.decode(""), StringDecoder.decode("") + tmp);
					return null;
				}
			}
			return tmpFile;
		} else {
			return null;
		}
	}
	
	
	/**
	 * Adds an entry for overriding default repository location for a particular client to an alternate drive location or location on disk
	 * @param strClientName  Name of the client
	 * @param strKey Type of overriding (logs, home)
	 * @param strValue Path of the repository
	 * @return false if there was an IO error writing file to disk, otherwise returns true
	 */
	public boolean putEntry (String strClientName, String strKey, String strValue) {

		properties.put(strClientName.toLowerCase() + "" + strKey, strValue);
		
		return saveProperties();
	}
	
	
	/**
	 * Removes one entry 
	 * @return false if there was an IO error writing file to disk, otherwise returns true
	 */
	public boolean removeEntry (String strClientName, String strKey) {
		
		// Remove from the properties
		properties.remove(strClientName + "" + strKey);
		
		return saveProperties();
	
	}
	
}
