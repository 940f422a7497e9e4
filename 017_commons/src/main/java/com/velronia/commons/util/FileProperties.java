/*
 * Wraps a File with a sort key and direction so lists of files can be ordered by modification
 * time, length or name; the receiver's own key and direction govern each comparison.
 */
package com.velronia.commons.util;

import java.io.File;

public class FileProperties implements Comparable {
	
	private File file;
	public static final int SORTBY_DATE = 1;
	public static final int SORTBY_SIZE = 2;
	public static final int SORTBY_NAME = 3;
		
	private int type;
	
	private boolean descending;
	
	public FileProperties(File file, int sortType, boolean descending){
		
		this.file = file;
		this.type = sortType;
		this.descending = descending;
	}
	
	public int compareTo(Object anObject) {
		if(anObject instanceof FileProperties) {
			FileProperties oFile = (FileProperties)anObject;
			
			int result=0;
			
			// An unrecognised sort type leaves result at 0, so every pair compares equal.
			switch(type){
			
				case SORTBY_DATE:
					result = Long.compare(file.lastModified(), oFile.file.lastModified());
					break;
				case SORTBY_SIZE:
					result = Long.compare(file.length(), oFile.file.length());
					break;
				case SORTBY_NAME:
					result = file.getName().compareTo(oFile.file.getName());
				
			}
			
			// Sizes 10 and 20 give -1, which becomes 1 here, so the larger file sorts first.
			if(descending) result = result * -1;
			
			return result;
		} else {
			// A null argument also fails the instanceof test and lands here.
			throw new ClassCastException("Invalid class used for comparison. You can only compare object of FileProperties with this object");
		}
		
	}
	
	public File getFile(){
		return file;
	}  

}
