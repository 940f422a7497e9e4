/*
 * Holds the settings for one backup job, filled in through setters and later read back by the
 * caller that turns them into a backup profile. Most fields start unset, but sourcePath, enabled,
 * folderName and mode have defaults. The job mode is plain state; isModeValid reports on it but no
 * setter checks it.
 */
package com.velronia.syncrify.api;

import java.io.File;

/**
 * This class offers minimum requirements to launch a backup job.
 */
public class BackupRequest {
	/**
	 * Starts as an empty string rather than null, so getSourcePath returns "" until a path is set.
	 */
	private String sourcePath = "";
	private String filter;
	private boolean enabled = false;
	private boolean recursive;
	/**
	 * Default folder name used when setFolderName is never called.
	 */
	private String folderName = "files";
	/**
	 * BackupRunner.runBackup calls getAbsolutePath on this file, so it must be set before the
	 * request is run.
	 */
	private File sourceFile;
	private String targetPath;
	private String sourceLabel;
	/**
	 * Starts at 0, which isModeValid rejects; only setMode or setModeOne change it.
	 */
	private int mode;
	

	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}
	public String getSourcePath() {
		return sourcePath;
	}

	// The argument is ignored; the mode is always set to 1
	public void setModeOne(boolean mode) {
		this.mode = 1;
	}

	public void setSourceLabel(String sourceLabel) {
		this.sourceLabel = sourceLabel;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getFolderName() {
		return this.folderName;
	}
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getFilter() {
		return filter;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public File getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(File sourceFile) {
		this.sourceFile = sourceFile;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Set the mode of the backup job.
	 * @param mode
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Mode for backup job.
	 * @return
	 */
	public int getMode() {
		return mode;
	}
	
	/**
	 * Accepts only modes 1 and 2; for example, the default 0 or a value of 3 gives false.
	 */
	public boolean isModeValid() {
		if (this.mode != 2 && this.mode != 1) {
			return false;
		}
		return true;
	}
	
	public String getSourceLabel() {
		return sourceLabel;
	}
}
