/*
 * Loads ExREPORTS rows into an in-memory list and steps through them with a cursor index. query or
 * queryAll must run first. Until then the list is null, so moves return false, getCurrent returns
 * null and getCount returns -1. insert3 stores one new report through ExREPORTS.insert and appends
 * it to the list only when that call returns true.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class ReportResultSet
{
	final protected boolean enabled=true;
	protected Vector rows;
 	protected Connection connection = null;
	protected int position;

	public ReportResultSet( Connection connection) {
		this.connection = connection;
	}

	public boolean moveLast() {
		if( rows==null)
			return false;
		// With an empty list this leaves position at -1.
		position = rows.size()-1;
		return true;
	}

	public boolean moveFirst() {
		if( rows==null)
			return false;
		position = 0;
		return true;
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
		if( position<rows.size()-1) {
			position++;
			return true;
		} else {
			return false;
		}
	}

	public ExREPORTS getCurrent() {
		if( rows==null)
			return null;
		return (ExREPORTS )rows.elementAt( position);
	}

	public int getCount() {
		if(rows==null) return -1;
		return rows.size();
	}

	public int queryAll() throws SQLException{
		return query("");
	}

	/**
	 * queryAll passes an empty string, which trims to length 0, so the decoded base statement runs
	 * with no condition appended.
	 */
	public int query( String condition) throws SQLException {
		Statement stmt=null;
		ResultSet rs=null;
		try {
			ExREPORTS record;
			String strSql = StringDecoder.decode("");
			if( condition.trim().length()>0)
				strSql = strSql+StringDecoder.decode("")+condition;
			stmt =  connection.createStatement();
			rs = stmt.executeQuery(strSql);
			// Initial capacity and growth step are both 100 elements.
			rows = new Vector( 100, 100);
			while( rs.next()) {
				record = new ExREPORTS(connection);
				record.fillFromResultSet(rs);
				rows.addElement(record);
			}
		} catch( SQLException ex) {
			throw ex;
		} finally {
			try { if(stmt!=null) stmt.close(); if(rs!=null) rs.close();} catch( SQLException ex) {}
		}
		// position resets to 0 only after all rows are read; an SQLException skips this and
		// propagates to the caller.
		position = 0;
		return rows.size();
	}

	public boolean insert3( Integer ua00REPORTID, Timestamp ua0DATETIME, Date ua0DTNOLOY, Integer ua0JOBINCMP, Integer ua0JOBOPEN, Integer ua0JOBRESOL)  throws SQLException {
		ExREPORTS record = new ExREPORTS(connection);
		if( record.insert( ua00REPORTID,ua0DATETIME,ua0DTNOLOY,ua0JOBINCMP,ua0JOBOPEN,ua0JOBRESOL)) {
			rows.addElement( record);
			return true;
		} else {
			return false;
		}
	}

}
