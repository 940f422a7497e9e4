/*
 * Keeps string settings in one lazily created shared instance, backed by a Hashtable. The
 * constructor fills the table from a file in the data directory, and save() writes the whole table
 * back to that same file.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.config.ConfigMapStore;

import java.io.File;
import java.util.Hashtable;

public class ConfigStore {
	private Hashtable<String, String> configMap = new Hashtable<String, String>();
	private static ConfigStore instance = null;
	
	private File getConfigFile(){
		return new File( DataDirManager.getInstance().getDataDir(), unnamed.F.c("") );
	}

	public static ConfigStore getInstance(){
		if( instance == null )
			instance = new ConfigStore();
		return instance;
	}
	
	private void load(){
		File f = getConfigFile();
		// A missing file leaves the map empty, so the first save() creates the file.
		if( !f.exists())
			return;
		
		configMap.clear();
		ConfigMapStore cms = new ConfigMapStore();
		cms.loadMap( f, configMap );		
	}
	
	private ConfigStore(){
		load();
	}
	
	public boolean save(){
		ConfigMapStore cms = new ConfigMapStore();
		return cms.saveMap( getConfigFile(), configMap );
	}
}
