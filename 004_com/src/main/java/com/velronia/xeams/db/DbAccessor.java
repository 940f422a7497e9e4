/*
 * Passes a JDBC Connection straight to AccessorBase and adds no behaviour of its own.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class DbAccessor extends AccessorBase {
	public DbAccessor(Connection cn) {
		super(cn);
	}
	
}
