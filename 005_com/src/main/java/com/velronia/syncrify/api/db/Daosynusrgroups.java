/*
 * Maps one row of a user-group table onto the inherited GROUPID, GROUPNAME, MGREMAIL, MGRPASSWORD
 * and REPTIME fields and moves it to and from a JDBC Connection. Each operation builds its SQL
 * text once from StringDecoder pieces, caches it in a field, then binds the fields by position. An
 * instance made without a connection is read-only, so insert, fetchByPk, post and delete return
 * false without touching the database. Successful operations update the valid flag, and loads and
 * writes also clear dirty.
 */
package com.velronia.syncrify.api.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import unnamed.StringDecoder;

public class Daosynusrgroups extends Vosynusrgroups {
	/**
	 * Cached SQL texts stay null until first use, so each is built once per instance.
	 */
	protected String deleteSQLString;
	protected boolean valid;
	protected String insertSQLString;
	/**
	 * Transient, so a serialized copy comes back without a connection and its operations return
	 * false.
	 */
	protected transient Connection dbConn;
	protected String updateSQLString;

	protected String selectSQLString = null;
	protected boolean readOnly;

	/**
	 * The five values are assigned before insert() runs, so a read-only or unconnected instance
	 * still keeps them even though false is returned.
	 */
	public boolean insert(Integer parGROUPID, String parGROUPNAME,
			String parMGREMAIL, String parMGRPASSWORD, String parREPTIME)
			throws SQLException {
		GROUPID = parGROUPID;
		GROUPNAME = parGROUPNAME;
		MGREMAIL = parMGREMAIL;
		MGRPASSWORD = parMGRPASSWORD;
		REPTIME = parREPTIME;

		return insert();
	}

	/**
	 * insert() binds five parameters in field order, so the text built here must take exactly
	 * five.
	 */
	protected String getInsertString() {
		StringBuffer insertSQL = new StringBuffer(512);

		insertSQL
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""));
		return insertSQL.toString();
	}

	/**
	 * Writable from the start; valid stays false until a fetch, insert or post succeeds.
	 */
	public Daosynusrgroups(Connection parConnection) {
		insertSQLString = null;
		updateSQLString = null;
		deleteSQLString = null;
		dbConn = parConnection;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	/**
	 * The cursor must already be on a row. getInt gives 0 for SQL NULL, so GROUPID is never null
	 * after this, and org_GROUPID is set to match it.
	 */
	public void fillFromResultSet(ResultSet parResultSet) throws SQLException {
		GROUPID = new Integer(parResultSet.getInt(StringDecoder.decode("")));
		org_GROUPID = GROUPID;
		GROUPNAME = parResultSet
				.getString(StringDecoder.decode(""));
		MGREMAIL = parResultSet
				.getString(StringDecoder.decode(""));
		MGRPASSWORD = parResultSet.getString(
				StringDecoder.decode(""));
		REPTIME = parResultSet.getString(StringDecoder.decode(""));

	} // end fillFromResultSet

	public boolean insert() throws SQLException {

		if (readOnly)
			return false;

		PreparedStatement insertPreparedStatement = null;
		if (dbConn == null)
			return false;

		try {
			// Auto-commit is off so the insert is one transaction that is committed below or
			// rolled back in the catch. Both paths turn it back on, and post and delete rely on
			// that because they never commit themselves.
			dbConn.setAutoCommit(false);
			if (insertSQLString == null)
				insertSQLString = getInsertString();

			insertPreparedStatement = dbConn.prepareStatement(insertSQLString);

			if (GROUPID == null) {
				insertPreparedStatement.setNull(1, Types.INTEGER);
			} else {
				insertPreparedStatement.setInt(1, GROUPID.intValue());
			}
			if (GROUPNAME == null) {
				insertPreparedStatement.setNull(2, Types.NVARCHAR);
			} else {
				insertPreparedStatement.setString(2, GROUPNAME);
			}
			if (MGREMAIL == null) {
				insertPreparedStatement.setNull(3, Types.NVARCHAR);
			} else {
				insertPreparedStatement.setString(3, MGREMAIL);
			}
			if (MGRPASSWORD == null) {
				insertPreparedStatement.setNull(4, Types.NVARCHAR);
			} else {
				insertPreparedStatement.setString(4, MGRPASSWORD);
			}
			if (REPTIME == null) {
				insertPreparedStatement.setNull(5, Types.CHAR);
			} else {
				insertPreparedStatement.setString(5, REPTIME);
			}

			// The finally block closes the statement a second time, and any error from that close
			// is ignored.
			insertPreparedStatement.executeUpdate();
			insertPreparedStatement.close();
			valid = true;
			dirty = false;

			org_GROUPID = GROUPID;
			dbConn.commit();
			dbConn.setAutoCommit(true);
		} catch (SQLException ex) {
			// Rollback and restore auto-commit before rethrowing so the connection is left usable.
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw ex;
		} // end catch
		finally {
			if (insertPreparedStatement != null)
				try {
					insertPreparedStatement.close();
				} catch (SQLException ex) {
				}
			;
		} // end finally

		return true;
	} // end insert

	/**
	 * Returns true only when a row matches. A miss still sets valid to true and dirty to false and
	 * leaves the fields as they were.
	 */
	public boolean fetchByPk(Integer pkGROUPID) throws SQLException {
		if (readOnly)
			return false;

		PreparedStatement selectPreparedStatement = null;
		ResultSet selectResultSet = null;
		boolean found = false;
		if (dbConn == null)
			return false;

		if (selectSQLString == null)
			selectSQLString = getSelectString();

		try {
			selectPreparedStatement = dbConn.prepareStatement(selectSQLString);
			if (pkGROUPID == null)
				selectPreparedStatement.setNull(1, Types.INTEGER);
			else
				selectPreparedStatement.setInt(1, pkGROUPID.intValue());
			selectResultSet = selectPreparedStatement.executeQuery();

			// Only the first row is read if several match.
			if (selectResultSet.next()) {
				fillFromResultSet(selectResultSet);
				found = true;
			} // end if
		} // end try
		catch (SQLException ex) {
			// A failed query clears valid before rethrowing, so isValid reports the object as
			// unloaded.
			valid = false;
			dirty = false;
			throw ex;
		} // end catch
		finally {
			try {
				if (selectResultSet != null)
					selectResultSet.close();
				if (selectPreparedStatement != null)
					selectPreparedStatement.close();
			} // end try
			catch (SQLException ex) {
				;
			} // end catch
		} // end finally
		valid = true;
		dirty = false;

		return found;
	} // end fetchByPk

	public boolean isValid() {
		return valid;
	} // end isValid

	protected String getSelectString() {
		StringBuffer selectSQL = new StringBuffer(512);

		selectSQL
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""));
		return selectSQL.toString();
	}

	/**
	 * Writes all five fields under the connection's current auto-commit setting, with no commit or
	 * rollback here.
	 */
	public boolean post() throws SQLException {
		if (readOnly)
			return false;

		PreparedStatement updatePreparedStatement = null;
		if (dbConn == null)
			return false;

		if (updateSQLString == null)
			updateSQLString = getUpdateString();

		try {
			updatePreparedStatement = dbConn.prepareStatement(updateSQLString);

			if (GROUPID == null) {
				updatePreparedStatement.setNull(1, Types.INTEGER);
			} else {
				updatePreparedStatement.setInt(1, GROUPID.intValue());
			}
			if (GROUPNAME == null) {
				updatePreparedStatement.setNull(2, Types.NVARCHAR);
			} else {
				updatePreparedStatement.setString(2, GROUPNAME);
			}
			if (MGREMAIL == null) {
				updatePreparedStatement.setNull(3, Types.NVARCHAR);
			} else {
				updatePreparedStatement.setString(3, MGREMAIL);
			}
			if (MGRPASSWORD == null) {
				updatePreparedStatement.setNull(4, Types.NVARCHAR);
			} else {
				updatePreparedStatement.setString(4, MGRPASSWORD);
			}
			if (REPTIME == null) {
				updatePreparedStatement.setNull(5, Types.NCHAR);
			} else {
				updatePreparedStatement.setString(5, REPTIME);
			}

			// GROUPID is bound again as the sixth parameter, so the update text needs six
			// placeholders with the row key last.
			if (GROUPID == null) {
				updatePreparedStatement.setNull(6, Types.INTEGER);
			} else {
				updatePreparedStatement.setInt(6, GROUPID.intValue());
			}

			updatePreparedStatement.executeUpdate();
			updatePreparedStatement.close();
		} // end try
		catch (SQLException ex) {
			throw ex;
		} // end catch
		finally {
			if (updatePreparedStatement != null)
				try {
					updatePreparedStatement.close();
				} // end try
				catch (SQLException ex) {
					;
				} // end catch
		} // end finally

		// After a successful write, org_GROUPID follows GROUPID.
		org_GROUPID = GROUPID;
		valid = true;
		dirty = false;

		return true;
	} // end post

	/**
	 * Read-only with no connection, so it only holds values filled by fillFromResultSet or set
	 * directly.
	 */
	public Daosynusrgroups() {
		insertSQLString = null;
		updateSQLString = null;
		deleteSQLString = null;
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	} // end constructor

	protected String getUpdateString() {
		StringBuffer updateSQL = new StringBuffer(512);

		updateSQL
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""));
		return updateSQL.toString();
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Deletes by the current GROUPID and clears valid, but keeps the fields and dirty, so the same
	 * object can be inserted again. It returns true even when no row matched, because the update
	 * count is ignored.
	 */
	public boolean delete() throws SQLException {
		if (readOnly)
			return false;

		PreparedStatement deletePreparedStatement = null;

		if (dbConn == null)
			return false;

		if (deleteSQLString == null)
			deleteSQLString = getDeleteString();

		try {

			deletePreparedStatement = dbConn.prepareStatement(deleteSQLString);
			if (GROUPID == null)
				deletePreparedStatement.setNull(1, Types.INTEGER);
			else
				deletePreparedStatement.setInt(1, GROUPID.intValue());
			deletePreparedStatement.executeUpdate();
			deletePreparedStatement.close();
			valid = false;
		} // end try
		catch (SQLException ex) {
			throw ex;
		} // end catch
		finally {
			try {
				if (deletePreparedStatement != null)
					deletePreparedStatement.close();
			} catch (SQLException ex) {
				;
			}
		} // end finally

		return true;
	}

	/**
	 * Built from two decoded pieces; delete() binds one parameter.
	 */
	protected String getDeleteString() {
		StringBuffer deleteSQL = new StringBuffer(512);

		deleteSQL.append(StringDecoder.decode("")).append(StringDecoder.decode(""));
		return deleteSQL.toString();
	}

}
