package com.velronia.commons.util;

/**
 * A general interface for any entity that accepts log entries made of a message, package,
 * method, object hash and entry type.
 */
public interface LogSink {
	public void writeEntry( String msg, String pkg, String method, int objectHash, byte type ) ;

	/**
	 * Number of entries written to this interface
	 * @return
	 */
	public int getCount() ;
	
	/**
	 * Max length of strings including the bytes for formatting
	 * @return
	 */
	public int getMaxLength() ;
	
	/**
	 * Appends to an entry instead of overwriting it, similar to string appending.
	 * 
	 * @param msg
	 * @param pkg
	 * @param method
	 * @param objectHash
	 * @param type
	 */
	public void appendEntry( String msg, String pkg, String method, int objectHash, byte type ) ;
}
