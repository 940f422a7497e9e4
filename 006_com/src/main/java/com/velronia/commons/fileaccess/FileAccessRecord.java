/*
 * Carries one file-access event as public fields and derives the text columns a logger writes. The
 * getters fall back to "-" when a file is missing and ask the file system whether a path is a
 * directory or a regular file.
 */
package com.velronia.commons.fileaccess;

import java.io.File;

public class FileAccessRecord {
	
	public static final int VERSION_ONE = 1;
	public String DEFAULT_FLAG="1";// mode type written first in each log line
	public static final int STATE_ZERO = 0;
	
	public static final int STATE_TWO = 2;
	public File folder;
	public File file;
	public FileAccessEvent operation;
	public String folderPath;
	public String userName;
	public String deviceName;
	public String sessionId;
	public String userHome;
	public int sizeState=STATE_TWO; // file length or a state
	
	
	public String getFolderPath() {
		return pathOf(folder);
	}


	public FileAccessRecord(
			File userHome, 
			File changeEventFile, 
			FileAccessEvent operation,
			String sessionId,
			String folderPath,
			String userName,
			String deviceName,
			String userHomeDir) {
		// The userHome File is stored as folder and the userHomeDir string as userHome, so
		// getFolderPath and getFolderName describe the home directory.
		this.folder			= userHome;
		this.file			= changeEventFile;
		this.operation 		= operation;
		this.sessionId		= sessionId;
		this.folderPath		= folderPath;
		this.userName		= userName;
		this.deviceName		= deviceName;
		this.userHome		= userHomeDir;
	}
	
	public String getFileName() {
		return nameOf(file); 
	}


	private String nameOf(File file) {
		if (file==null) return "-";
		else if (file.isDirectory()) {
			return "-";
		} else {
			return file.getName();
		}
	}

	public String getFolderName() {
		return nameOf(folder);
	}
	
	public String getFilePath() {
		return pathOf(file);
	}
	
	private String pathOf(File file) {
		if (file==null) return "-";
		else if (file.isDirectory()) {
			return file.getAbsolutePath();			
		}else {
			return file.getParentFile().getAbsolutePath();
		}
	}
	
	public String getHomeLabel() {
		if (userHome==null) return "-";
		else if (userHome.equals ("SYNAMAN_USER_HOME")) return "Home";
		else return userHome;
	}


	public String getSizeOrType() {
		// Any sizeState other than 2 is printed as is, so 512 gives "512". At 2, a regular file
		// gives "0", anything else gives "1", and no file gives "-".
		if (sizeState!=STATE_TWO)  return sizeState+"";
		else if (file != null) {
			if (file.isFile()) return STATE_ZERO+ "";
			else return STATE_TWO-1+ "";
		} else return "-";
	}

}
