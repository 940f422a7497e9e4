package com.velronia.commons.util;

import java.util.Date;

import unnamed.StringDecoder;

/**
 * Object representing a file or folder
 */
public class FileEntry implements Comparable<FileEntry> {
	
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
			
			sizeStr = TGlob.padStringR("", 12, ' ');
			
		} else {
			
			sizeStr = TGlob.padStringR(TGlob.formatNumber(size), 12, ' ');
			
		}
		return sizeStr + " " + TGlob.padStringR(getFormattedDate(), sep.length(), ' ') + " " + name;
	}
	
	public String getFormattedDate() {
		return TGlob.formatDate(modified);
	}
	
	/** Depth of the entry below the listed folder */
	public int level;

	/** true if the entry is shown as the child of a parent entry */
	public boolean isChild;

	public FileEntry(java.io.File file, int level, boolean isChild) {
		this(file.getName(), file.isDirectory() ? -1 : file.length(), file.lastModified());
		this.level = level;
		this.isChild = isChild;
	}

	/** Orders entries by name. */
	public int compareTo(FileEntry other) {
		return name.compareToIgnoreCase(other.name);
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
