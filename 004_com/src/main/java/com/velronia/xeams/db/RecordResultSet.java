/*
 * Loads TimedRecord2 rows from the database into an in-memory list and steps through them with a
 * cursor index. query or queryAll must run first. Until then every move returns false, getCurrent
 * returns null and getCount returns -1. insert stores a new record and appends it to the loaded
 * list.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class RecordResultSet
{

	protected Connection connection = null;
	final protected boolean enabled=true;
	protected Vector rows;
	protected int position;

	public RecordResultSet( Connection connection) {
		this.connection = connection;
	}

	public boolean moveLast() {

		if( rows==null)
			return false;

		position = rows.size()-1;
		return true;
	}

	public boolean moveFirst() {

		if( rows==null)
			return false;

		position = 0;
		return true;
	}

	/**
	 * Builds the SQL from a decoded base statement. Only when condition has non-blank text does it
	 * append a decoded joiner and the condition verbatim. Returns the number of rows read.
	 */
	public int query( String condition) throws SQLException {

		Statement stmt=null;
		ResultSet rs=null;
		try {
			String strSql = StringDecoder.decode("");
			if( condition.trim().length()>0)
				strSql = strSql+StringDecoder.decode("")+condition;
			stmt =  connection.createStatement();
			rs = stmt.executeQuery(strSql);
			// The list is replaced before reading, so a failure partway leaves it holding only the
			// rows read so far.
			rows = new Vector( 100, 100);
			while( rs.next()) {
				TimedRecord2 record = new TimedRecord2(connection);
				record.loadFromResultSet(rs);
				rows.addElement(record);
			}
		} catch( SQLException ex) {
			throw ex;
		} finally {
			try { if(stmt!=null) stmt.close(); if(rs!=null) rs.close();} catch( SQLException ex) {}
		}
		position = 0;
		return rows.size();
	}

	public int queryAll() throws SQLException{
		return query("");
	}

	public TimedRecord2 getCurrent() {
		if( rows==null)
			return null;
		return (TimedRecord2 )rows.elementAt( position);
	}

	public boolean movePrevious() {
		if( rows==null)
			return false;
		if( position>0) {
			position--;
			return true;
		} else {
			return false;
		}
	}

	public boolean moveNext() {

		if( rows==null)
			return false;

		// With 3 rows the last index is 2, so moveNext at 2 returns false and leaves position
		// unchanged.
		if( position<rows.size()-1) {
			position++;
			return true;
		} else {
			return false;
		}
	}

	public boolean insert( String uaREPORTID, Integer uaNTRYNUM, Timestamp uaTIMSTMP, Integer uaREPORT) throws SQLException {

		TimedRecord2 record = new TimedRecord2(connection);
		if( record.insertWith( uaREPORTID,uaNTRYNUM,uaTIMSTMP,uaREPORT)) {
			rows.addElement( record);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * -1 means no query has run yet, unlike 0 for a query that matched nothing.
	 */
	public int getCount() {
		if(rows==null) return -1;
		return rows.size();
	}

}
