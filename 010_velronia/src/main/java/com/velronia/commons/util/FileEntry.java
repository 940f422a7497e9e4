/*
 * Holds a file's name, size and modification time in milliseconds, and renders them as one line
 * with a right-aligned size column, a padded date and the name.
 */
package com.velronia.commons.util;

import java.util.Date;

public class FileEntry {
	public String name;
	public long size;
	public long modifiedTime;

	public String getModifiedText() {
		return Utils.formatTimestamp(modifiedTime);
	}

	FileEntry(String name, long size, long modifiedTime) {
		super();
		this.name = name;
		this.size = size;
		this.modifiedTime = modifiedTime;
	}
	
	FileEntry(String name, long size, java.util.Date modifiedDate) {
		super();
		this.name = name;
		this.size = size;
		if (modifiedDate != null) {
			this.modifiedTime = modifiedDate.getTime();
		}
	}
	

	FileEntry(String name) {
		super();
		this.name = name;
	}
	
	public String toString() {
		String prefix = unnamed.G.L("");
		// A size of -1 leaves the 12-character size column blank, and the date is padded to the
		// length of prefix.
		String sSize = size == -1 ? Utils.padLeft("", 12, ' ') : Utils.padLeft(Utils.formatNumber(size), 12, ' '); 
		return sSize + " " + Utils.padLeft(getModifiedText(), prefix.length(), ' ') + " " + name;
	}	
	
	
}
