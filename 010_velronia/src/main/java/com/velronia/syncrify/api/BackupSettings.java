/*
 * Holds the options that BackupClient.startBackup copies into a BackupProfile: one source folder
 * with its name and filter, the mode, the enabled and recursive flags, and status and error texts.
 * Callers fill it through setters before a backup starts; folder has no default, and startBackup
 * calls getAbsolutePath on it, so it must be set first.
 */
package com.velronia.syncrify.api;

import java.io.File;

public class BackupSettings {

	private File folder;
	/**
	 * Defaults used when the caller sets no folder name or filter; filter starts as an empty
	 * string rather than null.
	 */
	private String folderName = "files";
	private String name;
	private boolean enabled;
	private int mode;
	private String statusText;
	private boolean recursive;
	private String filter= "";
	private String errorText;
	
	
	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}


	public String getStatusText() {
		return statusText;
	}


	public String getErrorText() {
		return errorText;
	}


	public String getName() {
		return name;
	}


	public int getMode() {
		return mode;
	}


	/**
	 * Sets mode 1 whatever the argument; mode 1 is one of the two values isValid accepts.
	 */
	public void useSingleMode(boolean b) {
		this.mode = 1;
	}


	public void setName(String name) {
		this.name = name;
	}


	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}


	public String getFilter() {
		return filter;
	}


	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public String getFolderName() {
		return folderName;
	}


	public boolean isRecursive() {
		return recursive;
	}


	public File getFolder() {
		return folder;
	}


	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Only modes 1 and 2 pass; the default mode 0 fails until setMode or useSingleMode runs.
	 */
	public boolean isValid() {
		return (mode == 2 || mode== 1 ? true: false);
	}


	public void setFilter(String filter) {
		this.filter = filter;
	}


	public void setFolder(File folder) {
		this.folder = folder;
	}


	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	
	public BackupSettings() {
		this.recursive = false;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
