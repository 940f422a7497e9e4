package com.velronia.commons.fileutils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An object that can be indexed must implement this interface. The IndexedFile object operates on objects of type
 * IndexableRecord
 */
public interface IndexableRecord {
	/**
	 * Returns true if this record is in deleted state
	 * 
	 * @return true if this record is deleted
	 */
	public boolean isDeleted();

	/**
	 * Sets the deleted state of this record
	 * 
	 * @param bln
	 */
	public void setDeleted(boolean bln);

	/**
	 * The unique identifier for this record.
	 * 
	 * @return the key of this record
	 */
	public int getKey();

	/**
	 * The size of the record. This size must be fixed.
	 * 
	 * @return the size of the record
	 */
	public int getRecordSize();

	/**
	 * Writes the current object to the file
	 * 
	 * @param file
	 * @throws IOException
	 */
	public void write(RandomAccessFile file) throws IOException;

	/**
	 * Reads the info from a file
	 * 
	 * @param file
	 * @throws IOException
	 */
	public void read(RandomAccessFile file) throws IOException;

	/**
	 * Decides if the previousRecord can be physically removed from the file. If it can, then return true.
	 * 
	 * @param previousRecord
	 * @param currentSize
	 *            the current size of the file.
	 * @return true if the previous record can be removed
	 */
	public boolean purging(IndexableRecord previousRecord, int currentSize);
	
	
}
