package com.velronia.sradef.db;

import java.sql.Connection;

/**
 * Loads category records from the database.
 * 
 */
public final class MapCategoryLister extends MapCategoryLoader {

	/**
	 * Creates an instance of MapCategoryLister with specified database
	 * connection
	 * 
	 * @param connection
	 *            The database connection
	 */
	public MapCategoryLister(Connection connection) {
		super(connection);
	}

}
