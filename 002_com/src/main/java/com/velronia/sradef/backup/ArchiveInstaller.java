package com.velronia.sradef.backup;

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

	/** Name, build number and host, for version lines and reports. */
	public String describe() {
		return archiveName + " build " + currentVersion + (host.length() > 0 ? " (" + host + ")" : "");
	}
}
