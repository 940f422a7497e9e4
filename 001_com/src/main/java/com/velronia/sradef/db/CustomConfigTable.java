/*
 * Loads the rows of one configuration table into memory as ExCUSTOMCONFIG objects and lets callers
 * walk them with a cursor. loadWhere, or loadAll with a blank filter, runs the query, refills
 * rows2 and sets position2 back to 0. The move methods then shift position2, and getCurrent
 * returns the row under it. Until the first load rows2 is null, so the move methods return false,
 * getCurrent returns null and getSize returns -1. addRow appends to the loaded list, so a load
 * must come first.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

public class CustomConfigTable {
	protected Vector rows2;
	protected final boolean enabled2 = true;
	/**
	 * Cursor into rows2. moveToNext and moveToPrevious keep it between 0 and size minus one;
	 * moveToLast on an empty list sets it to -1.
	 */
	protected int position2;
	protected Connection connection;
	
	
	public boolean moveToFirst() {
		if (rows2 == null) return false;
		position2 = 0;
		return true;
	} /* moveToFirst */
	
	
	public boolean moveToLast() {
		if (rows2 == null) return false;
		position2 = rows2.size() - 1;
		return true;
	}
	
	
	public CustomConfigTable(Connection conn) {
		connection = conn;
	} /* CustomConfigTable(Connection) */
	
	
	public int loadAll() throws SQLException {
		return loadWhere("");
	} /* loadAll */
	
	
	/**
	 * Needs at least one loaded row: on an empty list elementAt(position2) throws rather than
	 * returning null.
	 */
	public ExCUSTOMCONFIG getCurrent() {
		if (rows2 == null) return null;
		return (ExCUSTOMCONFIG) rows2.elementAt(position2);
	} /* getCurrent */
	

	public boolean moveToPrevious() {
		if (rows2 == null) return false;
		if (position2 > 0) {
			position2--;
			return true;
		}
		else
			return false;
	} /* moveToPrevious */
	
	
	public int loadWhere(String sqlWhere) throws SQLException {
		Statement statement = null;
		ResultSet resultSet = null;

		String sql = StringDecoder.decode(""); //$NON-NLS-1$
		// A filter that is blank after trimming runs the base query alone; otherwise a decoded
		// joining string and the filter text are appended to it.
		if (sqlWhere.trim().length() > 0) 			
			sql += StringDecoder.decode("") + sqlWhere;		 //$NON-NLS-1$
		try {
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sql);
			// rows2 is replaced only after executeQuery succeeds, so a failing query keeps the
			// earlier rows and cursor; the Vector starts with room for 100 rows and grows by 100.
			rows2 = new Vector(100, 100);
			while (resultSet.next()) {
				ExCUSTOMCONFIG row = new ExCUSTOMCONFIG(connection);
				row.fillFromResultSet(resultSet);
				rows2.addElement(row);
			}
		} 
		catch (SQLException ex) {
			throw ex;
		}
		finally {
			// Errors from close are swallowed, so they never replace the query's result or its
			// exception.
			try {
				if (statement != null) statement.close();
				if (resultSet != null) resultSet.close();
			}
			catch (SQLException ex) {}
		}
		position2 = 0;
		return rows2.size();		
	} /* loadWhere */
	
	
	public boolean moveToNext() {
		if (rows2 == null) return false;	
		if (position2 < rows2.size() - 1) {
			position2++;
			return true;
		}
		else
			return false;
	} /* moveToNext */
	
	
	public int getSize() {
		if (rows2 == null ) return -1;
		return rows2.size();
	} /* getSize */

	
	public boolean addRow(String appName, String propName, String propValue, String siteName) throws SQLException {
		ExCUSTOMCONFIG aRow = new ExCUSTOMCONFIG(connection);
		// The row joins rows2 only when insert reports success, and position2 is left unchanged.
		if (aRow.insert(appName, propName, propValue, siteName)) {
			rows2.addElement(aRow);
			return true;
		}
		return false;
	} /* addRow */
	
}
