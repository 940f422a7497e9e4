package com.velronia.commons.filetransaction;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Storable is implemented by any object that can be stored in the RecordStore or subclasses. 
 */
public interface Storable {

	/**
	 * Writes the content of a record to the file. If a record is 400
	 * bytes, then 400 bytes worth of data. If a record was sized at
	 * 400 bytes but only has data enough for 230 bytes, then 
	 * the implementor should fill the rest of the space with ""\u0000"". If
	 * a record was sized at 400 bytes but has data for 500 bytes, the
	 * implementor should TRUNCATE the data to 400 bytes.
	 */
	public void writeTo(RandomAccessFile raf) throws IOException;
	
	/**
	 * Dirty flag identifies an object has been changed.
	 */
	public void setDirty(boolean value);
	
	/**
	 * Returns the offset of the record in the file that this object reflects.
	 */
	public int getOffset();
	
	/**
	 * Takes the content of the file and load it into the current record.
	 */
	public void readFrom(RandomAccessFile raf) throws IOException;
	
	/**
	 * Uniquely identify if another instance of a Record is the same or not.
	 */
	public boolean matchesKey(Storable inputRecord, int keyType);
	
	/**
	 * Returns true if the record has not been persisted.
	 */
	public boolean isDirty();
	
	/**
	 * Returns the size of the record
	 */
	public int getSize();

}
