/*
 * Holds the Exchange plugin's folder name, export folder, tool path and scripts folder, and fills
 * blank values with defaults. setDefaults or setScriptsFolder gives scriptsFolder its value, which
 * getScriptsPath and createScriptsFolder then resolve against the data directory.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.DataDirManager;

import java.io.File;

import unnamed.StringDecoder;

/**
 * This class holds Exchange Plugin related settings
 */
public class ExchangeSettings {
	
	private String folderName;
	private String exportFolder;
	private String toolPath;
	private String scriptsFolder;
	public void setFolderName(String val) {
		this.folderName = val;
	}
	/**
	 * Replaces a placeholder token in scriptsFolder with the current data directory from
	 * DataDirManager. The path is resolved on every call, so a changed data directory takes effect
	 * without rewriting scriptsFolder.
	 */
	public String getScriptsPath() {
		String dataDirLoc = DataDirManager.getInstance().getDataDir();
		return CommonUtil.replace(scriptsFolder, StringDecoder.xorDecode(""), dataDirLoc, true);
	}
	public String getToolPath() {
		return toolPath;
	}
	public String getFolderName() {
		return folderName;
	}
	/**
	 * scriptsFolder is overwritten on every call. The tool path, folder name and export folder are
	 * filled only when null or empty, so values already set for those three are kept.
	 */
	public void setDefaults() {
		
		scriptsFolder		= "$DATA_FOLDER\\ExchangeScripts";

		if(toolPath == null || toolPath.length() == 0) {
			toolPath			= findToolPath();
		}
		
		if(folderName == null || folderName.length() == 0) {
			folderName			= "ExchangePST";
		}
		
		if(exportFolder == null || exportFolder.length() == 0) {
			exportFolder		= "C:\\ExchangePST";
		}
		
	}
	public void setToolPath(String toolPath) {
		this.toolPath = toolPath;		
	}
	/**
	 * Creates the resolved scripts folder, together with any missing parents, only when it does
	 * not exist yet.
	 */
	public void createScriptsFolder() {
		File dir = new File(getScriptsPath());
		if(dir.exists()) {
			return;
		}
		dir.mkdirs();
	}
	public void setExportFolder(String exportFolder) {
		this.exportFolder = exportFolder;
	}
	public String getExportFolder() {
		return exportFolder;
	}
	/**
	 * Each candidate joins a decoded prefix to the same decoded location, and the absolute path of
	 * the first one that exists is returned.
	 */
	private String findToolPath() {
		String LOCATION = StringDecoder.xorDecode("");

		// Check the candidate locations in order; the last one is returned even if it does not exist
		File locationFile = new File(StringDecoder.xorDecode("") + LOCATION);
		if(locationFile.exists()) {return locationFile.getAbsolutePath();}
		locationFile = new File(StringDecoder.xorDecode("") + LOCATION);
		if(locationFile.exists()) {return locationFile.getAbsolutePath();}
		locationFile = new File(StringDecoder.xorDecode("") + LOCATION);
		if(locationFile.exists()) {return locationFile.getAbsolutePath();}
		locationFile = new File(StringDecoder.xorDecode("") + LOCATION);
		return locationFile.getAbsolutePath();
	}
	public String getScriptsFolder() {
		return scriptsFolder;
	}
	public void setScriptsFolder(String scriptsFolder) {
		this.scriptsFolder = scriptsFolder;
	}
}
