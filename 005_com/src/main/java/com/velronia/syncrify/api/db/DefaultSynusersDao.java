package com.velronia.syncrify.api.db;

import java.sql.Connection;

/**
 * Concrete DAO bound to a database connection.
 */
public class DefaultSynusersDao extends SynusersCursor {
	
	public DefaultSynusersDao(Connection dbConn) {
		super (dbConn);
	}
}
