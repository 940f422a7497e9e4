/*
 * Keeps one row of a reports table in inherited fields and moves it to and from the database over
 * the JDBC connection given to the constructor. The row holds a profile id, an added timestamp, a
 * report date, three integer counts and the key RID, with org_RID as a copy of the key. Each of
 * insert, fetchByPk, post and delete builds its SQL text on first use, caches it in a field, binds
 * the fields to positional parameters and runs the statement. insert works inside its own
 * transaction and then reads back the new key, fetchByPk fills the fields through
 * fillFromResultSet, post updates the row matched by org_RID and delete removes the row matched by
 * RID.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

/**
 * DAO object for the REPORTS table.
 */
public class DaoREPORTS extends VOREPORTS {

	/**
	 * These SQL texts are built on first use and reused by later calls on this instance; null
	 * means not built yet.
	 */
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;
	/**
	 * When true, insert, fetchByPk, delete and post return false without touching the database;
	 * only the constructors set it.
	 */
	protected boolean readOnly;
	/**
	 * Set true by a successful insert, fetch or post, and false by delete or a failed fetch.
	 */
	protected boolean valid;
	protected Connection dbConn;

	@Override
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Gives a writable instance; if the connection is null, each operation returns false.
	 */
	public DaoREPORTS(Connection dbConn) {
		super();
		this.deleteSQLString = null;
		this.dbConn = dbConn;
		this.readOnly = false;
		this.dirty = false;
		this.valid = false;
	}

	/**
	 * Returns false when read-only or without a connection; on SQLException it rolls back,
	 * restores auto-commit and rethrows.
	 */
	public boolean insert() throws SQLException {
		if (readOnly) {
			return false;
		}
		PreparedStatement stmInsert = null;
		if (dbConn == null)
			return false;
		try {
			// With auto-commit off, the insert and the key read-back commit or roll back together.
			dbConn.setAutoCommit(false);
			if (insertSQLString == null) {
				insertSQLString = getInsertString();
			}
			stmInsert = dbConn.prepareStatement(insertSQLString);
			// Parameters 1 to 6 must follow the column order of the text from getInsertString;
			// null fields are bound as typed SQL NULLs.
			if (PROFILEID == null) {
				stmInsert.setNull(1, Types.INTEGER);
			} else {
				stmInsert.setInt(1, PROFILEID);
			}
			if (DATEADDED == null) {
				stmInsert.setNull(2, Types.TIMESTAMP);
			} else {
				stmInsert.setTimestamp(2, DATEADDED);
			}
			if (REPORTDATE == null) {
				stmInsert.setNull(3, Types.DATE);
			} else {
				stmInsert.setDate(3, REPORTDATE);
			}
			if (GOOD == null) {
				stmInsert.setNull(4, Types.INTEGER);
			} else {
				stmInsert.setInt(4, GOOD);
			}
			if (JUNK == null) {
				stmInsert.setNull(5, Types.INTEGER);
			} else {
				stmInsert.setInt(5, JUNK);
			}
			if (POSSJUNK == null) {
				stmInsert.setNull(6, Types.INTEGER);
			} else {
				stmInsert.setInt(6, POSSJUNK);
			}
			stmInsert.executeUpdate();
			stmInsert.close();
			valid = true;
			dirty = false;
			// read back the generated key of the new row
			String strQuery = StringDecoder.decode("");
			Statement ids = dbConn.createStatement();
			ResultSet rs = ids.executeQuery(strQuery);
			if (rs.next()) {
				RID = new Integer(rs.getInt(1));
			}
			rs.close();
			ids.close();
			// Keeping org_RID equal to RID lets a later post find this row.
			org_RID = RID;
			dbConn.commit();
			dbConn.setAutoCommit(true);
			return true;
		} catch (SQLException e) {
			// Rolling back undoes the insert if the key read-back fails.
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw e;
		} finally {
			try {
				// Errors from the second close are swallowed so they cannot hide the exception
				// being thrown.
				if (stmInsert != null) stmInsert.close(); } catch (SQLException ex) { }
		}
	}

	/**
	 * Assigns every non-key field and then delegates; the fields stay assigned even if insert
	 * returns false or throws.
	 */
	public boolean insert(Integer argPROFILEID, Timestamp argDATEADDED, Date argREPORTDATE, Integer argGOOD, Integer argJUNK, Integer argPOSSJUNK) throws SQLException {
		PROFILEID = argPROFILEID;
		DATEADDED = argDATEADDED;
		REPORTDATE = argREPORTDATE;
		GOOD = argGOOD;
		JUNK = argJUNK;
		POSSJUNK = argPOSSJUNK;
		return insert();
	}

	/**
	 * Joins three decoded pieces in order; 512 is only the starting buffer size.
	 */
	protected String getInsertString() {
		StringBuffer strInsert = new StringBuffer(512);
		strInsert.append(StringDecoder.decode(""));
		strInsert.append(StringDecoder.decode(""));
		strInsert.append(StringDecoder.decode(""));
		return strInsert.toString();
	}

	/**
	 * Returns true when a row with key argRID exists; when none does, the fields are left
	 * unchanged but valid is still set true. A null argRID is bound as SQL NULL.
	 */
	public boolean fetchByPk(Integer argRID) throws SQLException {
		if (readOnly) {
			return false;
		}
		PreparedStatement stmQuery = null;
		ResultSet rsResults = null;
		boolean blnRecordExists = false;
		if (dbConn == null)
			return false;
		if (selectSQLString == null) {
			selectSQLString = getSelectString();
		}
		try {
			stmQuery = dbConn.prepareStatement(selectSQLString);
			if (argRID == null) {
				stmQuery.setNull(1, Types.INTEGER);
			} else {
				stmQuery.setInt(1, argRID);
			}
			rsResults = stmQuery.executeQuery();
			// Only the first matching row is read.
			if (rsResults.next()) {
				fillFromResultSet(rsResults);
				blnRecordExists = true;
			}
		} catch (SQLException e) {
			valid = false;
			dirty = false;
			throw e;
		} finally {
			try {
				if (rsResults != null) rsResults.close();
				if (stmQuery != null) stmQuery.close(); } catch (SQLException ex) { }
		}
		valid = true;
		dirty = false;
		return blnRecordExists;
	}

	protected String getSelectString() {
		StringBuffer strSelect = new StringBuffer(512);
		strSelect.append(StringDecoder.decode(""));
		strSelect.append(StringDecoder.decode(""));
		strSelect.append(StringDecoder.decode(""));
		return strSelect.toString();
	}

	/**
	 * Copies the columns by name; getInt gives 0 for SQL NULL, so the integer fields become 0,
	 * while the timestamp and date stay null. It also sets org_RID.
	 */
	public void fillFromResultSet(ResultSet rsResults) throws SQLException {
		RID = new Integer(rsResults.getInt(StringDecoder.decode("")));
		org_RID = RID;
		PROFILEID = new Integer(rsResults.getInt(StringDecoder.decode("")));
		DATEADDED = rsResults.getTimestamp(StringDecoder.decode(""));
		REPORTDATE = rsResults.getDate(StringDecoder.decode(""));
		GOOD = new Integer(rsResults.getInt(StringDecoder.decode("")));
		JUNK = new Integer(rsResults.getInt(StringDecoder.decode("")));
		POSSJUNK = new Integer(rsResults.getInt(StringDecoder.decode("")));
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Gives a read-only instance with no connection.
	 */
	public DaoREPORTS() {
		super();
		this.deleteSQLString = null;
		this.dbConn = null;
		this.readOnly = true;
		this.dirty = false;
		this.valid = false;
	}

	/**
	 * Returns true once the statement runs, whatever number of rows it removed; it clears valid
	 * and leaves dirty as it was.
	 */
	public boolean delete() throws SQLException {
		if (readOnly) {
			return false;
		}
		PreparedStatement stmDelete = null;
		if (dbConn == null)
			return false;
		if (deleteSQLString == null) {
			deleteSQLString = getDeleteString();
		}
		try {
			stmDelete = dbConn.prepareStatement(deleteSQLString);
			if (RID == null) {
				stmDelete.setNull(1, Types.INTEGER);
			} else {
				stmDelete.setInt(1, RID);
			}
			stmDelete.executeUpdate();
			stmDelete.close();
			valid = false;
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (stmDelete != null) stmDelete.close(); } catch (SQLException ex) { }
		}
		return true;
	}

	/**
	 * Joins two decoded pieces in order.
	 */
	protected String getDeleteString() {
		StringBuffer strDelete = new StringBuffer(512);
		strDelete.append(StringDecoder.decode(""));
		strDelete.append(StringDecoder.decode(""));
		return strDelete.toString();
	}

	/**
	 * Binds the six non-key fields as parameters 1 to 6 and the key as parameter 7.
	 */
	public boolean post() throws SQLException {
		if (readOnly) {
			return false;
		}
		PreparedStatement stmUpdate = null;
		if (dbConn == null)
			return false;
		if (updateSQLString == null) {
			updateSQLString = getUpdateString();
		}
		try {
			stmUpdate = dbConn.prepareStatement(updateSQLString);
			if (PROFILEID == null) {
				stmUpdate.setNull(1, Types.INTEGER);
			} else {
				stmUpdate.setInt(1, PROFILEID);
			}
			if (DATEADDED == null) {
				stmUpdate.setNull(2, Types.TIMESTAMP);
			} else {
				stmUpdate.setTimestamp(2, DATEADDED);
			}
			if (REPORTDATE == null) {
				stmUpdate.setNull(3, Types.DATE);
			} else {
				stmUpdate.setDate(3, REPORTDATE);
			}
			if (GOOD == null) {
				stmUpdate.setNull(4, Types.INTEGER);
			} else {
				stmUpdate.setInt(4, GOOD);
			}
			if (JUNK == null) {
				stmUpdate.setNull(5, Types.INTEGER);
			} else {
				stmUpdate.setInt(5, JUNK);
			}
			if (POSSJUNK == null) {
				stmUpdate.setNull(6, Types.INTEGER);
			} else {
				stmUpdate.setInt(6, POSSJUNK);
			}
			// The key parameter takes org_RID, the key last loaded, inserted or posted.
			if (RID == null) {
				stmUpdate.setNull(7, Types.INTEGER);
			} else {
				stmUpdate.setInt(7, org_RID);
			}
			stmUpdate.executeUpdate();
			stmUpdate.close();
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (stmUpdate != null) stmUpdate.close(); } catch (SQLException ex) { }
		}
		// Copying RID to org_RID happens only after the update succeeds.
		org_RID = RID;
		valid = true;
		dirty = false;
		return true;
	}

	/**
	 * Joins three decoded pieces in order.
	 */
	protected String getUpdateString() {
		StringBuffer strUpdate = new StringBuffer(512);
		strUpdate.append(StringDecoder.decode(""));
		strUpdate.append(StringDecoder.decode(""));
		strUpdate.append(StringDecoder.decode(""));
		return strUpdate.toString();
	}

}
