package com.velronia.ajaxfe.client;

import java.io.Serializable;

import unnamed.StringDecoder;

/**
 * <p>Title: FileHolder.java</p>
 * <p>Description: Use this class to store Files in FileManager UI</p>
 */

public class FileHolder extends FolderHolder implements Serializable {
	protected String size;
	protected long sizeInBytes;		// Size of the file in bytes
	protected String fileType;
	protected long modifiedDataAsLong;
	public static final int FLAG_LOCKED_FILE = 1;				// If the file is locked by this client
	protected String imagePath;
	public static final int FLAG_LOCKED_BY_SOMEONE_ELSE = 2;	// If file is locker by another client
	protected String modifiedDate;

	// Getters and Setters
	public void setFileType(String value) {
		fileType = value;
	}

	public void setSize(String value) {
		size = value;
	}

	public String getSize() {
		return size;
	}

	public long getModifiedDataAsLong() {
		return modifiedDataAsLong;
	}

	public void setSizeInBytes(long value) {
		sizeInBytes = value;
	}

	public String getFileType() {
		return fileType;
	}

	public void setModifiedDataAsLong(long value) {
		modifiedDataAsLong = value;
	}

	public void setModifiedDate(String value) {
		modifiedDate = value;
	}

	public void setImagePath(String value) {
		imagePath = value;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public String getImagePath() {
		if (imagePath == null) {
			return StringDecoder.decode(""); //$NON-NLS-1$
		}
		return imagePath;
	}

	public String getModifiedDate() {
		return modifiedDate;
	}
}
