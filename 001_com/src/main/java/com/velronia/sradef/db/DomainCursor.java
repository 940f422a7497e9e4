/*
 * Loads ExDOMAINS rows from the connection into an in-memory list and moves a position index over
 * that list. load must run before the other methods, since until then items is null and they
 * return null, false or -1. load and reload reset the position to the first row, and addDomain
 * inserts a new record and appends it to the list without moving the position.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public class DomainCursor {

	protected final boolean enabled = true;
	protected 		Connection		connection;
	protected 		int 			position;
	protected		Vector 			items;

	/**
	 * A blank filter runs the base query alone; otherwise the filter text is appended after a
	 * fixed piece. A null filter fails on trim.
	 */
	public int load(String filter) throws SQLException {
		if (!enabled) return 0;

		Statement	stmt = null;
		ResultSet	rs = null;
		String query = unnamed.I.C("");
		if (filter.trim().length() > 0) {
			query += (unnamed.I.C("") + filter);
		}
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(query);
			items = new Vector(100, 100);
			while (rs.next()) {
				ExDOMAINS cat = new ExDOMAINS(connection);
				cat.fillFromResultSet(rs);
				items.addElement(cat);
			}

		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (stmt != null) stmt.close();
				if (rs != null) rs.close();
			} catch (SQLException e) {
			}
		}

		position = 0;
		return items.size();
	}

	/**
	 * On an empty list position is 0 and elementAt throws, so check getCount first.
	 */
	public ExDOMAINS getCurrent() {
		if (!enabled) return null;
		if (items == null) return null;
		return (ExDOMAINS)items.elementAt(position);
	}

	public int getCount() {
		if (!enabled) return 0;
		// Returning -1 tells a cursor that was never loaded apart from an empty result, which
		// gives 0.
		if (items == null) return -1;
		return items.size();
	}

	public boolean moveNext() {
		if (!enabled) return false;
		if (items == null) return false;
		if (position < (items.size()-1)) {
			position++;

			return true;
		}
		return false;
	}

	public int reload() throws SQLException {
		return load("");
	}

	public boolean addDomain(String domainName, String ownerName, Timestamp expireDate) throws SQLException {
		ExDOMAINS newDomain = new ExDOMAINS(connection);
		boolean success = newDomain.insert(domainName, ownerName, expireDate);
		if (success) {
			items.addElement(newDomain);
			return true;
		}
		return false;
	}
	
	public boolean moveLast() {
		if (!enabled) return false;
		if (items == null) return false;
		position = (items.size()-1);
		return true;
	}

	public boolean moveFirst() {
		if (!enabled) return false;
		if (items == null) return false;
		position = 0;
		return true;
	}

	public DomainCursor(Connection conn) {
		connection = conn;
	}

	public boolean movePrevious() {
		if (!enabled) return false;
		if (items == null) return false;
		if (position > 0) {
			position--;
			return true;
		}
		return false;
	}

}
