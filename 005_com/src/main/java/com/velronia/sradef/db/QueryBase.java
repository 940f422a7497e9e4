package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * The rows of the MAPPING table that a where clause selects, read through a cursor
 * (select, current, next), as the page lists and site copies use them.
 */
public class QueryBase {

	protected Connection connection;

	protected Vector<ExMAPPING> rows = new Vector<ExMAPPING>();

	protected int position;

	public QueryBase(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Loads the mappings that the where clause selects and moves to the first one
	 * @return the number of rows loaded
	 */
	public int select(String whereClause) throws SQLException {
		String query = new ExMAPPING(connection).getSelectString();
		if (whereClause != null && whereClause.trim().length() > 0) {
			query += " WHERE " + whereClause;
		}
		rows = new Vector<ExMAPPING>();
		try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
			while (rs.next()) {
				ExMAPPING mapping = new ExMAPPING(connection);
				mapping.fillFromResultSet(rs);
				rows.addElement(mapping);
			}
		}
		position = 0;
		return rows.size();
	}

	/**
	 * @return the mapping at the cursor, or null when none is loaded
	 */
	public ExMAPPING current() {
		if (position >= rows.size()) {
			return null;
		}
		return rows.elementAt(position);
	}

	/**
	 * Moves the cursor to the next row
	 * @return false when there is no next row
	 */
	public boolean next() {
		if (position < rows.size() - 1) {
			position++;
			return true;
		}
		return false;
	}

	/**
	 * @return the number of rows the query returns
	 */
	public int countRows(String sql) throws SQLException {
		int count = 0;
		try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			while (rs.next()) {
				count++;
			}
		}
		return count;
	}
}
