/*
 * Passes the deleted-file count and byte total to DirectoryMetadata and adds a file flag that
 * stays false until setFile is called.
 */
package com.velronia.commons.util;

public class DirDeleteHolder extends DirectoryMetadata {

	private boolean isFile;
	
	public DirDeleteHolder(int totalDeletedFiles, long totalBytes) {
		super(totalDeletedFiles, totalBytes);
	}

	public boolean isFile() {
		return isFile;
	}

	public void setFile(boolean isFile) {
		this.isFile = isFile;
	}

}
