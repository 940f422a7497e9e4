/*
 * Carries one file's display data for the GWT client: modification time, size, type and icon path
 * added to FolderHolder, plus two lock-state bit flags.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

import unnamed.StringDecoder;

public class FileHolder extends FolderHolder implements Serializable {
	
    /**
     * The long and string forms of the modification time, like sizeInBytes and size, are set
     * separately and never derived from each other here.
     */
    protected long modifiedDataAsLong;
    protected String modifiedDate;
    protected String imagePath;
    protected String size;
    protected String fileType;
    protected long sizeInBytes;
    
    public long getModifiedDataAsLong() {
        return modifiedDataAsLong;
    }
    
    public void setSize(String size) {
        this.size = size;
    }
    
    public long getSizeInBytes() {
		return sizeInBytes;
	}
    
    public String getFileType() {
        return fileType;
    }
    
    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
    
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
    
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
    
    public String getSize() {
        return size;
    }
    
    public void setModifiedDataAsLong(long modifiedDataAsLong) {
        this.modifiedDataAsLong = modifiedDataAsLong;
    }
    
    public String getModifiedDate() {
        return modifiedDate;
    }
    
    /**
     * A null imagePath is replaced by a decoded default value instead of being returned.
     */
    public String getImagePath() {
        if (imagePath == null)
            return StringDecoder.decode("");
        else
            return imagePath;
    }

    public void setSizeInBytes(long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

	
	// Bit 1 - 0001 (1) - The file is locked.
	public static final int FLAG_LOCKED_FILE = 0x01;
	
    // Bit 2 - 0010 (2) - This file is locked by someone else. 
    public static final int FLAG_LOCKED_BY_SOMEONE_ELSE = 0x02;

}
