package com.velronia.commons.util;

import java.util.Date;

/**
 * Data class (struct) that contains all the data related to a single file or
 * folder
 */
public class FileEntry {

	/**
	 * Name of the file
	 */
	public String name;

	/**
	 * Size of the file in bytes
	 */
	public long size;

	/**
	 * Modified time of the file
	 */
	public long modifiedTime;

	FileEntry(String name) {
		this.name = name;
	}

	FileEntry(String name, long size, long modifiedTime) {
		this.name = name;
		this.size = size;
		this.modifiedTime = modifiedTime;
	}

	FileEntry(String name, long size, Date modifiedTime) {
		this.name = name;
		this.size = size;
		if (modifiedTime != null) {
			this.modifiedTime = modifiedTime.getTime();
		}
	}

	@Override
	public String toString() {
		// Only its length is used, as the width of the time column
		String timeColumn = unnamed.StringTable.decode("");

		String modSize = (size == -1) ? FileUtil.pad("", 12, ' ') : FileUtil.pad(FileUtil.formatSize(size), 12, ' ');

		return modSize + unnamed.StringTable.decode("") + FileUtil.pad(formatTime(), timeColumn.length(), ' ')
				+ unnamed.StringTable.decode("") + name;
	}

	public String formatTime() {
		return FileUtil.formatTime(modifiedTime);
	}
}
