package com.velronia.store;

import java.io.IOException;
import java.io.RandomAccessFile;

public interface Record2 {

	void write(RandomAccessFile file) throws IOException;

	void read(RandomAccessFile file) throws IOException;

	/**
	 * Returns size of the record. Each record needs to be fixed length in order
	 * to use this interface
	 */
	int getRecordSize();

	/**
	 * Marks this record as deleted. It is up to the implementation whether
	 * this flag is used.
	 */
	void setDeleted(boolean b);

	/**
	 * Returns true if the record is logically deleted.
	 */
	boolean isDeleted();

	/**
	 * Returns a numeric key that uniquely identifies this object among other
	 * objects.
	 */
	int getId();

	/**
	 * Returns true if this record matches the given query parameters and
	 * record type.
	 */
	public boolean matches(Record2 queryParameters, int recordType);
}
