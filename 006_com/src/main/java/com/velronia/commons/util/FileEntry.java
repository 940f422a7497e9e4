/*
 * Holds a file's name, size and timestamp in public fields and renders them as one listing line.
 * FileUtils formats the size and date and pads each column.
 */
package com.velronia.commons.util;

import java.util.Date;

import unnamed.StringDecoder;

public class FileEntry {
	public String name;
	public long size;
	public long timestamp;
	public String getFormattedDate() {
		return FileUtils.formatDate(timestamp);
	}
    
    FileEntry(String name, long size, Date date) {
		this.name = name;
		this.size = size;
		
		// With a null date, timestamp keeps its default of 0.
		if (date != null) {
			this.timestamp = date.getTime();
		}
	}

	FileEntry(String name) {
		this.name = name;
	}

	FileEntry(String name, long size, long timestamp) {
		this.name = name;
		this.size = size;
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		String beforeSize = StringDecoder.d("");
		// A size of -1 prints twelve blanks in place of a size, so the columns after it stay
		// aligned. The date column is padded to the length of beforeSize.
		String sizeString = size == -1 ? FileUtils.pad("",12,' ') : FileUtils.pad(FileUtils.formatSize(size),12,' ');
		return 
			sizeString + 
			StringDecoder.d("") + 
			FileUtils.pad(getFormattedDate(), beforeSize.length(), ' ') + 
			StringDecoder.d("") + 
			name;		
	}
}
