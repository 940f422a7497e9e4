/*
 * Concrete BaseQuery whose navigation and print operations all throw
 * UnsupportedOperationException. Subclasses inherit the connection handling and the queryInt and
 * executeUpdate2 helpers without implementing cursor movement.
 */
package com.velronia.commons.util.query;

import java.sql.Connection;

public class UnsupportedQuery extends BaseQuery {

	public UnsupportedQuery() {
		super();
	}

	public UnsupportedQuery(Connection conn) {
		super(conn);
	}

	@Override
	public boolean moveToNext() throws Exception {
		throw new UnsupportedOperationException("");
	}

	@Override
	public boolean moveToPrevious() throws Exception {
		throw new UnsupportedOperationException("");
	}

	@Override
	public void moveToLast() throws Exception {
		throw new UnsupportedOperationException("");
	}

	@Override
	public void print() {
		throw new UnsupportedOperationException("");
	}

}
