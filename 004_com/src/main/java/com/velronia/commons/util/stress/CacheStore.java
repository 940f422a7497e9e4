package com.velronia.commons.util.stress;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A simple key-value cache whose data is stored in a flat file along with an
 * index.
 */

public interface CacheStore {

	/**
	 * This method populates a new entry in the cache using content from a file
	 */
	public abstract Lease storeFile(File fIn) throws IOException;

	/**
	 * This method marks an entry for deletion. The bytes stay in the data file
	 * until the data is compacted
	 */
	public abstract boolean markDeleted(String key);

	/**
	 * Return the status of a given entry in the instance: 0 if it does not
	 * exist, 1 if it exists and is active, 2 if it exists and is marked for
	 * deletion
	 */
	public abstract int getStatus(String key);

	/**
	 * Write the index file to disk
	 */
	public abstract void save() throws IOException;

	/**
	 * Return all the keys in the index that are not marked for deleted
	 */
	public abstract List<String> listNames();

	/**
	 * This is the method to vacuum the data. It removes the deleted entries and
	 * reclaims the space
	 */
	public abstract void compact();

	/**
	 * Populate a new entry in the instance. The main interface used to populate
	 * the cache
	 */
	public abstract Lease store(String key, byte[] content) throws IOException;

	/**
	 * returns the number of entries in the index
	 */
	public abstract int count();

	/**
	 * Retrieve the contents of an entry from the instance based on the name
	 */
	public abstract byte[] readEntry(String key) throws IOException;
}
