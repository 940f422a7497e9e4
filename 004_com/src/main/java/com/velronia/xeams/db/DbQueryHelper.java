/*
 * Passes a JDBC Connection straight to HelperBase and adds no behaviour of its own.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class DbQueryHelper extends HelperBase {
	public DbQueryHelper(Connection cn) {
		super(cn);
	}
	
}
