/*
 * Serializable description of one file sent to the client. It extends FolderHolder with a size
 * held both as raw bytes and as display text, a type, a modified date held both as a long and as
 * display text, and an icon path. Only getImagePath adds logic, substituting a fixed default when
 * no path was set.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

import unnamed.StringDecoder;

public class FileHolder extends FolderHolder implements Serializable 
{
	protected long sizeInBytes;
	protected String size;
	protected String fileType;
	protected long modifiedDataAsLong;
	/**
	 * The flags are separate bits, so both can be combined: 0x01 | 0x02 = 3.
	 */
	public static final int FLAG_LOCKED_FILE = 0x01;
	public static final int FLAG_LOCKED_BY_SOMEONE_ELSE = 0x02;
	protected String imagePath;
	protected String modifiedDate;
	
	public long getSizeInBytes() {
		return sizeInBytes;
	}
	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}
	public long getModifiedDataAsLong() {
		return modifiedDataAsLong;
	}
	public String getFileType() {
		return fileType;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public void setModifiedDataAsLong(long modifiedDataAsLong) {
		this.modifiedDataAsLong = modifiedDataAsLong;
	}
	public String getSize() {
		return size;
	}
	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getModifiedDate() {
		return modifiedDate;
	}
	public String getImagePath() {
		// Only null triggers the default; an empty string that was set explicitly is returned as
		// is.
		if (imagePath == null) {
			return StringDecoder.decode("");
		}
		return imagePath;
	}
}
