package com.velronia.commons.util;

import java.io.File;

/**
 * Returning true from matchingFileFound excludes that file from the getFolderMetadata totals.
 */
public interface DirectoryIOViewer {
	/**
	 * Returns whether a given file matches search criteria
	 * 
	 * @param file
	 * @return
	 */
	public boolean matchingFileFound(File file);
}
