/*
 * Wraps a File with a sort key and direction so that lists of wrappers can be sorted by date, size
 * or name.
 */
package com.velronia.util;

import java.io.File;

public class FileComparator implements Comparable<FileComparator> {
	public static final int SORT_BY_DATE 	= 1;

	public static final int SORT_BY_SIZE 	= 2;

	public static final int SORT_BY_NAME 	= 3;

	private File file;

	private boolean reverse;


	private int sortMode;


	public FileComparator(File file, int sortMode, boolean reverse) {
		this.file = file;
		this.sortMode = sortMode;
		this.reverse = reverse;
	}


	public File getFile() {
		return file;
	}


	@Override
	public int compareTo(FileComparator o) {
		int ret = 0;
		// Only this object's sortMode is used. Any value other than the three constants leaves ret
		// at 0, so all files compare equal.
		switch (sortMode) {
		case SORT_BY_DATE : {
			ret = Long.compare(file.lastModified(), (o.file).lastModified());
			break;
		}
		case SORT_BY_NAME : {
			ret = (file.getName()).compareTo(o.file.getName());
			break;
		}
		case SORT_BY_SIZE : {
			ret = Long.compare(file.length(), o.file.length());
			break;
		} }
		// For example, sizes 10 and 20 compare as -1, or 1 when reversed.
		if (reverse) {
			ret *= -1;
		}
		return ret;


	}

}
