/*
 * Abstract base for sources that are opened, stepped through with hasMore and advance, and closed,
 * with subclasses supplying all four. The no-argument constructor leaves the connection null and
 * marks it as owned, while the other stores the caller's connection as not owned. Both start with
 * opened and atEnd false.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public abstract class RecordSource {


	// Methods
	public abstract boolean hasMore() throws Exception;
	public abstract boolean advance() throws Exception;
	public abstract void open() throws Exception;
	public abstract void close();
	
	protected int count;
	protected int size;
	protected int index;
	protected int position;

	protected Connection connection;
	protected boolean ownsConnection;	

	protected String label;
	protected boolean opened;
	protected boolean atEnd;

	public boolean isOpened() {
		return opened;
	}

	public boolean isAtEnd() {
		return atEnd;
	}
	
	public RecordSource(){
		connection = null;
		ownsConnection = true;
		opened = false;
		atEnd = false;
	}
	
	public RecordSource(Connection connection){
		this.connection = connection;
		this.ownsConnection = false;
		opened = false;
		atEnd = false;
	}
	
	/**
	 * Static, so these defaults are shared by every instance and subclass, and they start as null.
	 */
	protected static String defaultKey = null;
	protected static String defaultValue = null;
	protected static String defaultName = null;

}
