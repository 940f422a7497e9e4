/*
 * Wraps a File so that a list of files can be sorted by modification time, length or name, with
 * the order chosen per wrapper when it is built.
 */
package com.velronia.commons.util;

import java.io.File;

/**
 * Compares two files
 */
public final class FileComparator implements Comparable {

	private File file;
	private int sortField; 
	private boolean reverse;
	
	public FileComparator (File pFile, int pSortField, boolean pReverse) {
		
		file = pFile;
		sortField = pSortField;
		reverse = pReverse;
	}

	public File getFile() {
		return file;
	}

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public final int compareTo(Object o) {

		// The other object must also be a FileComparator; only this wrapper's sort field and
		// reverse flag are used.
		FileComparator other = (FileComparator) o;
		
		int rval = 0;
				
		// 1 = by date, 2 = by size, 3 = by name
		switch (sortField) {

			// A sort code other than 1, 2 or 3 falls to the default and leaves rval at 0, so all
			// files compare equal.
			case 1 :
				rval = Long.compare (file.lastModified (), other.file.lastModified ()); 
				break;
			case 2 :
				rval = Long.compare (file.length (), other.file.length ()); 
				break;
			case 3 :
				rval = file.getName ().compareTo (other.file.getName ());
				break;
			default :
				break;
		}		

		// Reverse negates the result: sizes 10 and 20 give -1, or 1 when reverse is set.
		return reverse ? -rval : rval;
	}
}
