package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Loads categories from database
 */
public class CategoryLoader {

	private int position;

	private Vector rows;

	protected Connection connection;

	/**
	 * Creates an instance of CategoryLoader with required database connection
	 * 
	 * @param databaseConnection
	 *            The database connection
	 */
	public CategoryLoader(Connection databaseConnection) {
		this.connection = databaseConnection;
	}

	/**
	 * @param condition
	 *            The condition to use for select
	 * @return int
	 * @throws SQLException
	 */
	public final int loadRows(String condition) throws SQLException {
		ResultSet resultSet = null;
		Statement statement = null;
		String query = "select CATID, PARENTID, DESCRIPTION, PARENTTREE from CATEGORY";

		if (condition.trim().length() > 0)
			query += (" where " + condition);

		try {
			statement = connection.createStatement();
			resultSet = statement.executeQuery(query);
			rows = new Vector(100, 100);

			ExCATEGORY category;
			while (resultSet.next()) {
				category = new ExCATEGORY(connection);
				category.fillFromResultSet(resultSet);
				rows.addElement(category);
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

		position = 0;

		return rows.size();
	}

	/**
	 * @return ExCATEGORY
	 */
	public final ExCATEGORY getCurrent() {
		if (rows == null)
			return null;

		return (ExCATEGORY) rows.elementAt(position);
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

		if (position < rows.size() - 1) {
			position += 1;
		} else {
			return false;
		}

		return true;
	}
}
