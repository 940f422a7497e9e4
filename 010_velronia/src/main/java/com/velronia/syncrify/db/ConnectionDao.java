/*
 * Exposes ActiveFilesCursor under a DAO name, handing its JDBC connection to the parent
 * constructor.
 */
package com.velronia.syncrify.db;

import java.sql.Connection;

public class ConnectionDao extends ActiveFilesCursor{
	public ConnectionDao(Connection con) {
		super(con);
	}
}
