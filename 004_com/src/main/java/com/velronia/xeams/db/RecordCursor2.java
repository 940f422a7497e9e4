/*
 * Reads StampedDbRecord rows over a JDBC connection into a list and moves through them with a
 * single index. loadEntries builds the query from decoded text plus an optional filter, fills each
 * record with loadFromResultSet and resets the index to 0. addEntry saves a new record through
 * setValuesAndSave and appends it when that call reports success.
 */
package com.velronia.xeams.db;

import unnamed.StringDecoder;

public class RecordCursor2 {

	protected java.sql.Connection connection;

	protected java.util.Vector entries;

	/**
	 * Shared by every move method and current; set to 0 after each load.
	 */
	protected int index;

	protected final boolean enabled = true;

	public boolean moveFirst() {
		if (entries == null) {
			return false;
		}
		index = 0;
		return true;
	}

	public boolean movePrevious() {
		if (entries == null) {
			return false;
		}
		// Refuses to go below 0, so at the first row it returns false and the index is unchanged.
		if (index > 0) {
			index = index - 1;
			return true;
		}
		return false;
	}

	public boolean moveNext() {
		if (entries == null) {
			return false;
		}
		if (index < entries.size() - 1) {
			index = index + 1;
			return true;
		}
		return false;
	}

	public boolean moveLast() {
		if (entries == null) {
			return false;
		}
		// With 5 entries this sets index 4; with none, -1.
		index = entries.size() - 1;
		return true;
	}

	public int size() {
		if (entries == null) {
			return -1;
		}
		return entries.size();
	}

	/**
	 * Returns null before any load; after an empty load it still reads element 0.
	 */
	public StampedDbRecord current() {
		if (entries == null) {
			return null;
		}
		return (StampedDbRecord) entries.elementAt(index);
	}

	public int loadAll() throws java.sql.SQLException {
		return loadEntries("");
	}

	public int loadEntries(String where) throws java.sql.SQLException {
		java.sql.Statement statement = null;
		java.sql.ResultSet resultSet = null;
		String query = StringDecoder.decode("");
		if (where.trim().length() > 0) {
			query = query + StringDecoder.decode("") + where;
		}
		try {
			statement = connection.createStatement();
			resultSet = statement.executeQuery(query);
			// Assigned only after executeQuery returns, so a failing query keeps the previous list
			// and index.
			entries = new java.util.Vector(100, 100);
			while (resultSet.next() == true) {
				StampedDbRecord r = new StampedDbRecord(connection);
				r.loadFromResultSet(resultSet);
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
		index = 0;
		return entries.size();
	}

	public boolean addEntry(String name, Integer version, java.sql.Timestamp dt, Integer key) throws java.sql.SQLException {
		StampedDbRecord r = new StampedDbRecord(connection);
		// The record joins the list only when the save reports true; the list must already exist
		// from a load.
		boolean ret = r.setValuesAndSave(name, version, dt, key);
		if (ret == true) {
			entries.addElement(r);
			return true;
		}
		return false;
	}

	public RecordCursor2(java.sql.Connection connection) {
		this.connection = connection;
	}

}
