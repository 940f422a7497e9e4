/*
 * Maps one database row, with an integer key and three value columns (two strings and a
 * timestamp), onto the inherited fields, and reads or writes it over a JDBC connection. An
 * instance built without a connection is read-only, and every database method returns false on it.
 * Each SQL text is built once by its get...String method and cached in a field. The key is held
 * twice: DID is the current value and org_DID is the value last loaded or stored, which post uses
 * to find the row.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

public class DaoDOMAINS extends VODOMAINS {
	/**
	 * Creates a detached, read-only instance; post, insert, delete and fetchByPk all return false
	 * on it without touching any state.
	 */
	public DaoDOMAINS() {
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	
	}

	/**
	 * Creates a writable instance bound to the given connection; nothing in this class closes that
	 * connection.
	 */
	public DaoDOMAINS(Connection connection) {
		dbConn = connection;
		readOnly = false;
		dirty = false;
		valid = false;
	}
	
	@Override
	public boolean isDirty() {
		return dirty;
	}
	public boolean isValid() {
		return valid;
	}

	/**
	 * Rewrites the three value columns of the row found by org_DID, then sets org_DID to DID,
	 * marks the instance valid and clears dirty.
	 */
	public boolean post() throws SQLException {
		if (readOnly)
			return false;
		PreparedStatement preparedStatement = null;
		if (dbConn == null)
			return false;
		if (updateSQLString == null)
			updateSQLString = getUpdateString();
		try {
			preparedStatement = dbConn.prepareStatement(updateSQLString);
			if(SITENAME == null) {
				preparedStatement.setNull(1, Types.VARCHAR) ;
			} else {
				preparedStatement.setString(1, SITENAME) ;
			}
			if(HOSTNAME == null) {
				preparedStatement.setNull(2, Types.VARCHAR) ;
			} else {
				preparedStatement.setString(2, HOSTNAME) ;
			}
			if(CREATEDON == null) {
				preparedStatement.setNull(3, Types.TIMESTAMP) ;
			} else {
				preparedStatement.setTimestamp(3, CREATEDON) ;
			}
			// The null test is on DID, but the value bound is org_DID, so a row whose DID was
			// changed in memory is still updated under the key it was loaded or inserted with.
			if(DID == null) {
				preparedStatement.setNull(4, Types.INTEGER) ;
			} else {
				preparedStatement.setInt(4, org_DID) ;
			}
			preparedStatement.executeUpdate();
			preparedStatement.close();
			org_DID = DID;
			valid = true;
			dirty = false;
			return true;
		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			try {
				if (preparedStatement != null)
					preparedStatement.close();
			} catch (SQLException innerSQLException) {
			}
		}
	}

	/**
	 * Runs the insert and the key read-back in one transaction with auto-commit off. If either
	 * step fails, both are rolled back and auto-commit is restored before the exception is
	 * rethrown.
	 */
	public boolean insert() throws SQLException {
		if (readOnly)
			return false;
		PreparedStatement preparedStatement = null;
		if (dbConn == null)
			return false;
		try {
			dbConn.setAutoCommit(false);
			if (insertSQLString == null)
				insertSQLString = getInsertString();
			preparedStatement = dbConn.prepareStatement(insertSQLString);
			if(SITENAME == null) {
				preparedStatement.setNull(1, Types.VARCHAR) ;
			} else {
				preparedStatement.setString(1, SITENAME) ;
			}
			if(HOSTNAME == null) {
				preparedStatement.setNull(2, Types.VARCHAR) ;
			} else {
				preparedStatement.setString(2, HOSTNAME) ;
			}
			if(CREATEDON == null) {
				preparedStatement.setNull(3, Types.TIMESTAMP) ;
			} else {
				preparedStatement.setTimestamp(3, CREATEDON) ;
			}
			preparedStatement.executeUpdate();
			preparedStatement.close();
			valid = true;
			dirty = false;
			// read back the key assigned to the new row
			String seqSQL = StringDecoder.xorDecode("");
			Statement stmt = dbConn.createStatement();
			ResultSet seqRS = stmt.executeQuery(seqSQL);
			if (seqRS.next()) {
				DID = new Integer(seqRS.getInt(1));
			}
			seqRS.close();
			stmt.close();
			org_DID = DID;
			dbConn.commit();
			dbConn.setAutoCommit(true);
			return true;
		} catch (SQLException sqlException) {
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw sqlException;
		} finally {
			try {
				if (preparedStatement != null)
					preparedStatement.close();
			} catch (SQLException innerSQLException) {
			}
		}
	}

	/**
	 * Deletes the row by the current DID. It clears valid but leaves dirty and all field values
	 * unchanged.
	 */
	public boolean delete() throws SQLException {
		if (readOnly)
			return false;
		PreparedStatement preparedStatement = null;
		if (dbConn == null)
			return false;
		if (deleteSQLString == null)
			deleteSQLString = getDeleteString();
		try {
			preparedStatement = dbConn.prepareStatement(deleteSQLString);
			if(DID == null) {
				preparedStatement.setNull(1, Types.INTEGER) ;
			} else {
				preparedStatement.setInt(1, DID) ;
			}
			preparedStatement.executeUpdate();
			preparedStatement.close();
			valid = false;
			return true;
		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			try {
				if (preparedStatement != null)
				preparedStatement.close();
			} catch (SQLException innerSQLException) {
			}
		}
	}

	/**
	 * Sets the three value fields and then runs the plain insert. On a read-only instance or one
	 * without a connection, the fields are still overwritten.
	 */
	public boolean insert(String sITENAME, String hOSTNAME, Timestamp cREATEDON) throws SQLException {
		SITENAME = sITENAME;
		HOSTNAME = hOSTNAME;
		CREATEDON = cREATEDON;
		boolean ok = insert();
		return ok;
	}

	/**
	 * The parameter hides the DID field, so the field changes only through fillFromResultSet. The
	 * method returns true only when a row matched, yet valid becomes true even when no row
	 * matched.
	 */
	public boolean fetchByPk(Integer DID) throws SQLException {
		if (readOnly)
			return false;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		boolean foundRow = false;
		if (dbConn == null)
			return false;
		if (selectSQLString == null)
			selectSQLString = getSelectString();
		try {
			preparedStatement = dbConn.prepareStatement(selectSQLString);
			if(DID == null) {
				preparedStatement.setNull(1, Types.INTEGER) ;
			} else {
				preparedStatement.setInt(1, DID) ;
			}
			rs = preparedStatement.executeQuery();
			if (rs.next()) {
				fillFromResultSet(rs);
				foundRow = true;
			}
		} catch (SQLException sqlException) {
			valid = false;
			dirty = false;
			throw sqlException;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (preparedStatement != null)
					preparedStatement.close();
			} catch (SQLException innerSQLException) {
			}
		}
		valid = true;
		dirty = false;
		return foundRow;
	}

	/**
	 * Reads the columns by name and sets org_DID to DID, so a later post targets this row. getInt
	 * returns 0 for SQL NULL, so a null key becomes 0, not null.
	 */
	public void fillFromResultSet(ResultSet rs) throws SQLException {
		DID = new Integer(rs.getInt(StringDecoder.xorDecode("")));
		org_DID = DID;
		SITENAME = rs.getString(StringDecoder.xorDecode(""));
		HOSTNAME = rs.getString(StringDecoder.xorDecode(""));
		CREATEDON = rs.getTimestamp(StringDecoder.xorDecode(""));
	}

	/**
	 * Each builder joins fixed pieces into a single statement. Parameter positions must match the
	 * bind order used in post, insert, delete and fetchByPk.
	 */
	protected String getDeleteString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode(""));
		return sb.toString();
	}

	protected String getUpdateString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode(""));
		return sb.toString();
	}

	protected String getInsertString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode(""));
		return sb.toString();
	}

	protected String getSelectString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.xorDecode("")); 
		sb.append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode(""));
		return sb.toString();
	}

	/**
	 * These caches belong to each instance and stay null until the matching method first needs
	 * them.
	 */
	protected String deleteSQLString = null;
	protected String updateSQLString = null;
	protected String insertSQLString = null;
	protected String selectSQLString = null;
	/**
	 * Set only by the constructors: true when no connection was supplied.
	 */
	protected boolean readOnly;
	protected boolean valid;
	protected Connection dbConn;

}
