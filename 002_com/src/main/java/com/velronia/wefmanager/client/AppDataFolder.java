/*
 * Resolves one data directory per process, looks it up on first use and caches it. getInstance
 * hands out the single shared holder, and setDataDir can replace the cached choice.
 */
package com.velronia.wefmanager.client;

import java.io.File;

import unnamed.StringDecoder;

public class AppDataFolder {

	private static AppDataFolder instance = null;
	private File dataDir = null;
	
	private AppDataFolder( ) {

	}
	public File getDataDir() {
		// A cached directory, whether from an earlier lookup or from setDataDir, skips every
		// lookup below.
		if(dataDir != null) return dataDir;
		String userHome = System.getProperty(StringDecoder.decode(""), "");
		String dataHome = System.getProperty(StringDecoder.decode(""), ""); 
		if(dataHome != null && dataHome.length() > 0) {
			dataDir = new File(dataHome);
			return dataDir;
		}
		File winDataPath = new File(userHome, 
				StringDecoder.decode(""));
		File macDataPath = new File(userHome, 
				"");
		File unixDataPath = new File(userHome, 
				StringDecoder.decode(""));
		// The three candidates are tried in this fixed order, and the first one that exists is
		// cached.
		if(winDataPath.exists()) {
			dataDir = winDataPath;
			return winDataPath;
		} else {
			if(macDataPath.exists()) {
				dataDir = macDataPath;
				return macDataPath;
			} else {
				if(unixDataPath.exists()) {
					dataDir = unixDataPath;
					return unixDataPath;
				}
				dataDir = new File(System.getProperty(StringDecoder.decode(""), "")); //Last resort 
				return dataDir;

			}
		}
	}
	public static AppDataFolder getInstance() {
		if(instance == null) {
			instance = new AppDataFolder();
		}
		return instance;
	}
	
	public void setDataDir(File value) {
		// A null argument is ignored, so the current directory is kept.
		if(value == null) return;
		dataDir = value;
	}
}
