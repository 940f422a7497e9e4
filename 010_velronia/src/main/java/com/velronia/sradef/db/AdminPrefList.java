/*
 * Keeps admin preference rows as ExADMINPREF objects in a Vector, with a cursor over them. query,
 * and loadAll through it, runs a statement on the stored connection, replaces the list and puts
 * the cursor back at 0. insertPref appends a newly inserted row, and the move methods and current
 * walk the list. Until a query has run, items is null, so navigation returns false, size returns
 * -1 and current returns null.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class AdminPrefList {

	protected Vector items;
	protected Connection connection;
	protected final boolean cacheEnabled = true;

	protected int position;

	public int loadAll() throws java.sql.SQLException {
		return query(unnamed.G.L(""));
	}
	/**
	 * Constructor 
	 */
	public AdminPrefList(Connection con){
		connection = con;
	}

	public boolean insertPref (Integer saId, String pName, String pValue) throws SQLException{
		ExADMINPREF p1 = new ExADMINPREF(connection);
		// Only a row whose insert reports success is appended, so the list holds just what was
		// written.
		if (p1.insert(saId, pName, pValue)){
			items.addElement(p1);
			return true;
		}
		return false;		
	}
	
	public boolean moveToLast() {
		if (items == null)
			return false;

		// On an empty list this sets position to -1.
		position = items.size() - 1;
		return true;
	}

	public boolean moveToNext() {
		if (items == null)
			return false;

		if (position < (items.size() - 1)) {
			position = position + 1;
			return true;
		} else
			return false;
	}

	public boolean moveToPrevious() {
		if (items == null)
			return false;

		if (position > 0) {
			position = position - 1;
			return true;
		} else
			return false;
	}
	/**
	 * Returning -1 tells "never loaded" apart from "loaded with zero rows", which returns 0.
	 */
	public int size() {
		if (items == null)
			return -1;
		return items.size();
	}

	public ExADMINPREF current() {
		if (items == null)
			return null;

		return (ExADMINPREF)items.elementAt(position);
	}

	public boolean moveToFirst() {
		if (items == null)
			return false;

		position = 0;
		return true;
	}

	/**
	* Loads the records using generic query
	 * @param where custom SQL string to be appended to the query
	 */
	public int query(String where) throws java.sql.SQLException {

		Statement stmt = null;
		ResultSet rs = null;
		String sql = unnamed.G.L("");
		// A blank where string adds nothing to the statement; where must not be null, because trim
		// is called on it.
		if (where.trim().length() > 0)
			sql = sql + unnamed.G.L("") + where;

		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			// The new Vector (initial capacity 100, growing by 100) is assigned only after
			// executeQuery returns, so if executeQuery throws, the previous rows stay in place.
			items = new Vector(100, 100);
			while (rs.next()){
				ExADMINPREF item = new ExADMINPREF(connection);
				item.fillFromResultSet(rs);
				items.addElement(item);
			}
		} catch (java.sql.SQLException e){
			throw e;
		} finally {
			// Close failures are swallowed so they cannot hide the result or the rethrown query
			// exception.
			try {
				if (stmt != null)
					stmt.close();
				if (rs != null)
					rs.close();
			} catch (java.sql.SQLException sql_e){}
		}

		position = 0;
		return items.size();
	}
}
