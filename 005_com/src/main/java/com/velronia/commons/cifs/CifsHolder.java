/*
 * Holds the settings for one network mount, read from or written to the XML mappings by
 * CifsConfig, plus the outcome of the last mount attempt. Each stored string has a matching key
 * constant, which CifsConfig uses as the XML element name. The mount state is kept only in memory
 * and is never saved.
 */
package com.velronia.commons.cifs;

import java.io.File;

/**
 * Defines one mount point
 *
 */
public class CifsHolder {
	
	/**
	 * These keys are package-private so CifsConfig can use them both when loading and when saving,
	 * which is why both directions must keep using the same names.
	 */
	static final String ACTUAL_COMMAND_KEY = "actualCommand";
	private String actualCommand;
	static final String FRIENDLY_NAME_KEY = "friendlyName";
	private String friendlyName;
	static final String FILE_SYSTEM_TYPE_KEY = "fileSystemType";
	private String fileSystemType;
	static final String HOST_NAME_KEY = "hostName";
	private String hostName;
	static final String MOUNT_TO_PATH_KEY = "mountToPath";
	private String mountToPath;
	static final String MOUNT_OPTIONS_KEY = "mountOptions";
	private String mountOptions;
	
	static final String USER_ID_KEY = "userID";
	private String userID;
	
	static final String PASSWORD_KEY = "password";		
	private String password;
	/**
	 * Stays 0 until a mount is tried; CifsConfig.mountHolder sets 1 after a successful or skipped
	 * mount and 2 after a non-zero exit code.
	 */
	private int mountState;
	
	public void setMountState(int mountState) {
		this.mountState = mountState;
	}

	/**
	 * Constructor for new entries
	 * @param friendlyName
	 * @param hostName
	 * @param mountToPath
	 * @param userId
	 * @param password
	 */
	public CifsHolder(String friendlyName, String hostName, String mountToPath,
			String userId, String password) {
		// The actual command, file system type and mount options stay null here, so buildMountArgs
		// falls back to platform-specific arguments.
		super();
		this.friendlyName = friendlyName;
		this.hostName = hostName;
		this.mountToPath = mountToPath;
		this.userID = userId;
		this.password = password;
	}
	
	public void setMountOptions(String mountOptions) {
		this.mountOptions = mountOptions;
	}
	public String getUserID() {
		return userID;
	}
	/**
	 * Used when looking to fill in data from xml file on disk
	 */
	public CifsHolder() {
		super();
	}
	
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	
	/**
	 * A clone constructor
	 */
	public CifsHolder(CifsHolder source) {
		// Copies mount state too, so the copy reports the same last outcome.
		this.actualCommand	= source.actualCommand;
		this.fileSystemType = source.fileSystemType;
		this.friendlyName	= source.friendlyName;
		this.hostName		= source.hostName;
		this.mountOptions	= source.mountOptions;
		this.mountToPath	= source.mountToPath;		
		this.password		= source.password;
		this.userID			= source.userID;
		this.mountState		= source.mountState;
	}
	public void setActualCommand(String actualCommand) {
		this.actualCommand = actualCommand;
	}
	public String getMountOptions() {
		return mountOptions;
	}
	public String getMountToPath() {
		return mountToPath;
	}
	public String getFriendlyName() {
		return friendlyName;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getHostName() {
		return hostName;
	}
	public String getFileSystemType() {
		return fileSystemType;
	}
	public void setMountToPath(String mountToPath) {
		this.mountToPath = mountToPath;
	}
	
	/**
	 * True if mounted, false if not
	 * @return
	 */
	public boolean isMounted() {		
		// A null mountToPath makes new File throw. listFiles returns null for a plain file or
		// unreadable path, so those count as unmounted, while an empty existing directory counts
		// as mounted.
		File file = new File(getMountToPath());
		if(  file.exists() && file.listFiles()!=null)
			return true;
		return false;
	}
	
	public String getPassword() {
		return password;
	} 
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public void setFileSystemType(String fileSystemType) {
		this.fileSystemType = fileSystemType;
	}
	public int getMountState() {
		return mountState;
	}
	public String getActualCommand() {
		return actualCommand;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
}
