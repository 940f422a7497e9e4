package com.velronia.commons.fileaccess;

/**
 * Implementing classes will receive notification that a {@link FileAccessEvent}
 * has occurred.
 */
public interface FileAccessListener {
	
	public void onFileAccess(FileAccessInfo fai);
	
	public String getName();

}
