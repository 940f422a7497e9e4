/*
 * Exposes DelRetCursor under a DAO name, handing its JDBC connection to the parent constructor.
 */
package com.velronia.syncrify.db;

import java.sql.Connection;

public class ConnectionIndexDao extends DelRetCursor {
	public ConnectionIndexDao(Connection con) {
		super(con);
	}
}
