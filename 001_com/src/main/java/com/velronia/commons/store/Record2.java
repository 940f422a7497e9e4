package com.velronia.commons.store;

import java.io.IOException;
import java.io.RandomAccessFile;

public interface Record2 {
	
	/**
	 * This function is used to determine whether the criteria given by the passed in key matches the attribute
	 * specified by the passed in key
	 * @param record
	 * @param key  This is an attribute which is to determine whether two records are same
	 */
	public boolean matches( Record2 record, int key);
	
	/**
	 * This is a convenience method to determine whether the contents of this record have been 
	 * marked.
	 * @return   true if this record has been set to marked using the <code>setMarked</code> function. 
	 * False otherwise
	 */
	public boolean isMarked();
		
	/**
	 * Again, this is another convenience method. Allows the application to unmark a marked record
	 * 
	 * @param isMarked  false if you want to unmark the record that was previously marked
	 */
	public void setMarked( boolean isMarked );
	
	/**
	 * Return the offset of this record within the store
	 */
	public int getRecordOffset();
	
	/**
	 * Returns the size of the record.
	 */
	public int getRecordSize();
	
	/**
	 * Writes the contents of this record to disk using the passed in RandomAccessFile
	 * @param file  Represents the file to write to
	 * @throws IOException  
	 */
	public void writeTo( RandomAccessFile file ) throws IOException;
	
	/**
	 * Reads and sets the contents of this record from the disk using the passed in RandomAccessFile
	 * @param file
	 * @throws IOException
	 */
	public void readFrom( RandomAccessFile file ) throws IOException;

}
