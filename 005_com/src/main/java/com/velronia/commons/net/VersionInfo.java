package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.config.ConfigurationAdapter;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;

public class VersionInfo {

	private String version;
	private String latestVersion;
	private boolean forced;

	private static VersionInfo instance = null;

	/**
	 * Whether an update is available
	 */
	public boolean isUpdateAvailable() {
		if (latestVersion == null || latestVersion.isEmpty() || latestVersion.equals(version)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns an instance of the class. The instance object is loaded the very first time. 
	 * After that the content of the object is not refreshed unless reloaded explicitly
	 * 
	 * @return Class instance
	 * @throws VelroniaException
	 */
	public static VersionInfo getInstance() throws VelroniaException {
		if (instance == null) {
			instance = new VersionInfo();
		}
		return instance;
	}
	
	
	/**
	 * Returns the version 
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Returns the latest version 
	 */
	public String getLatestVersion() {
		return latestVersion;
	}

	private VersionInfo() throws VelroniaException {
		reload();
	}

	/**
	 * Reloads versioning information over HTTP 
	 * 
	 * @throws VelroniaException 
	 */
	public void reload() throws VelroniaException {
		HttpClient conn = new HttpClient();
		int timeout = 30 * 1000;	//	30 seconds
		
		try {
			String body = conn.fetchTextWithTimeout(unnamed.F.c(""), timeout);
			ConfigurationAdapter config = new ConfigurationAdapter(body);
			if (!config.hasDocument()) {
				throw new VelroniaException(unnamed.F.c(""));
			} else {
				version = config.getValueOrEmpty("");
				latestVersion = config.getValueOrEmpty("");
				forced = config.getValueOrEmpty(unnamed.F.c("")).equalsIgnoreCase(unnamed.F.c(""));
			}
		} catch (IOException e) {
			throw new VelroniaException(unnamed.F.c("") + e.getMessage(), e);
		}
	}

	/**
	 * Returns the date the running program was built: when its classes (their folder or jar) were last written
	 */
	public static Date getBuildDate() {
		try {
			return new Date(new File(VersionInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI()).lastModified());
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * Whether the download should be forced 
	 */
	public boolean isForced() {
		return forced;
	}

}
