package com.velronia.sradef.db;

import java.sql.Connection;

/**
 * Database access object built on a database connection.
 */

public class DatabaseAccess extends CustomConfigList {

	/**
	 * Constructor. Database connection must be provided by an upper 
	 * level object.
	 * @param connection database connection
	 */
	
	public DatabaseAccess(Connection connection){
		super(connection);
	}
}
