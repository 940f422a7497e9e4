package com.velronia.syncrify.client.plugin;

import com.velronia.syncrify.util.VersionEntry;

import java.io.File;

public class RestoreSelection {
	private File targetDir;
	private VersionEntry version = null;
	private boolean confirmed;

	/**
	 * @return the confirmed
	 */
	public boolean isConfirmed() {
		return confirmed;
	}
	/**
	 * @param targetDir the targetDir to set
	 */
	public void setTargetDir(File targetDir) {
		this.targetDir = targetDir;
	}
	/**
	 * @return the targetDir
	 */
	public File getTargetDir() {
		return targetDir;
	}
	/**
	 * @param confirmed the confirmed to set
	 */
	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}
	/**
	 * @return the version
	 */
	public VersionEntry getVersion() {
		return version;
	}
	/**
	 * @param version the version to set
	 */
	public void setVersion(VersionEntry version) {
		this.version = version;
	}
}
