/*
 * Gives GenericQuery a concrete subclass that can be instantiated, either read-only with no
 * connection or bound to one, so inherited helpers such as executeQuery and totalRows can be used;
 * each of its four record operations throws UnsupportedOperationException.
 */
package com.velronia.commons.util.db;

import java.sql.Connection;

/**
 * Joker class for GenericQuery object
 * 
 * @see GenericQuery
 * 
 */
public class GenericQueryImpl extends GenericQuery {

	/**
	 * Leaves dbConn null, so executeQuery and totalRows, which both call dbConn.createStatement(),
	 * need the Connection form instead.
	 */
	public GenericQueryImpl() {
		super();
	}

	public GenericQueryImpl(Connection dbc) {
		super(dbc);
	}

	@Override
	public void print() {
		throw (new UnsupportedOperationException("This method must be overridden by children classes."));

	}

	@Override
	public void delete() throws Exception {
		throw (new UnsupportedOperationException("This method must be overridden by children classes."));
	}

	@Override
	public boolean insert() throws Exception {
		throw (new UnsupportedOperationException("This method must be overridden by children classes."));
	}

	@Override
	public boolean post() throws Exception {
		throw (new UnsupportedOperationException("This method must be overridden by children classes."));
	}

	
}
