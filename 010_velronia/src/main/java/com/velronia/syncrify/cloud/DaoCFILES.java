/*
 * Maps one row of the CFILES table onto the inherited value fields and moves it to and from the
 * database over the JDBC connection given at construction. Each operation builds its SQL text on
 * first use, caches it in the instance, binds the columns in one fixed order (file name, folder
 * id, action, upload time, LMD, size, MD5), and closes its statement in a finally block. The file
 * name and folder id are copied into org_FILENAME and org_FOLDERID after an insert, update or
 * load, and post() binds those copies after the seven new values. An instance built without a
 * connection is read-only, and insert, post, delete and fetchByPk then return false without
 * touching the database.
 */
package com.velronia.syncrify.cloud;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 *This class is used for reading/writing into the table CFILES.
 *It also maintains a state for each instance.
 */
public class DaoCFILES extends VOCFILES {

	/**
	 * Cached SQL text, one per operation; each stays null until that operation first runs and is
	 * then reused by later calls on the same instance.
	 */
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;
	protected java.sql.Connection dbConn = null;
	/**
	 * True only for the no-argument constructor; a read-only instance can still hold values but
	 * never reads or writes the table.
	 */
	protected boolean readOnly = true;
	/**
	 * Becomes true after a successful insert, post or fetchByPk call and false after delete.
	 */
	protected boolean valid = false;

	protected String getSelectString() {
		StringBuffer sb = new StringBuffer(512);

		sb.append(unnamed.G.L(""));
		sb.append(unnamed.G.L(""));
		sb.append(unnamed.G.L(""));

		return sb.toString();
	}

	/**
	 *Performs the insert operation into the table CFILES.
	 *Returns true if insert happened successfully
	 */
	public boolean insert(String pFILENAME, Integer pFOLDERID, String pACTION, Timestamp pUPLOADED_ON, Long pLMD, Long pSIZE, String pMD5) throws SQLException {

		// The arguments are copied into the fields before delegating, so they stay set even if the
		// insert returns false or throws.
		FILENAME = pFILENAME;
		FOLDERID = pFOLDERID;
		ACTION = pACTION;
		UPLOADED_ON = pUPLOADED_ON;
		LMD = pLMD;
		SIZE = pSIZE;
		MD5 = pMD5;

		return insert();
	}

	protected String getInsertString() {
		StringBuffer sb = new StringBuffer(512);

		sb.append(unnamed.G.L(""));
		sb.append(unnamed.G.L(""));
		sb.append(unnamed.G.L(""));

		return sb.toString();
	}

	public boolean insert() throws java.sql.SQLException {
		boolean status = false;

		// Both guards return false instead of throwing, so a false result can mean no connection
		// as well as a failed write.
		if (readOnly) return false;
		if (dbConn == null) return status;

		PreparedStatement insertPStmt = null;

		try {

			if (insertSQLString == null) {
				insertSQLString = getInsertString();
			}

			insertPStmt = dbConn.prepareStatement(insertSQLString);

			// Null wrappers are bound with setNull and a matching SQL type, because passing a null
			// Integer or Long to setInt or setLong would throw during unboxing.
			if (FILENAME == null){
				insertPStmt.setNull(1, java.sql.Types.VARCHAR);
			} else {
				insertPStmt.setString(1, FILENAME);
			}

			if (FOLDERID == null){
				insertPStmt.setNull(2, java.sql.Types.INTEGER);
			} else {
				insertPStmt.setInt(2, FOLDERID);
			}

			if (ACTION == null){
				insertPStmt.setNull(3, java.sql.Types.CHAR);
			} else {
				insertPStmt.setString(3, ACTION);
			}

			if (UPLOADED_ON == null){
				insertPStmt.setNull(4, java.sql.Types.TIMESTAMP);
			} else {
				insertPStmt.setTimestamp(4, UPLOADED_ON);
			}

			if (LMD == null){
				insertPStmt.setNull(5, java.sql.Types.BIGINT);
			} else {
				insertPStmt.setLong(5, LMD);
			}

			if (SIZE == null){
				insertPStmt.setNull(6, java.sql.Types.BIGINT);
			} else {
				insertPStmt.setLong(6, SIZE);
			}

			if (MD5 == null){
				insertPStmt.setNull(7, java.sql.Types.CHAR);
			} else {
				insertPStmt.setString(7, MD5);
			}

			insertPStmt.executeUpdate();

			insertPStmt.close();

			valid = true;
			dirty = false;

			// The key just written is kept as the key that post() binds in positions 8 and 9 on
			// its next call.
			org_FILENAME = FILENAME;

			org_FOLDERID = FOLDERID;

			status = true;

		} catch (SQLException e) {
			// The exception is rethrown unchanged, and valid, dirty and the org_ fields keep the
			// values they had before the call.
			throw e;

		}  finally {
			try {
				if (insertPStmt != null) insertPStmt.close();
			} catch (SQLException ignore) {

			}
		}

		return status;
	}

	/**
	 * isDirty returns true if data has been modified in this instance
	 */
	@Override
	public boolean isDirty() {
		// dirty is an inherited field; this class only ever clears it, in insert, post, fetchByPk
		// and both constructors.
		return dirty;
	}

	protected String getDeleteString() {
		StringBuffer sb = new StringBuffer(512);

		sb.append(unnamed.G.L(""));
		sb.append(unnamed.G.L(""));

		return sb.toString();
	}

	protected String getUpdateString() {
		StringBuffer sb = new StringBuffer(512);

		sb.append(unnamed.G.L(""));
		sb.append(unnamed.G.L(""));
		sb.append(unnamed.G.L(""));

		return sb.toString();
	}

	/**
	 *Performs update into the table CFILES.
	 *Returns true if update was successful
	 */
	public boolean post() throws java.sql.SQLException {
		boolean status = false;

		if (readOnly) return status;

		if (dbConn == null) return status;

		if (updateSQLString == null) {
			updateSQLString = getUpdateString();
		}

		PreparedStatement updatePStmt = null;

		try {
			updatePStmt = dbConn.prepareStatement(updateSQLString);

			if (FILENAME == null){
				updatePStmt.setNull(1, java.sql.Types.VARCHAR);
			} else {
				updatePStmt.setString(1, FILENAME);
			}

			if (FOLDERID == null){
				updatePStmt.setNull(2, java.sql.Types.INTEGER);
			} else {
				updatePStmt.setInt(2, FOLDERID);
			}

			if (ACTION == null){
				updatePStmt.setNull(3, java.sql.Types.CHAR);
			} else {
				updatePStmt.setString(3, ACTION);
			}

			if (UPLOADED_ON == null){
				updatePStmt.setNull(4, java.sql.Types.TIMESTAMP);
			} else {
				updatePStmt.setTimestamp(4, UPLOADED_ON);
			}

			if (LMD == null){
				updatePStmt.setNull(5, java.sql.Types.BIGINT);
			} else {
				updatePStmt.setLong(5, LMD);
			}

			if (SIZE == null){
				updatePStmt.setNull(6, java.sql.Types.BIGINT);
			} else {
				updatePStmt.setLong(6, SIZE);
			}

			if (MD5 == null){
				updatePStmt.setNull(7, java.sql.Types.CHAR);
			} else {
				updatePStmt.setString(7, MD5);
			}

			// Positions 8 and 9 take the key copied at the last insert, post or load. For example,
			// changing FILENAME from a.txt to b.txt binds b.txt at 1 and a.txt at 8.
			if (FILENAME == null){
				updatePStmt.setNull(8, java.sql.Types.VARCHAR);
			} else {
				updatePStmt.setString(8, org_FILENAME);
			}

			if (FOLDERID == null){
				updatePStmt.setNull(9, java.sql.Types.INTEGER);
			} else {
				updatePStmt.setInt(9, org_FOLDERID);
			}

			updatePStmt.executeUpdate();

			updatePStmt.close();

			// After the update the stored key matches the new values, so a second post() binds the
			// key that was just written.
			org_FILENAME = FILENAME;

			org_FOLDERID = FOLDERID;

			status = true;
			valid = true;
			dirty = false;


		} catch (SQLException e) {
			throw e;

		} finally {
			try {
				if (updatePStmt != null) updatePStmt.close();
			} catch (SQLException ignore) {

			}
		}

		return status;
	}

	/**
	 * Returns true if this instance has been fetched
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * A non-null connection is needed for any database work; a null one leaves the instance
	 * writable in name but every method returns false at the connection check.
	 */
	public DaoCFILES(Connection conn) {
		this.dbConn = conn;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	public DaoCFILES() {
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}

	/**
	 * This method deletes one specific record from the table 
	 */


	public boolean delete() throws java.sql.SQLException {
		boolean status = false;

		if (readOnly) return status;

		if (dbConn == null) return status;

		if (deleteSQLString == null) {
			deleteSQLString = getDeleteString();
		}

		PreparedStatement deletePStmt = null;

		try {
			deletePStmt = dbConn.prepareStatement(deleteSQLString);

			if (FILENAME == null){
				deletePStmt.setNull(1, java.sql.Types.VARCHAR);
			} else {
				deletePStmt.setString(1, FILENAME);
			}

			if (FOLDERID == null){
				deletePStmt.setNull(2, java.sql.Types.INTEGER);
			} else {
				deletePStmt.setInt(2, FOLDERID);
			}

			deletePStmt.executeUpdate();

			deletePStmt.close();

			// Only valid is cleared; the field values and dirty are kept, so the same instance can
			// insert the row again.
			valid = false;

			status = true;


		} catch (SQLException e) {
			throw e;

		} finally {
			try {
				if (deletePStmt != null) deletePStmt.close();
			} catch (SQLException ignore) {

			}
		}

		return status;
	}

	/**
	 *Fill this instance from a result set
	 */
	public void fillFromResultSet(ResultSet rs) throws SQLException {

		// Columns are read by name; getInt and getLong return 0 for SQL NULL, so a null FOLDERID,
		// LMD or SIZE is loaded as 0, not null.
		FILENAME = rs.getString(unnamed.G.L(""));

		org_FILENAME = FILENAME;

		FOLDERID = new Integer(rs.getInt(unnamed.G.L("")));

		org_FOLDERID = FOLDERID;

		ACTION = rs.getString(unnamed.G.L(""));

		UPLOADED_ON = rs.getTimestamp(unnamed.G.L(""));

		LMD = new Long(rs.getLong(unnamed.G.L("")));

		SIZE = new Long(rs.getLong(unnamed.G.L("")));

		MD5 = rs.getString(unnamed.G.L(""));

	}

	/**
	 *Performs fetch a record from the table CFILES. 
	 *Returns true if fetch was successful 
	 */
	public boolean fetchByPk(String pFILENAME, Integer pFOLDERID) throws java.sql.SQLException {
		boolean status = false;

		if (readOnly) return status;
		if (dbConn == null) return status;
		if (selectSQLString == null) {
			selectSQLString = getSelectString();
		}

		PreparedStatement selectPStmt = null;
		ResultSet rs = null;

		try {
			selectPStmt = dbConn.prepareStatement(selectSQLString);

			if (pFILENAME == null){
				selectPStmt.setNull(1, java.sql.Types.VARCHAR);
			} else {
				selectPStmt.setString(1, pFILENAME);
			}

			if (pFOLDERID == null){
				selectPStmt.setNull(2, java.sql.Types.INTEGER);
			} else {
				selectPStmt.setInt(2, pFOLDERID);
			}

			rs = selectPStmt.executeQuery();

			// Only the first row is read; when none matches, the fields keep their earlier values
			// and status stays false.
			if (rs.next()) {
				fillFromResultSet(rs);
				status = true;
			}

		} catch (SQLException e) {
			// On a failed query both flags are cleared before the exception is passed on.
			valid = false;
			dirty = false;
			throw e;

		} finally {
			try {
				if (rs != null) rs.close();
				if (selectPStmt != null) selectPStmt.close();

			} catch (SQLException ignore) {

			}
		}


		// Reached after any query that did not throw, including one that found no row, so the
		// returned status, not isValid(), tells whether fields were loaded.
		valid = true;
		dirty = false;

		return status;
	}
}
