/*
 * Carries the outcome of a restore dialog back to its caller: whether the user confirmed, the
 * chosen archived version and an optional file.
 */
package com.velronia.syncrify.client.plugin;

import java.io.File;

import com.velronia.syncrify.util.ConfigSpec;

/**
 * Used by the specific restore plugin to return the object it needes
 */
public class RestoreSelection {

	/**
	 * Stays null unless a version was selected in the dialog.
	 */
	private ConfigSpec version = null;	
	private boolean success;
	private File file;

	public File getFile() {
		return file;
	}
	public ConfigSpec getVersion() {
		return version;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setFile(File file) {
		this.file = file;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public void setVersion(ConfigSpec version) {
		this.version = version;
	}
	
	

}
