package com.velronia.commons.util;

/**
 * Methods to count, size and store records.
 * 
 * 
 */
public interface RecordStore {

	/** The number of records in the RecordStore */
	public int getCount ();

	/** The size of the RecordStore */
	public int getSize ();

	/**
	 * Replaces an entry with the parameters
	 */
	public void replace(String data, String user, String pass, int port, byte flags);

	/**
	 * Stores an entry with the parameters
	 * 
	 * @param data
	 * @param user
	 * @param pass
	 * @param port
	 * @param flags 
	 */
	public void store (String data, String user, String pass, int port, byte flags);
}
