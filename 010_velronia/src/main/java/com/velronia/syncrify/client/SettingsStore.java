package com.velronia.syncrify.client;

import com.velronia.commons.util.config.MapConfig;

import java.io.File;
import java.util.Hashtable;

public class SettingsStore {

	private static SettingsStore instance=null;
	
	// stores the settings
	private Hashtable<String, String> settings;
	
	private void loadSettings() {
		File f=getSettingsFile();
		if (!f.exists()) return;

		settings.clear();
		MapConfig cfg=new MapConfig();
		cfg.loadMap(f, settings);
	}
	
	/** Returns settings file. */
	private File getSettingsFile() {
		return new File (AppPaths.getInstance().getDataDir(), unnamed.G.L(""));
	}

	/** Saves the settings to the settings file */
	public boolean saveSettings() {
		MapConfig cfg=new MapConfig();
		return cfg.saveMap(getSettingsFile(), settings);
	}

	/** Returns the singleton instance of this class */
	public static SettingsStore getInstance() {
		if (instance==null) instance=new SettingsStore();
		return instance;
	}
	
	private SettingsStore() {
		settings=new Hashtable<String, String>();
		loadSettings();
	}
	
	
}
