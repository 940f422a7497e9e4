package com.velronia.sradef.db;

import java.sql.Connection;

/**
 * Loads pages from database.
 * 
 */
public final class PageLoader extends MappingLoader {

	/**
	 * Creates an instance of PageLoader class
	 * 
	 * @param connection
	 *            The database connection
	 */
	public PageLoader(Connection connection) {
		super(connection);
	}

}
