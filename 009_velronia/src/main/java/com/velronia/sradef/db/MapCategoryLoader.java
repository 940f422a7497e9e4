package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Loads entire category list from database.
 * 
 */
public class MapCategoryLoader {
	private Vector rows;

	private Connection connection;

	private int index;

	/**
	 * Creates an instance of MapCategoryLoader with specified database
	 * 
	 * @param connection
	 *            The database connection
	 */
	public MapCategoryLoader(Connection connection) {
		this.connection = connection;
	}

	/**
	 * @param condition
	 *            The condition to use in the query
	 * @return int
	 * @throws SQLException
	 */
	public final int loadCategories(String condition) throws SQLException {
		ResultSet resultSet = null;
		Statement statement = null;
		String query = "select ID, SUBJECT, CATID, SHORTNAME, PARENTID, CATDESC, CATTREE from MAPCATEGORY";

		if (condition.trim().length() > 0)
			query += " where " + condition;

		try {
			statement = connection.createStatement();
			resultSet = statement.executeQuery(query);
			rows = new Vector(100, 100);

			ExMAPCATEGORY mapCategory = null;
			while (resultSet.next()) {
				mapCategory = new ExMAPCATEGORY(connection);
				mapCategory.fillFromResultSet(resultSet);
				rows.addElement(mapCategory);
			}

		} catch (SQLException sqlEx) {
			throw sqlEx;
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (SQLException e) {
			}
		}

		index = 0;

		return rows.size();
	}

	/**
	 * @return ExMAPCATEGORY
	 */
	public final ExMAPCATEGORY getCurrent() {
		if (rows == null)
			return null;

		return (ExMAPCATEGORY) rows.elementAt(index);
	}

	/**
	 * Positions cursor to next row (if there are more rows) and returns true.
	 * Otherwise, returns false
	 * 
	 * @return boolean
	 */
	public final boolean next() {
		if (rows == null)
			return false;

		if (index < rows.size() - 1) {
			index += 1;
		} else {
			return false;
		}
		return true;
	}
}
