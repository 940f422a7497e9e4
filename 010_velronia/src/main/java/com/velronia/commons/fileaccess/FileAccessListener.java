package com.velronia.commons.fileaccess;

/**
 * Listens for File Access events. 
 */
public interface FileAccessListener {
	public void onEvent(FileAccessRecord fileAccessRecord);
	public String getName();
}
