/*
 * Exposes FingerprintCursor under this name, handing the connection to its constructor.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class DbRecordImpl extends FingerprintCursor {
	
	public DbRecordImpl(Connection connection) {
		super(connection);
	}
}
