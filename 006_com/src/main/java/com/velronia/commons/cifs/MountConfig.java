/*
 * Describes one mount: host, target path, credentials, filesystem type, options, the resolved
 * command text and an integer state. Instances start empty, from the five-argument constructor, or
 * as a field-by-field copy of another config. Callers fill or change them through the setters.
 * isMountedCorrectly checks the target path on disk.
 */
package com.velronia.commons.cifs;

import java.io.File;

public class MountConfig {
	/**
	 * One constant per stored string field; state has no key constant.
	 */
	static final String ACTUAL_COMMAND_KEY = "actualCommand";
	static final String FILE_SYSTEM_TYPE_KEY = "fileSystemType";
	static final String FRIENDLY_NAME_KEY = "friendlyName";
	static final String HOST_NAME_KEY = "hostName";
	static final String MOUNT_OPTIONS_KEY = "mountOptions";
	static final String MOUNT_TO_PATH_KEY = "mountToPath";
	static final String PASSWORD_KEY = "password";
	static final String USER_ID_KEY = "userID";
	private String actualCommand;
	private String fileSystemType;
	private String friendlyName;
	private String hostName;
	private String mountOptions;
	private String mountToPath;
	private String password;
	/**
	 * Defaults to 0; only the copy constructor and setState change it.
	 */
	private int state;
	private String userID;

	public MountConfig() {
	}
	
	/**
	 * Copies all nine fields, state included; the strings are shared with the source, not
	 * duplicated.
	 */
	public MountConfig(MountConfig m) {
		this.actualCommand = m.actualCommand;
		this.fileSystemType = m.fileSystemType;	
		this.friendlyName   =  m.friendlyName;
		this.hostName      = m.hostName ;
		this.mountOptions  = m.mountOptions;
		this.mountToPath   = m.mountToPath;
		this.password      = m.password;
		this.userID        = m.userID;
		this.state = m.state;
	}
	
	/**
	 * Leaves actualCommand, fileSystemType and mountOptions null and state at 0 until their
	 * setters are called.
	 */
	public MountConfig(String friendlyName, String hostName, String mountToPath, String userID, String password) {
		this.friendlyName = friendlyName;
		this.hostName = hostName;
		this.mountToPath = mountToPath;
		this.userID = userID;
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
	 * Checks whether the mount operations was performed correctly For example, it listing is null, then probably
	 * the mount operation was not successful. 
	 */
	public boolean isMountedCorrectly() {
		// A null mount path makes the File constructor throw NullPointerException instead of
		// returning false.
		File f = new File( getMountToPath());
		// listFiles returns null for a path that is not a directory or cannot be read. An existing
		// plain file therefore gives false, while an empty directory gives an empty array and so
		// true.
		if ( f.exists() && f.listFiles() != null ) {
			return true;
		}
		return false;
	}
	
	public void setActualCommand(String actualCommand) {
		this.actualCommand = actualCommand;
	}

	public void setFileSystemType(String fileSystemType) {
		this.fileSystemType = fileSystemType;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setMountOptions(String mountOptions) {
		this.mountOptions = mountOptions;
	}

	public void setMountToPath(String mountToPath) {
		this.mountToPath = mountToPath;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

}
