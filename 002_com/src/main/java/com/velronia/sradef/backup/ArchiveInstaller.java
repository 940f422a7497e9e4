package com.velronia.sradef.backup;

import com.velronia.crypto.ErrorCodeException;

import java.io.File;

/** The installed program's name, host and build number, written from the members its callers use. */
public class ArchiveInstaller {

	private static final ArchiveInstaller instance = new ArchiveInstaller();

	private String host = "";
	private String archiveName = "";
	private int currentVersion;

	public static ArchiveInstaller getInstance() {
		return instance;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getArchiveName() {
		return archiveName;
	}

	public void setArchiveName(String archiveName) {
		this.archiveName = archiveName;
	}

	public int getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(int currentVersion) {
		this.currentVersion = currentVersion;
	}

	/**
	 * Starts unpacking the program's update archive fetched from the vendor's update host: that service is not
	 * rebuilt (a stand-in), so the host is never reached and the update fails with its message.
	 */
	public boolean startExtraction() throws ErrorCodeException {
		throw new ErrorCodeException("The update host " + host + " cannot be reached");
	}

	/** Whether the update host offers a newer build: that host is the vendor's (a stand-in), never reached. */
	public boolean isNewerVersion() throws ErrorCodeException {
		throw new ErrorCodeException("The update host " + host + " cannot be reached");
	}

	/** Makes the folder an update archive is unpacked into. */
	public void createWorkDir() {
		new File(System.getProperty("java.io.tmpdir"), archiveName + "-" + currentVersion).mkdirs();
	}

	/** Name, build number and host, for version lines and reports. */
	public String describe() {
		return archiveName + " build " + currentVersion + (host.length() > 0 ? " (" + host + ")" : "");
	}
}
