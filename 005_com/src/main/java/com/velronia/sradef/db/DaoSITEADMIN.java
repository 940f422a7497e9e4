/*
 * Persists one site administrator row over a JDBC connection, with the column values held in
 * inherited fields. The constructor that takes a connection makes the object writable. With the
 * no-argument constructor, insert, post, delete and fetchByPk all return false without touching
 * the database. Each operation builds its SQL text from decoded fragments on first use and caches
 * it in a field. Success sets valid and clears dirty, and loading or inserting a row records its
 * key in org_SAID, which post uses to find the row.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class DaoSITEADMIN extends VOSITEADMIN {

	@Override
	public boolean isDirty() {
		return dirty;
	}
	/**
	 * Copies the five column values into the fields and delegates to insert(); SAID is not set
	 * here because insert() reads it back after writing the row, and the fields keep the new
	 * values even when insert() returns false.
	 */
	public boolean insert(String sname, String sLogin, String passwd, Integer aL, Timestamp created) throws SQLException {
		SITENAME = sname;
		LOGIN = sLogin;
		PASSWORD = passwd;
		ACCESSLEVEL = aL;
		CREATEDON = created;
		return insert();
	}
	/**
	 * Cached SQL text for each operation, filled by the matching get...String method the first
	 * time it runs; a non-null value already present is used as is.
	 */
	protected String updateSQLString = null;
	protected String insertSQLString = null;
	protected String deleteSQLString = null;
	protected String selectSQLString = null;
	
	/**
	 * When true, every database method returns false at once.
	 */
	protected boolean readOnly;
	protected Connection dbConn;
	/**
	 * Set true after a successful insert, post or fetchByPk (even when fetchByPk finds no row),
	 * and set false by delete and by a failed fetchByPk.
	 */
	protected boolean valid;
	
	public DaoSITEADMIN(Connection c) {
		dbConn = c;
		readOnly = false;
		dirty = false;
		valid = false;
	}
	
	public boolean insert() throws SQLException {
			String sql = null;
	
			if (readOnly) return false;
			PreparedStatement pStmt = null;
	
			if (dbConn == null) return false;
	
			try {
			// Autocommit is turned off so the insert and the key lookup that follows commit or
			// roll back together.
			dbConn.setAutoCommit(false);
			if (insertSQLString == null) insertSQLString = getInsertString();
	
			pStmt = dbConn.prepareStatement(insertSQLString);
			// Parameters 1 to 5 must follow the column order of the insert SQL; each null is bound
			// with an explicit SQL type.
			if (SITENAME == null) 
				pStmt.setNull(1,java.sql.Types.VARCHAR);
			else 
				pStmt.setString(1,SITENAME);
			if (LOGIN == null) 
				pStmt.setNull(2,java.sql.Types.VARCHAR);
			else 
				pStmt.setString(2,LOGIN);
			if (PASSWORD == null) 
				pStmt.setNull(3,java.sql.Types.VARCHAR);
			else 
				pStmt.setString(3,PASSWORD);
			if (ACCESSLEVEL == null) 
				pStmt.setNull(4,java.sql.Types.INTEGER);
			else 
				pStmt.setInt(4,ACCESSLEVEL.intValue());
			if (CREATEDON == null) 
				pStmt.setNull(5,java.sql.Types.TIMESTAMP);
			else 
				pStmt.setTimestamp (5,CREATEDON);
	
			pStmt.executeUpdate( );
			pStmt.close();
			valid = true;
			dirty = false;
				// read back the key generated for the new row
				sql = StringDecoder.xorDecode("");
				Statement stmt = dbConn.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				// If the key query returns no row, SAID keeps its previous value.
				if (rs.next()) SAID = new Integer(rs.getInt(1));
				rs.close();
				stmt.close();
	// post() finds the row by org_SAID, so it must track the key just read back.
	org_SAID = SAID;
				dbConn.commit();
				// Autocommit is restored on both the success and the failure path, so later
				// statements on this connection autocommit again.
				dbConn.setAutoCommit(true);
			}
			catch (SQLException e) {
				// Undoes the partial insert and rethrows; valid may already be true if the failure
				// came from the key query.
				dbConn.rollback();
				dbConn.setAutoCommit(true);
				throw e;
			}
			finally {
				// Runs on both paths; under JDBC, closing an already closed statement has no
				// effect.
				try { if (pStmt != null) pStmt.close(); } catch (SQLException ignored) {}
			}
			return true;
		}
		/**
		 * Its SQL must take six parameters, the five columns and then the key, in the order post()
		 * binds them.
		 */
		protected  String getUpdateString() {
			StringBuffer sql = new StringBuffer(512);
			sql.append(StringDecoder.xorDecode(""));
			sql.append(StringDecoder.xorDecode(""));
			sql.append(StringDecoder.xorDecode(""));
			return sql.toString();
		}
		protected  String getInsertString() {
			StringBuffer sql = new StringBuffer(512);
			sql.append(StringDecoder.xorDecode(""));
			sql.append(StringDecoder.xorDecode(""));
			sql.append(StringDecoder.xorDecode(""));
			return sql.toString();
		}
		/**
		 * Writes the current field values to the row matched by org_SAID; unlike insert() it runs
		 * in whatever autocommit mode the connection has.
		 */
		public boolean post() throws SQLException {
			if (readOnly) return false;
			PreparedStatement pStmt = null;
	
			if (dbConn == null) return false;
	
			if (updateSQLString == null) updateSQLString = getUpdateString();
			try {
			pStmt = dbConn.prepareStatement(updateSQLString);
			if (SITENAME == null) 
				pStmt.setNull(1,java.sql.Types.VARCHAR);
			else 
				pStmt.setString(1,SITENAME);
			if (LOGIN == null) 
				pStmt.setNull(2,java.sql.Types.VARCHAR);
			else 
				pStmt.setString(2,LOGIN);
			if (PASSWORD == null) 
				pStmt.setNull(3,java.sql.Types.VARCHAR);
			else 
				pStmt.setString(3,PASSWORD);
			if (ACCESSLEVEL == null) 
				pStmt.setNull(4,java.sql.Types.INTEGER);
			else 
				pStmt.setInt(4,ACCESSLEVEL.intValue());
			if (CREATEDON == null) 
				pStmt.setNull(5,java.sql.Types.TIMESTAMP);
			else 
				pStmt.setTimestamp (5,CREATEDON);
			// The null test is on SAID, but the value bound is org_SAID, the key as last loaded,
			// inserted or posted.
			if (SAID == null) 
				pStmt.setNull(6,java.sql.Types.INTEGER);
			else 
				pStmt.setInt(6,org_SAID.intValue());
	
			pStmt.executeUpdate( );
			pStmt.close();
			}
			catch (SQLException e) {
				throw e;
			}
			finally {
				try { if (pStmt != null) pStmt.close(); } catch (SQLException ignored) {}
			}
	
			// The row count from executeUpdate is not examined, so true means no exception was
			// thrown, not that a row changed.
			org_SAID = SAID;
			valid = true;
			dirty = false;
	
			return true;
		}
		public boolean isValid() { return valid; }
		/**
		 * Its SQL takes the key as its single parameter.
		 */
		protected  String getDeleteString() {
			StringBuffer sql = new StringBuffer(512);
			sql.append(StringDecoder.xorDecode(""));
			sql.append(StringDecoder.xorDecode(""));
			return sql.toString();
		}
	/**
	 * Removes the row matched by SAID (not org_SAID) and marks the object invalid; dirty and the
	 * field values are left unchanged.
	 */
	public boolean delete() throws SQLException {
		if (readOnly) return false;
		PreparedStatement pStmt = null;

		if (dbConn == null) return false;

		if (deleteSQLString == null) deleteSQLString = getDeleteString();
		try {
		pStmt = dbConn.prepareStatement(deleteSQLString);
			if (SAID == null) 
				pStmt.setNull(1,java.sql.Types.INTEGER);
			else 
				pStmt.setInt(1,SAID.intValue());
		pStmt.executeUpdate( );
		pStmt.close();
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try { if (pStmt != null) pStmt.close(); } catch (SQLException ignored) {}
		}
		valid = false;
		return true;
	}
	/**
	 * Detached, read-only record: every database method returns false.
	 */
	public DaoSITEADMIN() {
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}
	/**
	 * Reads the current row of rset by column label without advancing it. getInt yields 0 for SQL
	 * NULL, so SAID and ACCESSLEVEL are never null afterwards, while the string and timestamp
	 * fields can be.
	 */
	public void fillFromResultSet ( ResultSet rset  ) throws SQLException {
		SAID = new Integer(rset.getInt(StringDecoder.xorDecode("")));
		org_SAID = SAID;
		SITENAME = rset.getString(StringDecoder.xorDecode(""));
		LOGIN = rset.getString(StringDecoder.xorDecode(""));
		PASSWORD = rset.getString(StringDecoder.xorDecode(""));
		ACCESSLEVEL = new Integer(rset.getInt(StringDecoder.xorDecode("")));
		CREATEDON = rset.getTimestamp(StringDecoder.xorDecode(""));
	}
	/**
	 * Its SQL takes the key as its single parameter and is used by fetchByPk.
	 */
	protected  String getSelectString() {
		StringBuffer sql = new StringBuffer(512);
		sql.append(StringDecoder.xorDecode(""));
		sql.append(StringDecoder.xorDecode(""));
		sql.append(StringDecoder.xorDecode(""));
		return sql.toString();
	}
	/**
	 * Returns true only when a row matched and filled the fields; a missing row still sets valid
	 * to true and leaves the fields as they were.
	 */
	public boolean fetchByPk(Integer primaryKey) throws SQLException {
		if (readOnly) return false;
		PreparedStatement pStmt = null;
		ResultSet rset = null;
		boolean found = false;

		if (dbConn == null) return false;

		if (selectSQLString == null) selectSQLString = getSelectString();
		try {
			pStmt = dbConn.prepareStatement(selectSQLString);
			if (primaryKey == null) 
				pStmt.setNull(1,java.sql.Types.INTEGER);
			else 
				pStmt.setInt(1,primaryKey.intValue());
			rset = pStmt.executeQuery( );
			if (rset.next()) {
				fillFromResultSet(rset);
				found = true;
			}
		}
		catch (SQLException e) {
			// A failed query marks the object invalid before the exception propagates.
			valid = false;
			dirty = false;
			throw e;
		}
		finally {
			try { if (rset != null) rset.close(); } catch (SQLException ignored) {}
			try { if (pStmt != null) pStmt.close(); } catch (SQLException ignored) {}
		}

		valid = true;
		dirty = false;
		return found;
	}
}
