/*
 * Runs one SQL query and loads each result row as an ExHONEYPOTEMAIL into a Vector, then walks
 * that list with a position index. The caller's text, if not blank, is appended after a fixed
 * prefix. Until query has run, rows is null: moves return false, size returns -1 and current
 * returns null. addRecord appends to rows, so a query must run first.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Entity related cursor implementation
 */

public class RecordCursor {
	
	//================================================
	
	protected final boolean active = true ;
	protected Connection connection ;
	protected int position ;
	protected Vector rows ;
	
	//================================================

	public int refresh() throws SQLException { return query(""); }
	
	public boolean moveToLast() {
		if (rows == null) return false ; else ;
		// With zero rows, position becomes -1.
		position = rows.size()-1 ;
		return true ;
	}

	public boolean moveToPrevious() {
		if (rows == null) return false ; else ;
		if (position > 0) {
			position-- ;
			return true ;
		}
		return false ;
	}

	/**
	 * The new record goes into the vector only if its insert returns true; on false the cursor is
	 * unchanged.
	 */
	public boolean addRecord(String hostname, Timestamp firstSeen, Integer score)
	throws SQLException {
		ExHONEYPOTEMAIL record = new ExHONEYPOTEMAIL( connection ) ;
		if (!record.insert(hostname, firstSeen, score)) return false ;
		else {
			rows.addElement( record ) ;
			return true ;
		}
	}

	public int query(String where) throws SQLException {
		
		Statement stmt = null ;
		ResultSet rs = null ;
		
		String sql = StringDecoder.decode("") ;
		
		if (where.trim().length() > 0) sql = sql + StringDecoder.decode("") + where ;
		else ;
		
		try {
			stmt = connection.createStatement() ;
		    rs = stmt.executeQuery( sql ) ;
		    // A fresh vector is created only after executeQuery succeeds, so a statement that
		    // fails to run keeps the earlier rows.
		    rows = new Vector(100, 100) ;
		    while (rs.next()) {
		        ExHONEYPOTEMAIL row = new ExHONEYPOTEMAIL( connection ) ;
		        row.fillFromResultSet( rs ) ;
		        rows.addElement( row ) ;
		    }
		} catch (SQLException se) {
			throw se ;
		} finally {
			try {
				if (stmt != null) stmt.close() ;
				if (rs != null) rs.close() ;
			} catch (SQLException sse) { ; }
		}
		position = 0 ;
		return rows.size() ;
	}
	
	public ExHONEYPOTEMAIL current() {
		if (rows == null) return null ;
		return (ExHONEYPOTEMAIL)rows.elementAt( position ) ;
	}
	
	public boolean moveToNext() {
		if (rows == null) return false ; else ;
		
		if (position < rows.size()-1) {
			position++ ;
			return true ;
		}
		return false ;
	}
	
	public int size() {
		// -1 tells "never queried" apart from a query that returned zero rows.
		if (rows == null) return -1 ;
		else return rows.size() ;
	}

	public boolean moveToFirst() {
		if (rows == null) return false ; else ;
		position = 0 ;

		return true ;
	}

	
	public RecordCursor(Connection connection) {
		this.connection = connection ;
	}
}
