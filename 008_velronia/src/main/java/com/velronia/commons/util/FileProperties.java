package com.velronia.commons.util;

import java.io.File;

/**
 * This class is useful for sorting file listings.
 *
 */
public class FileProperties implements Comparable {
	final static public int SORTBY_DATE = 1; // Sort based on the date. Ascending order.
	final static public int SORTBY_SIZE = 2; // Sort based on the size. Ascending order.
	final static public int SORTBY_NAME = 3; // Sort based on the name. Ascending order.
	private File file;
	private int sortType;
	private boolean descending;

	public FileProperties(File file, int type,  boolean descending) {
		this.file = file;
		this.sortType = type;
		this.descending = descending;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Sort type and direction come from this object, not the argument, so every element in one
	 * sort should share them. An unknown sort type makes all files compare equal.
	 */
	public int compareTo(Object o) {
		if (!(o instanceof FileProperties)) {
			throw new ClassCastException("Invalid class used for comparison. You can only compare object of FileProperties with this object");
		}

		FileProperties oFile = (FileProperties) o;
		int result = 0;

		switch(sortType) {
			case SORTBY_DATE:
				result = Long.compare(file.lastModified(), oFile.file.lastModified());
				break;
			case SORTBY_SIZE:
				result = Long.compare(file.length(), oFile.file.length());
				break;
			case SORTBY_NAME:
				result = (file.getName().compareTo(oFile.file.getName()));
				break;
		}

		// Descending order negates the ascending result.
		if (descending) {
			return result * -1;
		}

		return result;
	}
}
