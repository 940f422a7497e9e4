package com.velronia.syncrify.util;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.bean.RepositoryPathExceptionBean;
import com.velronia.syncrify.backup.BackupScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * This is a singleton class that helps load properties from the settings file. Settings file is
 * stored in the configuration folder.
 * <br>
 * <br>getInstance()
 * <br>setProperty()
 * <br>
 * 
 */
public class SettingsStore {

	private static SettingsStore inst = null;
	private Properties prop = null;
	
	
	/**
	 * Returns the single instance of this class
	 * @return
	 */
	public static SettingsStore getInstance() {
		
		if (inst == null) {
			inst = new SettingsStore();
		}

		return inst;
		
	}

	
	/**
	 * Saves the specified property in the property file
	 * @param type
	 * @param key
	 * @param value
	 */
	public boolean setProperty(String type, String key, String value) {

		type = type.toLowerCase();
		key = type + "" + key;
		prop.put(key, value);
		boolean rc = save();
		return rc;

	}
	
	
	/**
	 * Removes the specified property and saves the property file
	 * @param type
	 * @param key
	 * @return
	 */
	public boolean removeProperty(String type, String key) {
		key = type + "" + key;
		prop.remove(key);
		boolean rc = save();
		return rc;
	}
	
	
	/**
	 * Returns the folder stored under the given property, creating it if it does not exist.
	 * Returns null if the property is not set or the folder cannot be created.
	 * @param propertyType
	 * @param propertyName
	 * @return
	 */
	public File getOrCreateFolder(String propertyType, String propertyName) {
		
		if (prop == null) { 
			return null;
		}

		String path = prop.getProperty(propertyType + "" + propertyName, "");

		if (path.length() > 0) {
			File f = new File(path);
			if (f.exists() == false) {
				if (f.mkdirs() == false) {
					LoggingFW.log(40000, unnamed.G.L(""),
							unnamed.G.L("") + path);
					return null;
				}
			}
			return f;
		}
		
		return null;
		
	}
	
	
	public List<RepositoryPathExceptionBean> getRepositoryPaths() {
		List<RepositoryPathExceptionBean> p = new ArrayList<RepositoryPathExceptionBean>();
		Enumeration<?> e = prop.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			CommandLine commandLine = new CommandLine(key, "");
			String absPath = prop.getProperty(key);
			String repositoryPathId = commandLine.getArgument(0);
			String sourcePathHash = commandLine.getArgument(1);
			RepositoryPathExceptionBean b = new RepositoryPathExceptionBean(repositoryPathId, sourcePathHash, absPath);
			p.add(b);
		}
		return p;
	}
	
	
	
	public void resetInstance() {
		inst = new SettingsStore();
	}
	
	
	private SettingsStore() {
		load();
	}

	private void load() {
		
		prop = new Properties();
		
		File f = getConfigFile();
		
		if (f.exists() == false) {
			return ;
		}
		
		try {
			FileReader fr = new FileReader(f);
			prop.load(fr);
			LoggingFW.log(20000, unnamed.G.L(""), unnamed.G.L("") + prop.toString());
		} catch (Exception e) {
			LoggingFW.log(40000, unnamed.G.L(""), unnamed.G.L("") + f.getAbsolutePath());
		}
		
	}

	
	
	private boolean save() {

		try {
			FileOutputStream os = new FileOutputStream(getConfigFile());
			prop.store(os, unnamed.G.L("") + VersionManager.getInstance().getBuildNumber());
			os.close();

			// Secondary backups run only when the license is valid.
			if (BackupScheduler.getInstance().isLicenseValid()==true) {
				BackupScheduler.getInstance().runSecondaryBackups();
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		return true;
	
	}
	

	/**
	 * Returns the settings file in the configuration folder.
	 * @return
	 */
	public File getConfigFile() {
		return new File(StaticConfig.getInstance().getConfigFolder() + unnamed.G.L(""));		
	}
	

	  
	/**
	 * Returns the keys starting with the given prefix, with the prefix removed
	 * @param prefix
	 * @return
	 */
	public List<String> listKeysWithPrefix(String prefix) {
		
		List<String> lList = new ArrayList<String>();
		prefix = prefix.toLowerCase();
		
		if (prop == null) {
			// Not initialized or failed to initialize
			return lList;
		}
		
		Enumeration<?> e = prop.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (key.toLowerCase().startsWith(prefix + "")) {
				// Remove the prefix
				key = key.substring(prefix.length() + 1);
				lList.add(key);
			}
		}
		
		return lList;
		
	}
	
}
