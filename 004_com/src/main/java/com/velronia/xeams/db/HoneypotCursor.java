/*
 * Loads ExHONEYPOTIP rows from a JDBC connection into a Vector and navigates them with one
 * position field. Each call to loadEntries queries afresh, swaps in a new list and sets position
 * to 0. current reads the element at that position, and the move methods change it within the
 * list's bounds. addEntry writes a new row through ExHONEYPOTIP.insert and appends it only on
 * success.
 */
package com.velronia.xeams.db;

import java.sql.Timestamp;

import unnamed.StringDecoder;

public class HoneypotCursor {

	protected java.sql.Connection connection;

	protected java.util.Vector entries;

	/**
	 * Index into entries; current is meaningful only when size() is positive.
	 */
	protected int position;

	protected final boolean enabled = true;

	public boolean moveFirst() {
		if (entries == null) {
			return false;
		}
		position = 0;
		return true;
	}

	public boolean movePrevious() {
		if (entries == null) {
			return false;
		}
		if (position > 0) {
			position = position - 1;
			return true;
		}
		return false;
	}

	public boolean moveNext() {
		if (entries == null) {
			return false;
		}
		// The size()-1 bound keeps position on a real element; with one entry, moveNext always
		// returns false.
		if (position < entries.size() - 1) {
			position = position + 1;
			return true;
		}
		return false;
	}

	public boolean moveLast() {
		if (entries == null) {
			return false;
		}
		position = entries.size() - 1;
		return true;
	}

	public int size() {
		if (entries == null) {
			// -1 signals that entries has never been loaded.
			return -1;
		}
		return entries.size();
	}

	public ExHONEYPOTIP current() {
		if (entries == null) {
			return null;
		}
		return (ExHONEYPOTIP) entries.elementAt(position);
	}

	public int loadAll() throws java.sql.SQLException {
		return loadEntries("");
	}

	public int loadEntries(String where) throws java.sql.SQLException {
		java.sql.Statement statement = null;
		java.sql.ResultSet resultSet = null;
		String query = StringDecoder.decode("");
		// The filter text is appended after a second decoded fragment only when it has non-space
		// content.
		if (where.trim().length() > 0) {
			query = query + StringDecoder.decode("") + where;
		}
		try {
			statement = connection.createStatement();
			resultSet = statement.executeQuery(query);
			// Capacity 100 with growth steps of 100.
			entries = new java.util.Vector(100, 100);
			while (resultSet.next() == true) {
				ExHONEYPOTIP r = new ExHONEYPOTIP(connection);
				r.fillFromResultSet(resultSet);
				entries.addElement(r);
			}
		} catch (java.sql.SQLException e) {
			throw e;
		} finally {
			try {
				if (null != statement) {
					statement.close();
				}
				if (null != resultSet) {
					resultSet.close();
				}
			} catch (java.sql.SQLException e) {
			}
		}
		position = 0;
		return entries.size();
	}

	public boolean addEntry(String ip, String name, Integer ho, Timestamp ti, Integer no)
			throws java.sql.SQLException {
		ExHONEYPOTIP r = new ExHONEYPOTIP(connection);
		boolean ret = r.insert(ip, name, ho, ti, no);
		if (ret == true) {
			// Requires a prior load, since entries stays null until then; a failed insert leaves
			// the list unchanged.
			entries.addElement(r);
			return true;
		}
		return false;
	}

	public HoneypotCursor(java.sql.Connection connection) {
		this.connection = connection;
	}
}
