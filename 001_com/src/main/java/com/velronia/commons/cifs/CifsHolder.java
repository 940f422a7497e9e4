/*
 * Value object for one mount definition. CifsManager fills it from the XML config using the key
 * constants declared here, writes it back with the same keys, and reads its fields to build mount
 * command arguments. The state field stays 0 until CifsManager.mountHolder sets it: 1 after a
 * successful or skipped mount, 2 after a failed one.
 */
package com.velronia.commons.cifs;

import java.io.File;

/**
 * Stores information about a mount point (cifs/smb, nfs, local directory, etc)
 */
public class CifsHolder {

	// constants for parsing and saving xml
	final static String ACTUAL_COMMAND_KEY = "actualCommand";
	/**
	 * These keys are the element names used by both CifsManager.loadConfig and saveConfig, so
	 * renaming one changes the file format and stops existing config files from loading that
	 * field.
	 */
	final static String FRIENDLY_NAME_KEY  = "friendlyName";
	final static String HOST_NAME_KEY      = "hostName";
	final static String MOUNT_OPTIONS_KEY  = "mountOptions";
	final static String MOUNT_TO_PATH_KEY  = "mountToPath";
	final static String FILE_SYSTEM_TYPE_KEY   = "fileSystemType";// filesystem type like CIFS, smb, nfs, etc.
	final static String PASSWORD_KEY       = "password";
	final static String USER_ID_KEY        = "userID";
	
	//--- instance variables implied from above constants
	private String actualCommand;
	private String friendlyName;
	private String fileSystemType;
	private String hostName;
	private String mountOptions;
	private String mountToPath;
	private String password;
	private String userId;
	private int    state;
	
	public String getActualCommand() { return actualCommand; }
	public String getFriendlyName() { return friendlyName; }
	public int    getState() { return state; }
	public String getFileSystemType() { return fileSystemType; }
	public String getHostName() { return hostName; }
	public String getMountOptions() { return mountOptions; }
	public String getMountToPath() { return mountToPath; }
	public String getPassword() { return password; }
	public String getUserID() { return userId; }
	
	public void setActualCommand( String value ) { this.actualCommand = value; }
	public void setFileSystemType( String value ) { this.fileSystemType = value; }
	public void setFriendlyName( String value ) { this.friendlyName = value; }
	public void setHostName( String value ) { this.hostName = value; }
	public void setMountOptions( String value ) { this.mountOptions = value; }
	public void setMountToPath( String value ) { this.mountToPath = value; }
	public void setPassword( String value ) { this.password = value; }
	public void setState( int value ) { this.state = value; }
	public void setUserID( String value ) { this.userId = value; }
	
	/**
	 * Any existing directory that can be listed counts as mounted, even an empty one. mountToPath
	 * must be set first, because new File(null) throws NullPointerException and the no-arg
	 * constructor leaves the path null.
	 */
	public boolean isMountedCorrectly() {
		File file = new File( getMountToPath() );
		if( file.exists() && file.listFiles() != null ) {
			return true;
		}
		return false;
	}
	
	public CifsHolder() { }
	/**
	 * Sets only the five values addOrUpdateHolder supplies; actualCommand, fileSystemType and
	 * mountOptions stay null. Note the parameter order: mountToPath is third here but last in
	 * addOrUpdateHolder.
	 */
	public CifsHolder( String friendlyName, String hostName, String mountToPath, String userId, String password ) {
		this.friendlyName = friendlyName;
		this.hostName     = hostName;
		this.mountToPath  = mountToPath;
		this.userId       = userId;
		this.password     = password;
	}
	
	/**
	 * Copies every field one by one, including state. The source must be non-null.
	 */
	public CifsHolder( CifsHolder source ) {
		this.actualCommand   = source.actualCommand;
		this.fileSystemType  = source.fileSystemType;
		this.friendlyName    = source.friendlyName;
		this.hostName        = source.hostName;
		this.mountOptions    = source.mountOptions;
		this.mountToPath     = source.mountToPath;
		this.password        = source.password;
		this.userId          = source.userId;	
		this.state           = source.state;
	}
}
