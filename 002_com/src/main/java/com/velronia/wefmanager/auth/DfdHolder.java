/*
 * Holds one file's name, relative path, shared folder, user name and identifier. The fields are
 * package-private, so DfdHolderStore reads and fills them directly when it loads and saves.
 */
package com.velronia.wefmanager.auth;

public class DfdHolder {
	String fileName;   

	String filePath;
	
	String sharedFolderName; 
	
	String userName;    

	String identifier; 
	
	public void setSharedFolderName(String name) {
		this.sharedFolderName = name;
	}
	
	public void setUserName(String name) {
		this.userName = name;
	}
	
	public String getSharedFolderName() {
		return sharedFolderName;
	}	
	
	public String getUserName() {
		return userName;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFilePath(String relativePath) {
		filePath = relativePath;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	/**
	 * Joins the shared folder name and the relative path with a fixed separator string. A null
	 * part becomes the text "null".
	 */
	public String getSharedFilePath() {
		return sharedFolderName + unnamed.b.g("") + filePath;
	}
}
