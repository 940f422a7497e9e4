package com.velronia.ajaxfe.client;

import java.io.Serializable;

import unnamed.StringDecoder;

public class FileHolder extends FolderHolder implements Serializable {
	public static final int FLAG_LOCKED_FILE = 0x0001;
	public static final int FLAG_LOCKED_BY_SOMEONE_ELSE = 0x0002;

	protected String size;
	protected String fileType;
	protected String modifiedDate;
	protected String imagePath; 
	protected long sizeInBytes ;
	protected long modifiedDataAsLong ;
	
	public String getModifiedDate() {
		return modifiedDate;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public FileHolder() {
		super();
	}
	
	public void setModifiedDataAsLong(long modifiedDataAsLong) {
		this.modifiedDataAsLong = modifiedDataAsLong;
	}

	/**
	 * @param fileType
	 * 			the fileType to set
	 */
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	/**
	 * @param size
	 * 			the size to set
	 */
	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * @return the size
	 */
	public String getSize() {
		return size;
	}

	/**
	 * @return the fileType
	 */
	public String getFileType() {
		return fileType;
	}
	
	public long getModifiedDataAsLong() {
		return modifiedDataAsLong;
	}

	/**
	 * Returns the path to image to be used as icon for this element.
	 */
	public String getImagePath() {
		if (imagePath == null){
			return StringDecoder.decode("");
		}
		return imagePath ;
	}

	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}
	
	public void setImagePath(String string) {
		this.imagePath = string ;
	}
	
	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}
}
