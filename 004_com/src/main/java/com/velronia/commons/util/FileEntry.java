package com.velronia.commons.util;

import java.util.Date;

import unnamed.StringDecoder;

/**
 * Object representing a file or folder
 */
public class FileEntry {
	
	public String name;
	
	/** Size of the file */
	public long size;
	
	/** Specifies when the file or directory, which this object represents, was last modified. */
	public long modified;
	
	@Override
	public String toString() {
		
		String sep = StringDecoder.decode("");
		String sizeStr;
		if (size == -1) {
			
			sizeStr = CommonUtils.padStringR("", 12, ' ');
			
		} else {
			
			sizeStr = CommonUtils.padStringR(CommonUtils.formatNumber(size), 12, ' ');
			
		}
		return sizeStr + " " + CommonUtils.padStringR(getFormattedDate(), sep.length(), ' ') + " " + name;
	}
	
	public String getFormattedDate() {
		return CommonUtils.formatDate(modified);
	}
	
	FileEntry(String name) {
		super();
		this.name = name;

	}
	
	FileEntry(String name, long size, long l) {
		super();
		this.name = name;
		this.size = size;
		this.modified = l;
	}

	FileEntry(String name, long size, Date date) {
		
		super();
		this.name = name;
		this.size = size;
		if (date != null) {
			
			this.modified = date.getTime();
			
		}

	}
}
