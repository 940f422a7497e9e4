/*
 * Holds an in-memory list of site administrator records loaded by one query, with a position index
 * for stepping through them. loadWhere or loadAll must run before insertRecord, since loading
 * creates the list and resets position to 0. The move methods return false when nothing is loaded,
 * and moveNext and movePrevious stop at the ends.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class SiteAdminCursor {
	protected final boolean enabled = true;	
	protected int position;
	protected Vector records;
	protected Connection connection;   
	
	public boolean moveNext() {
		if (records == null) return false;
		if (position < (records.size() - 1)) {
			position++;
			return true;
		}
		else
			return false;
	}
	/**
	 * -1 means nothing has been loaded, unlike 0 for a load that found no rows.
	 */
	public int count() {
		if (records == null) return -1;
		return records.size();
	}   
	public int loadAll() throws SQLException {
		return loadWhere("");
	}
	/**
	 * Inserts through a new record on the cursor's connection and appends it on success without
	 * changing position.
	 */
	public boolean insertRecord(String sname, String sLogin, String passwd, Integer aL, Timestamp created) throws SQLException {
		ExSITEADMIN x = new ExSITEADMIN(connection);
		if (x.insert(sname, sLogin, passwd, aL, created)) {
			records.addElement(x);
			return true;
		}
		return false;
	}   
	/**
	 * whereClause must be non-null; when it is not blank it is appended, as given, after decoded
	 * connecting text. If the query fails, the previous list remains.
	 */
	public int loadWhere(String whereClause) throws SQLException {
		Statement stmt = null;
		ResultSet rset = null;
		ExSITEADMIN rec;
		String sql = StringDecoder.xorDecode("");
		
		if (whereClause.trim().length() > 0) sql += StringDecoder.xorDecode("") + whereClause;
		try {
			stmt = connection.createStatement();
			rset = stmt.executeQuery(sql);
			records = new Vector( 100, 100 );
			while (rset.next()) {
				rec = new ExSITEADMIN(connection);
				rec.fillFromResultSet(rset);
				records.addElement(rec);
			}
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try { if (stmt != null) stmt.close(); } catch (SQLException ignored) {}
			try { if (rset != null) rset.close(); } catch (SQLException ignored) {}
		}   
		position = 0;
		return records.size();
	}   
	/**
	 * Expects at least one loaded record; on an empty list elementAt(0) throws.
	 */
	public ExSITEADMIN current() {
		if (records == null) return null;
		return (ExSITEADMIN) records.elementAt(position);
	}   
	public boolean movePrevious() {
		if (records == null) return false;
		if (position > 0) {
			position--;
			return true;
		}
		else
			return false;
	}   
	/**
	 * On an empty list position becomes -1.
	 */
	public boolean moveLast() {
		if (records == null) return false;
		position = records.size() - 1;
		return true;
	}   
	public boolean moveFirst() {
		if (records == null) return false;
		position = 0;
		return true;
	}   
	public SiteAdminCursor(Connection connection) {
		this.connection = connection;
	}
}
