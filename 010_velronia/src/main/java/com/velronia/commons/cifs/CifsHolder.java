/*
 * Holds the settings of one named mount entry (host, local mount path, file system type, options,
 * credentials or a full literal command) plus a status code that CifsMappingStore sets after a
 * mount attempt. The tag constants are the XML element names CifsMappingStore uses both when
 * reading and writing each entry, so renaming one changes the stored file format. isMounted checks
 * the mount path on disk instead of reading the status.
 */
package com.velronia.commons.cifs;

import java.io.File;

public class CifsHolder {
	
	static final String ACTUAL_COMMAND_TAG = "actualCommand";
	private String actualCommand;

	
	static final String FRIENDLY_NAME_TAG = "friendlyName";
	private String friendlyName;

	static final String FILE_SYSTEM_TYPE_TAG = "fileSystemType";
	private String fileSystemType;

	static final String HOST_NAME_TAG = "hostName";
	private String hostName;

	static final String MOUNT_TO_PATH_TAG = "mountToPath";
	private String mountToPath;

	static final String MOUNT_OPTIONS_TAG = "mountOptions";
	private String mountOptions;

	static final String USER_ID_TAG = "userID";
	private String userId;

	static final String PASSWORD_TAG = "password";
	private String password;

	
	
	/**
	 * Starts at 0; mountHolder sets 1 when the mount succeeded or was already in place and 2 on
	 * any other exit code.
	 */
	private int status;
	
	public String getPassword() {
		return password;
	}
	public void setPassword(final String password) {
		this.password = password;
	}
	public void setActualCommand(String actualCommand) {
		this.actualCommand = actualCommand;
	}
	public int getStatus() {
		return status;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public String getMountOptions() {
		return mountOptions;
	}
	public String getFriendlyName() {
		return friendlyName;
	}
	public String getMountToPath() {
		return mountToPath;
	}
	public String getFileSystemType() {
		return fileSystemType;
	}
	public String getHostName() {
		return hostName;
	}
	public String getActualCommand() {
		return actualCommand;
	}
	/**
	 * Copies all nine fields, password and status included, so the copy starts in the same state
	 * as the source.
	 */
	public CifsHolder(CifsHolder holder) {
		actualCommand =  holder.actualCommand;
		fileSystemType = holder.fileSystemType;
		friendlyName = holder.friendlyName;
		hostName = holder.hostName;
		mountOptions = holder.mountOptions;
		mountToPath = holder.mountToPath;
		password = holder.password;
		userId = holder.userId;
		status = holder.status;
	}
	
	/**
	 * Leaves actualCommand, fileSystemType and mountOptions null and status 0; addOrUpdateHolder
	 * creates new entries this way.
	 */
	public CifsHolder(String friendlyName, String hostName, String mountToPath, String userId, String password) {
		this.friendlyName = friendlyName;
		this.hostName = hostName;
		this.mountToPath = mountToPath;
		this.userId = userId;
		this.password = password;
	}
	public CifsHolder() {
	}	
	public void setStatus(final int status) {
		this.status = status;
	}
	
	/**
	 * True only when the path exists and listFiles returns an array, which needs a listable
	 * directory; a plain file or an unreadable directory gives false. A null mount path makes the
	 * File constructor throw NullPointerException.
	 */
	public boolean isMounted() {
		final File file = new File(getMountToPath());
		if(file.exists() && file.listFiles() != null) {
			return true;
		}
		return false;
	}
	public void setFileSystemType(final String fileSystemType) {
		this.fileSystemType = fileSystemType;
	}
	public void setMountToPath(final String mountToPath) {
		this.mountToPath = mountToPath;
	}
	/**
	 * Stores the mountOptions value; load passes it the text of the mountOptions element.
	 */
	public void setMountOptionsTag(final String mountOptionsTag) {
		this.mountOptions = mountOptionsTag;
	}
	public void setFriendlyName(final String friendlyName) {
		this.friendlyName = friendlyName;
	}
	
}
