package com.velronia.syncrify.client;

import java.io.File;

/**
 * Declares access to named settings, loading them from a file, plus a log directory and retention
 * days.
 */
public interface SettingsSource {

	public void clearSetting(String name);

	public void load(File file);

	public int getRetentionDays();

	public String getLogDirectory();

	public void setLogDirectory(String path);

	public boolean isEnabled();

	public String getSetting(String name);
	
}
