/*
 * Reads table rows into an in-memory Vector of ExCUSTOMCONFIG objects and walks them with one
 * shared cursor, position. loadWhere, or loadAll, which passes an empty filter, must run first: it
 * rebuilds items and sets position to 0. Until then the move methods return false, getCurrent
 * returns null and count returns -1.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class CustomConfigList  {
	protected final boolean enabled = true;
	protected int position;
	/**
	 * Stays null until the first load, and each later load replaces it with a new Vector.
	 */
	protected Vector items;
	protected Connection connection;

	
	public boolean movePrevious() {
		if (items == null) {
			return (false);
		}

		if (position > 0) {
			position--;
			return (true);
		} else {
			return (false);
		}
	}

	
	public int count() {

		if (items == null) {
			return (-1);
		} else {
			return (items.size());
		}
	}

	
	public boolean moveNext() {
		if (items == null) {
			return (false);
		}

		if (position < (items.size() - 1)) {
			position++;
			return (true);
		} else {
			return (false);
		}
	}

	
	/**
	 * The where text is appended to the decoded base query only when it is non-blank after
	 * trimming, so "" or "  " loads every row; a null argument fails at trim().
	 */
	public int loadWhere(String where) throws SQLException {
		Statement s = null;
		ResultSet rs = null;
		String sSQL;

		// Generate the SQL statement
		sSQL = unnamed.StringDecoder.decode("");

		// Append the WHERE clause
		if (where.trim().length() > 0) {
			sSQL += unnamed.StringDecoder.decode("") + where;
		}

		try {
			// Do the initial setup
			s = connection.createStatement();
			rs = s.executeQuery(sSQL);
			items = new Vector(100, 100);

			while (rs.next()) {
				// Create a new item
				ExCUSTOMCONFIG n = new ExCUSTOMCONFIG(connection);

				// Fill it from the ResultSet
				n.fillFromResultSet(rs);

				// Add it to the list of configurations
				items.addElement(n);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				// Clean up
				if (s != null) {
					s.close();
				}
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e2) {
				// Some error occurred while closing
			}
		}

		// Point to the first record in the RecordSet.
		position = 0;

		return (items.size());
	}

	
	public CustomConfigList(Connection conn) {
		connection = conn;
	}

	
	/**
	 * Needs a prior load, because items is null before that; a record whose insert succeeds goes
	 * to the end, and position does not move.
	 */
	public boolean addRecord(String name, String comment, String key,
			String value) throws SQLException {

		ExCUSTOMCONFIG k = new ExCUSTOMCONFIG(connection);

		if (k.insert(name, comment, key, value)) {
			items.addElement(k);
			return true;
		}

		return false;
	}

	
	public boolean moveLast() {
		if (items == null) {
			return (false);
		}

		position = items.size() - 1;

		return (true);
	}

	
	public boolean moveFirst() {
		if (items == null) {
			return (false);
		}

		position = 0;

		return (true);
	}

	
	/**
	 * On a loaded but empty list, position 0 has no element and elementAt throws, so check count()
	 * first.
	 */
	public ExCUSTOMCONFIG getCurrent() {
		if (items == null) {
			return (null);
		}

		return ((ExCUSTOMCONFIG) items.elementAt(position));
	}

	
	public int loadAll() throws SQLException {
		return (loadWhere(""));
	}
}
