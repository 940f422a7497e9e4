package com.velronia.xeams.util;

import java.io.File;

/**
 * A File class that sorts by last modified data. This means recent dates come first
 */
public class DateSortedFile extends File {

	@Override public int compareTo (File pathname) {
		if (!pathname.exists()) 
			return 0;
		return Long.compare(pathname.lastModified(), lastModified());	// Reversed for desc sort
	}

	public DateSortedFile(String pathname) {
		super(pathname);
	}

}
