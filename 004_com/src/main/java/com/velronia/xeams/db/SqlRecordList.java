/*
 * Keeps TimedRecord rows fetched by a query in a Vector and moves a position over them. queryAll
 * or executeQuery3 must run first, because rows stays null until then. While it is null,
 * navigation returns false, getRowCount gives -1 and getCurrentRow gives null. Every query
 * rebuilds the Vector from the result set and puts the position back to 0.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public class SqlRecordList {

	protected int position;  // Position in the list
	protected Connection connection;
	protected Vector rows;
	protected final boolean active = true;

	
	public int queryAll() throws SQLException {
		// Passing an empty clause runs the base query with nothing added.
		return executeQuery3( "");
	}
	
	
	public boolean addRow(
		String groupname, 
		Integer  rank, 
		Integer  status, 
		String notes, 
		Integer parent, 
		Timestamp  validuntil, 
		Integer interval_mon) throws SQLException {

		// Only a record whose insertValues returns true is appended. On false, rows stays
		// unchanged. This needs rows created by an earlier query.
		TimedRecord record = new TimedRecord( connection);
		if( record.insertValues( 
			groupname, 
			rank, 
			status, 
			notes, 
			parent, 
			validuntil, 
			interval_mon)) {
			rows.addElement( record);
			return true;
		}
		return false;

	}

	public int executeQuery3( String colClause) throws SQLException {

		Statement stmt = null;
		ResultSet resultset = null;
		String query = unnamed.StringDecoder.decode( "");
		
		// Append the caller's clause, if any
		if( colClause.trim().length() > 0) {
			query += unnamed.StringDecoder.decode( "") + colClause;
		}
				
		try {
			stmt = connection.createStatement();
			resultset = stmt.executeQuery( query);
			// Replacing the Vector here discards any earlier rows; capacity starts at 100 and
			// grows by 100.
			rows = new Vector( 100, 100);
		    while( resultset.next()) {
		    	TimedRecord record = new TimedRecord( connection);
		    	record.loadFromResultSet( resultset);
		    	rows.addElement( record);
		    }		
		} catch( SQLException se) {
			throw se;
		} finally {
			try {
				if( stmt != null) {
					stmt.close();
				}
				if( resultset != null) {
					resultset.close();
				}
			} catch( SQLException DROPPED) {}
		}
	    
	    position = 0;
		return rows.size();
	}


	public boolean moveToLast() {
		if( rows == null) {
			return false;
		} else {
			// For zero loaded rows the position becomes -1.
			position = rows.size() - 1;
			return true;
		}
	}


	public TimedRecord getCurrentRow() {
		if( rows == null) {
			return null;
		} else {
			// No bounds check here, so the position must point at an existing row.
			return (TimedRecord) rows.elementAt( position);
		}
	}


	public SqlRecordList( Connection connection) {
		this.connection = connection;
	}


	public int getRowCount() {
		if( rows == null) {
			return -1;
		} else {
			return rows.size();
		}
	}

	
	public boolean moveToPrevious() {
		if( rows == null) {
			return false;			
		} else {
			// Stops at the first row: from position 0 it returns false and stays put.
			if( position > 0) {
				position --;
				return true;
			} else {
				return false;
			}
		}
	}


	public boolean moveToFirst() {
		if( rows == null) {
			return false;			
		} else {
			position = 0;
			return true;
		}
	}


	public boolean moveToNext() {

		if( rows == null) {
			return false;			
		} else {
			if(  position < rows.size() -1) {
				position ++;
				return true;
			} else {
				return false;
			}
		}
	}

}
