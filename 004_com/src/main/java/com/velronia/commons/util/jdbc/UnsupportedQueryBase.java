/*
 * Concrete DbStatementBase in which moveNext, previous, reset and close each throw
 * UnsupportedOperationException, so subclasses such as FirstRowQuery inherit the SQL helpers and
 * fields without any cursor behaviour.
 */
package com.velronia.commons.util.jdbc;

import java.sql.Connection;

import unnamed.StringDecoder;

public class UnsupportedQueryBase extends DbStatementBase {

	@Override
	public void close() throws Exception {
		throw new UnsupportedOperationException (StringDecoder.decode(""));
	}
	
	public UnsupportedQueryBase (Connection c) {
		super(c);
	}

	@Override
	public boolean moveNext() throws Exception {
		throw new UnsupportedOperationException (StringDecoder.decode(""));
	}
	
	@Override
	public void reset() {
		throw new UnsupportedOperationException (StringDecoder.decode(""));
	}
	
	@Override
	public boolean previous() throws Exception {
		throw new UnsupportedOperationException (StringDecoder.decode(""));
	}
	
	/**
	 * Runs the base no-arg constructor, leaving connection null and autoClose true.
	 */
	public UnsupportedQueryBase() {
	}
	
}
