package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Loads rows of the MAPPING table.
 */
public class MappingLoader {

	private Connection connection;

	private Vector rows;

	/**
	 * Creates an instance of MappingLoader with the given database connection
	 * 
	 * @param connection
	 *            The database connection
	 */
	public MappingLoader(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Loads all mappings matching the condition.
	 * 
	 * @param condition
	 *            The where clause, empty for all rows
	 * @return int the number of rows loaded
	 * @throws SQLException
	 */
	public final int loadMappings(String condition) throws SQLException {
		ResultSet resultSet = null;
		Statement statement = null;
		String query = "select ID, CONTENTFILE, SUBJECT, DESCRIPTION, KEYWORD, CATID, SHORTNAME from MAPPING";

		if (condition.trim().length() > 0)
			query += " where " + condition;

		try {
			statement = connection.createStatement();
			resultSet = statement.executeQuery(query);
			rows = new Vector(100, 100);

			ExMAPPING mapping = null;
			while (resultSet.next()) {
				mapping = new ExMAPPING(connection);
				mapping.fillFromResultSet(resultSet);
				rows.addElement(mapping);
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

		return rows.size();
	}
}
