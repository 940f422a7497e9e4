/*
 * Loads query results into an in-memory Vector of TimestampedRecord objects that share this
 * cursor's connection, then walks them with an index moved by the navigation methods. Until a load
 * has run, rows is null, so navigation returns false, getRowCount returns -1 and getCurrent
 * returns null. Each load replaces the whole list and resets the index to the first row. addRecord
 * inserts a new record through its create method and appends it to the loaded rows only when that
 * call succeeds.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

public class RecordCursor4 {
	protected Connection connection;
	
	protected Vector rows;
	protected int cursorIndex;
	protected final boolean enabled = true;
	
	public boolean moveToLast() {
		if ( rows == null ) {
			return false;
		}
		cursorIndex = rows.size() -1;
		return true;
	}
	
	public int getRowCount() {
		if ( rows == null ) {
			return -1;
		}
		return rows.size();
	}
	
	public boolean moveNext() {
		if ( rows == null ) {
			return false;
		}
		// The index never passes the last element: with 3 rows at index 2, this returns false and
		// leaves the index unchanged.
		if ( cursorIndex < rows.size()-1)  {
			cursorIndex++;
			return true;
		}
		return false;
	}
	
	public int loadAll() throws SQLException {
		return loadWhere( "" );
	}
	
	public TimestampedRecord getCurrent() {
		if ( rows == null ) {
			return null;
		}
		return (TimestampedRecord) rows.elementAt( cursorIndex );
	}
	
	public int loadWhere( String criteria ) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		String sql = StringDecoder.decode("");
		
		// Only a non-blank criteria string extends the query, after another decoded fragment;
		// loadAll passes an empty string, so nothing is added.
		if ( criteria.trim().length() > 0 )
		{
			sql += StringDecoder.decode("") + criteria;	
		}
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery( sql );
			// A fresh Vector with room for 100 rows, growing by 100 at a time, replaces any
			// earlier load.
			rows = new Vector( 100, 100 );
			while( rs.next() ) {
				TimestampedRecord record = new TimestampedRecord(connection);
				record.populate( rs );
				rows.addElement( record );
			}
		} catch ( SQLException twl ) {
			throw twl;
		} finally {
			try {
				if ( stmt != null )
					stmt.close();
				if ( rs != null )
				    rs.close();
			} catch ( SQLException t ) {}
		}
		// Runs only after a successful query, so a failed load leaves the previous index in place.
		cursorIndex = 0;
		return rows.size();
	}
	
	public boolean movePrevious() {
		if ( rows == null ) {
			return false;
		}
		if ( cursorIndex > 0)  {
			cursorIndex--;
			return true;
		}
		return false;
	}
	
	public boolean addRecord( 
		String name,
		Integer recordId,
		Integer groupId,
		String description,
		Integer sequence,
		Integer quota,
		java.sql.Timestamp modifiedAt,
		Integer position ) throws SQLException
	{
		TimestampedRecord stranger = new TimestampedRecord( connection );
		boolean ret = stranger.create(
			name,
			recordId,
			groupId,
			description,
			sequence,
			quota,
			modifiedAt,
			position );
		if ( ret )
			rows.addElement( stranger );
		return ret;
	}
	
	public boolean moveFirst() {
		if ( rows == null ) {
			return false;
		}
		cursorIndex = 0;
		return true;
	}
	
	public RecordCursor4( Connection c ) {
		super();
		connection = c;
	}	
}
