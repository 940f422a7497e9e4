/*
 * Loads StatusRecord rows from a query into an in-memory Vector and steps through them with a
 * movable position. Run queryAll or executeQuery4 first. Until then rows is null, so the move
 * methods return false, getRowCount returns -1 and getCurrentRow returns null. Each query replaces
 * the Vector and resets the position to 0.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public class SqlRecordCursor {
	
	protected int position;  // Position in the cursor
	protected Connection connection;
	protected final boolean active = true;
	protected Vector rows;
	

	public StatusRecord getCurrentRow() {
		if( rows == null) {
			return null;
		} else {
			// Reads the Vector directly, so position must lie within 0 to size minus 1.
			return (StatusRecord) rows.elementAt( position);
		}
	}


	public boolean addRow(
		Integer gir_id, 
		String gti_raltime, 
		Timestamp gir_timestamp, 
		Integer gir_scope_global_yn ) throws SQLException {

		// The record joins rows only when insertValues returns true. Otherwise rows is left as it
		// was and false is returned. Rows must already exist from a query.
		StatusRecord record = new StatusRecord( connection);
		if( record.insertValues( 
			gir_id, 
			gti_raltime, 
			gir_timestamp, 
			gir_scope_global_yn)) {

			rows.addElement( record);
			return true;
		}
		return false;

	}


	public boolean moveToFirst() {
		if( rows == null) {
			return false;			
		} else {
			position = 0;
			return true;
		}
	}


	public int getRowCount() {
		if( rows == null) {
			return -1;
		} else {
			return rows.size();
		}
	}
	
	
	public int queryAll() throws SQLException {
		// An empty clause makes executeQuery4 run the base query with nothing appended.
		return executeQuery4( "");
	}
	
	public boolean moveToPrevious() {
		if( rows == null) {
			return false;			
		} else {
			if( position > 0) {
				position --;
				return true;
			} else {
				return false;
			}
		}
	}


	public boolean moveToNext() {

		if( rows == null) {
			return false;			
		} else {
			// Stops at the last index: with 3 rows and position 2, the test 2 < 2 fails and false
			// is returned.
			if(  position < rows.size() -1) {
				position ++;
				return true;
			} else {
				return false;
			}
		}
	}
	
	
	public int executeQuery4( String colClause) throws SQLException {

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
			
			// A fresh Vector on each call drops earlier rows; it starts with room for 100 and
			// grows by 100.
			rows = new Vector( 100, 100);
		    while( resultset.next()) {
			   	StatusRecord record = new StatusRecord( connection);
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


	public SqlRecordCursor( Connection connection) {
		this.connection = connection;
	}


	public boolean moveToLast() {
		if( rows == null) {
			return false;
		} else {
			// With no rows loaded, this sets position to -1.
			position = rows.size() - 1;
			return true;
		}
	}

}
