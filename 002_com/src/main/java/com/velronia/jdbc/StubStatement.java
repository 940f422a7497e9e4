/*
 * Concrete AbstractDbAccess that keeps the connection and the count and update helpers. All four
 * cursor operations, close, moveNext, open and hasMoreRows, throw UnsupportedOperationException.
 */
package com.velronia.jdbc;

import java.sql.Connection;

public class StubStatement extends AbstractDbAccess {

	/**
	 * Implicitly calls the no-argument superclass constructor, which leaves connection null and
	 * autoClose true.
	 */
	public StubStatement() {
	}
	
	public StubStatement(Connection conn) {
		super(conn);
	}

	@Override
	public void close() {
		throw new UnsupportedOperationException(unnamed.b.g(""));		
	}

	@Override
	public boolean moveNext() throws Exception {
		throw new UnsupportedOperationException(unnamed.b.g(""));
	}

	@Override
	public void open() throws Exception {
		throw new UnsupportedOperationException(unnamed.b.g(""));
	}

	@Override
	public boolean hasMoreRows() throws Exception {
		throw new UnsupportedOperationException(unnamed.b.g(""));		
	}

}
