package com.velronia.commons.util.filemgr;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A store holding many named files. deleteFile only marks a file; purge later drops marked files
 * and compacts the store. Callers treat contains as 0 for absent, 1 for present and valid, 2 for
 * deleted but not yet purged.
 */
public interface MultipleFileStore {

	/**
	 * Adds a file to the store
	 */
	public abstract FileIndex addFile(File fileToAdd) throws IOException;

	/**
	 * Adds a file to the store
	 */
	public abstract FileIndex addFile(String fileName, byte[] data) throws IOException;

	/**
	 * Method to determine whether a file exists in this store or not. If the file contents
	 * are deleted but it has not yet been purging, the file continues to physically exist
	 * in the store, however, its index (soft or volatile content) still exists until it is
	 * removed. In such scenarios, the method will return a pre-determined value to indicate
	 * that a file exists but the index has not yet been removed.
	 */
	public abstract int contains(String fileName);

	/**
	 * Deletes the file
	 */
	public abstract boolean deleteFile(String fileName);

	/**
	 * Returns the contents of a file
	 */
	public abstract byte[] getFileContents(String fileName) throws IOException;

	/**
	 * Return total files in the store
	 */
	public abstract int getTotalFileCount();

	/**
	 * Returns names of all valid files
	 */
	public abstract List<String> getValidFileNames();

	/**
	 * Compresses the output file after deleting all files marked as deleted
	 */
	public abstract void purge();

	/**
	 * Saves the content to disk
	 */
	public abstract void save() throws IOException;

}
