package com.velronia.commons.fileutils;

/**
 * A factory that creates the correct index record object for the IndexedFile class.
 */
public interface IndexFileFactory {
	/**
	 * Create an object of the correct type that implements {@link IndexableRecord}
	 * 
	 * @return a new record object
	 */
	public IndexableRecord createRecordObject();
}
