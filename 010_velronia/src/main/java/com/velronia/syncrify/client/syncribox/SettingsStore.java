/*
 * Keeps string settings in an XML properties file in the application data directory. The single
 * instance loads that file once, on first request. saveSetting updates the in-memory map and
 * rewrites the file, while getSetting reads only the map.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * This class writes/reads preferences to a disk file. Preferences are saved
 * as key value pairs in the settings file.
 */
public class SettingsStore {
	private Properties props = new Properties();
	private static SettingsStore instance = null;
	
	public void saveSetting(String value) {
		// The key comes from a system property; if it is unset, nothing is stored or written.
		String exectuableFileName = System.getProperty(unnamed.G.L(""));
		if ( exectuableFileName== null ) {
			return;
		}
		props.put(exectuableFileName, value);
		File outputFile = getSettingsFile();
		try {
			// storeToXML writes every entry in the map, including ones loaded at startup, not just
			// this key.
			props.storeToXML(new FileOutputStream(outputFile), 
					unnamed.G.L(""), ""); 
		} catch (Exception e) {
			LoggingFW.log(40000, this, 
				unnamed.G.L("")+outputFile); 
		}
	}
	
	public String getSetting() {
		String exectuableFileName = System.getProperty(unnamed.G.L(""), unnamed.G.L(""));
		return (String) 
			props.getProperty(exectuableFileName);
	}
	
	private SettingsStore() {
		File sourceFile = getSettingsFile();
		// With no file, the map stays empty, so getSetting returns null until a save.
		if ( !sourceFile.exists() ) return;
		try {
			props.loadFromXML(new FileInputStream(sourceFile));
		} catch (Exception e1) {
			LoggingFW.log(40000, this, 
				unnamed.G.L("")+sourceFile);
			return;
		}
	}

	
	
	public static SettingsStore getInstance() {
		if ( instance == null ) {
			instance = new SettingsStore();
		}
		return instance;
	}
	
	private File getSettingsFile() {
		return new File(AppPaths.getInstance().getDataDir(), 
		unnamed.G.L(""));
	}	
}
