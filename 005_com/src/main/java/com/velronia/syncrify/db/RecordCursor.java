/*
 * Holds an in-memory list of ExDELRET rows loaded by a JDBC query and walks it with a position
 * index, like a scrollable result set. query fills the list and resets the position to the first
 * row. The move methods shift the index within the list bounds, and current returns the row at
 * that index. insert2 asks ExDELRET to insert a row and appends it to the list only when that
 * insert reports success. The navigation methods return false or null until query or queryAll has
 * built the list.
 */
package com.velronia.syncrify.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class RecordCursor {
	
	protected Connection connection;
	protected final boolean valid = true;

	/**
	 * Null until the first query; count returns -1 in that case so callers can tell it apart from
	 * an empty result.
	 */
	protected Vector<ExDELRET> rows;	
	protected int position;
	

	// --------------------------------------------------------------------------
	public int count() {
		if ( rows == null ) return -1;
		return rows.size() ;
	}
	// --------------------------------------------------------------------------
	public boolean moveToLast() {
		if ( rows == null ) return false;
		position = rows.size() - 1;
		return true;
	}
	// --------------------------------------------------------------------------
	public int queryAll() throws SQLException {		
		// An empty filter makes query skip the where clause, so every row is loaded.
		return query("");
	}
	// --------------------------------------------------------------------------
	public boolean moveToFirst() {
		if ( rows == null ) return false;
		position = 0;
		return true;
	}
	// --------------------------------------------------------------------------
	public boolean insert2(String dirName, Timestamp ts, Integer deleted, Timestamp ts2) throws SQLException {
		ExDELRET obj = new ExDELRET(connection);
		if ( obj.insert(dirName, ts, deleted, ts2) ) {
			rows.addElement(obj);
			return true;
		}
		return false;
	}	
	// --------------------------------------------------------------------------
	public int query(String where) throws SQLException {
					
		Statement stmt = null;
		ResultSet rset = null;
		String queryall = StringDecoder.xorDecode("") ;
		// The filter text is appended only when it has non-blank content, so a whitespace-only
		// filter behaves like queryAll; the text is joined into the SQL exactly as given.
		if ( where.trim().length() > 0 ) {
			queryall = new StringBuilder().append(queryall).append(StringDecoder.xorDecode("")).append(where).toString();
		}
		try {
			stmt = connection.createStatement();
			rset = stmt.executeQuery(queryall);
			// The list is replaced, not cleared, so rows from an earlier query are dropped; its
			// capacity grows in steps of 100.
			rows = new Vector<ExDELRET>(100, 100) ;
			while ( rset.next() ) {		
				ExDELRET row = new ExDELRET(connection);
				row.fillFromResultSet (rset);
				rows.addElement(row);				
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			try {
				if ( stmt != null ) stmt.close();
				if ( rset != null ) rset.close();
			} catch (SQLException ex1) {}
		}
		// After every successful query the position goes back to the first row.
		position = 0;
		return rows.size();
	}
	// --------------------------------------------------------------------------
	public boolean moveNext() {
		if ( rows == null ) return false;
		// The position stops at the last index and never moves past the end; false means the
		// position did not change.
		if ( position < rows.size() - 1 ) {
			position++;
			return true;
		}
		return false;
	}
	// --------------------------------------------------------------------------
	public boolean movePrevious() {
		if ( rows == null ) return false;
		if ( position > 0 ) {
			position--;
			return true;
		}
		return false;
	}
	
	// --------------------------------------------------------------------------
	public ExDELRET current() {
		if ( rows == null ) return null;
		return rows.elementAt(position);
	}		
	// --------------------------------------------------------------------------
	
	public RecordCursor(Connection connection) {
		this.connection = connection;
	}
}
