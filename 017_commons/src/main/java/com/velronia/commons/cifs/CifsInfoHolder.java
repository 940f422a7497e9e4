/*
 * Carries the settings of one network share mapping: the share, the local mount path, the
 * credentials, optional mount options or a complete command line, and an int state. The manager
 * reads and writes the fields through plain setters and getters. The copy constructor copies every
 * field, state included. isMountedCorrectly checks the local mount path on disk instead of asking
 * the share.
 */
package com.velronia.commons.cifs;

import java.io.File;

public class CifsInfoHolder {
	/**
	 * Element names under which each field is written to and read back from the XML configuration.
	 * If one is renamed, entries saved earlier no longer yield that field when read.
	 */
	static final String ACTUAL_COMMAND = "actualCommand";
	static final String FILE_SYSTEM_TYPE = "fileSystemType";
	static final String FRIENDLY_NAME = "friendlyName";
	static final String HOSTNAME = "hostName";
	static final String MOUNT_OPTIONS = "mountOptions";
	static final String MOUNT_TO_PATH = "mountToPath";
	static final String PASSWORD = "password";
	static final String USER_ID = "userID";

	private String actualCommand;

	private String fileSystemType;
	private String friendlyName;
	private String hostName;
	private String mountOptions;
	private String mountToPath;
	private String password;
	/**
	 * Starts at 0. The manager sets 1 after a successful or already existing mapping and 2 after a
	 * mount that failed.
	 */
	private int state;
	private String userID;

	public CifsInfoHolder() {
	}

	public CifsInfoHolder(final CifsInfoHolder another) {
		this.actualCommand = another.actualCommand;
		this.fileSystemType = another.fileSystemType;
		this.friendlyName = another.friendlyName;
		this.hostName = another.hostName;
		this.mountOptions = another.mountOptions;
		this.mountToPath = another.mountToPath;
		this.password = another.password;
		this.userID = another.userID;
		this.state = another.state;
	}

	/**
	 * Leaves fileSystemType, mountOptions and actualCommand null and state at 0; addCifs relies on
	 * this for new entries.
	 */
	public CifsInfoHolder(final String friendlyName, final String hostName, final String mountToPath, final String userId, final String password) {
		this.friendlyName = friendlyName;
		this.hostName = hostName;
		this.mountToPath = mountToPath;
		this.userID = userId;
		this.password = password;
	}

	public String getActualCommand() {
		return this.actualCommand;
	}

	public String getFileSystemType() {
		return this.fileSystemType;
	}

	public String getFriendlyName() {
		return this.friendlyName;
	}

	public String getHostName() {
		return this.hostName;
	}

	public String getMountOptions() {
		return this.mountOptions;
	}

	public String getMountToPath() {
		return this.mountToPath;
	}

	public String getPassword() {
		return this.password;
	}

	public int getState() {
		return this.state;
	}

	public String getUserID() {
		return this.userID;
	}

	/**
	 * True only when the mount path exists and File.listFiles returns non-null, meaning the path
	 * is a directory that could be listed. A path that exists but cannot be listed gives false.
	 * mountToPath must be non-null, because new File(null) throws NullPointerException.
	 */
	public boolean isMountedCorrectly() {
		final File mountedDrive = new File(this.getMountToPath());
		if (mountedDrive.exists() && (mountedDrive.listFiles() != null)) {
			return true;
		}
		return false;
	}

	public void setActualCommand(final String actualCommand) {
		this.actualCommand = actualCommand;
	}

	public void setFileSystemType(final String fileSystemType) {
		this.fileSystemType = fileSystemType;
	}

	public void setFriendlyName(final String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public void setHostName(final String hostName) {
		this.hostName = hostName;
	}

	public void setMountOptions(final String mountOptions) {
		this.mountOptions = mountOptions;
	}

	public void setMountToPath(final String mountToPath) {
		this.mountToPath = mountToPath;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public void setState(final int state) {
		this.state = state;
	}

	public void setUserID(final String userID) {
		this.userID = userID;
	}
}
