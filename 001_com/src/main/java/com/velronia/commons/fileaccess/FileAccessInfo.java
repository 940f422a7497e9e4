/*
 * Holds the details of one file access event in public fields and derives log fields from them:
 * the directory and name of the source and target files, an item type and a display user name. The
 * getters return "-" where a file or value is absent, so callers always get a non-null string.
 */
package com.velronia.commons.fileaccess;

import java.io.File;

public class FileAccessInfo {

	public static final int TYPE_SINGLE = 2;
	public static final int TYPE_MULTIPLE = 1;
	public static final int TYPE_UNKNOWN = 0;

	public File sourceFile;
	public File targetFile;
	public FileAccessEvent event;

	/* Free text identifying the remote user, e.g. an IP address or a client id. */
	public String remoteUser;
	public String remoteAddress;
	public String protocol; 
	/** Session id. */
	public String sessionId; 
	public String userName;
	/**
	 * Defaults to TYPE_SINGLE, so getItemType looks at the target file unless a caller sets
	 * another count.
	 */
	public int count = TYPE_SINGLE;
	public String logVersion = "1"; // $NON-NLS-1$

public FileAccessInfo(File sourceFile, File targetFile, FileAccessEvent event, String remoteUser, String remoteAddress, String protocol, String sessionId, String userName){
	this.sourceFile = sourceFile;
	this.targetFile = targetFile;
	this.event = event;
	this.remoteUser = remoteUser;
	this.remoteAddress = remoteAddress;
	this.protocol = protocol;
	this.sessionId = sessionId;
	this.userName = userName;
}

public String getSourceDirectory(){
	return getDirectory(sourceFile);
}
/**
 * A directory yields its own absolute path; any other file yields the absolute path of its parent.
 */
private String getDirectory(File file){
	if (file == null)
		return "-"; // $NON-NLS-1$
	
	if (file.isDirectory())
		return file.getAbsolutePath();
	else
		return file.getParentFile().getAbsolutePath();
}
private String getFileName(File file){
	if (file == null)
		return "-"; // $NON-NLS-1$
	
	if (file.isDirectory())
		return "-"; // $NON-NLS-1$
	else
		return file.getName();
}
public String getSourceName(){
	return getFileName(sourceFile);
}
public String getTargetDirectory(){
	return getDirectory(targetFile);
}
public String getTargetName(){
	return getFileName(targetFile);
}
/**
 * Any count other than TYPE_SINGLE is returned as its number, e.g. TYPE_MULTIPLE gives "1";
 * otherwise a regular target file gives "0" and any other target, such as a directory, gives "1".
 */
public String getItemType(){
	if (count != TYPE_SINGLE)
		return count + "";  // $NON-NLS-1$
	
	if (targetFile != null)
		if (targetFile.isFile())
			return "0"; // $NON-NLS-1$
		else
			return "1"; // $NON-NLS-1$
	
	return "-"; // $NON-NLS-1$
}
public String getUserName(){
	if (userName == null)
		return "-"; // $NON-NLS-1$
	
	if (userName.equals("SYNAMAN_USER_HOME")) // $NON-NLS-1$
		return "Home"; // $NON-NLS-1$
	else
		return userName;
}

}
