package com.velronia.commons.fileutils;

/**
 * An example implementation of the factory to create actual data objects that will be
 * stored in an indexed file. This factory is responsible for creating an uninitialized
 * object so that data can be read into it from the file.
 */
public class SampleIndexRecordFactory implements IndexFileFactory {

	/* (non-Javadoc)
	 * @see com.velronia.commons.fileutils.IndexFileFactory#createRecordObject()
	 */
	public IndexableRecord createRecordObject() {
		// Returns a record with id -1 and empty names. read() overwrites every field.
		return new SampleIndexRecord();
	}

}
