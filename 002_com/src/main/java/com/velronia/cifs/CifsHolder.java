package com.velronia.cifs;

import java.io.File;

/**
 * This object is used to manage CIFS mount link configured in the apps. Each
 * instance holds configuration for one of the mount configuration that can be
 * executed from the app.
 */
public class CifsHolder {

	private int status;
	
	private String hostName; //            'hostName'       xml tag 
	private String password; //            'password'		 xml tag 
	private String userId;	 //  			  'userID'	   xml tag
	private String mountToPath; //         'mountToPath'    xml tag
	private String mountOptions;  //       'mountOptions'	 xml tag
	private String fileSystemType;// Type of CIFS file system
	private String friendlyName;
	private String actualCommand;
	
	static final String HOST_NAME_KEY 			= "hostName";
	static final String PASSWORD_KEY 			= "password";
	static final String USER_ID_KEY 			= "userID";
	static final String MOUNT_TO_PATH_KEY 		= "mountToPath";
	static final String MOUNT_OPTIONS_KEY  		= "mountOptions";
	static final String FILE_SYSTEM_TYPE_KEY 	= "fileSystemType";
	static final String FRIENDLY_NAME_KEY		= "friendlyName";
	static final String ACTUAL_COMMAND_KEY		= "actualCommand";
	
	/**
	 * True when the mount path exists and its files can be listed.
	 */
	public boolean isAvailable() {
		File f = new File( this.getMountToPath() );
		if( f.exists() && f.listFiles() != null)
			return true;
		return false;
	}
	
	public CifsHolder(String alias, String host, String path, String userId, String password) {
		this.friendlyName = alias;
		this.hostName = host;
		this.mountToPath = path;
		this.userId = userId;
		this.password = password;
	}

	/**
	 * Copy constructor
	 * @param al
	 */
	public CifsHolder(CifsHolder al) {
		actualCommand = al.actualCommand;
		fileSystemType = al.fileSystemType;
		friendlyName = al.friendlyName;
		hostName = al.hostName;
		mountOptions = al.mountOptions;
		mountToPath = al.mountToPath;
		password = al.password;
		userId = al.userId;
		status = al.status;
	}

	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return this.hostName;
	}

	/**
	 * @param friendlyName the friendlyName to set
	 */
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	/**
	 * @param name the hostName to set
	 */
	public void setHostName(String name) {
		this.hostName = name;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return this.password;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return this.userId;
	}

	/**
	 * @param fileSystemType the fileSystemType to set
	 */
	public void setFileSystemType(String fileSystemType) {
		this.fileSystemType = fileSystemType;
	}

	/**
	 * @return the fileSystemType
	 */
	public String getFileSystemType() {
		return this.fileSystemType;
	}

	public CifsHolder() {
		
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	//  *******************************************
	//    Setter and  Getter pairs below
	//  *******************************************

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * @return the mountToPath
	 */
	public String getMountToPath() {
		return this.mountToPath;
	}

	/**
	 * @param mountToPath the mountToPath to set
	 */
	public void setMountToPath(String mountToPath) {
		this.mountToPath = mountToPath;
	}

	/**
	 * @return the friendlyName
	 */
	public String getFriendlyName() {
		return this.friendlyName;
	}

	/**
	 * @return the mountOptions
	 */
	public String getMountOptions() {
		return this.mountOptions;
	}

	/**
	 * @param mountOptions the mountOptions to set
	 */
	public void setMountOptions(String mountOptions) {
		this.mountOptions = mountOptions;
	}

	/**
	 * @return the actualCommand
	 */
	public String getActualCommand() {
		return this.actualCommand;
	}

	/**
	 * @param actualCommand the actualCommand to set
	 */
	public void setActualCommand(String actualCommand) {
		this.actualCommand = actualCommand;
	}

	
}
