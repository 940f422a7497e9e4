package com.velronia.commons.store;

/**
 * Use this class to create new instances of the Record.
 */
public interface RecordFactory {
	
	/**
	 * Create and return an instance of the record
	 * @return  An instance of the record, without any data!
	 */
	public Record2 create();

}
