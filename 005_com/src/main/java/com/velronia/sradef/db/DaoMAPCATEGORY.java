/*
 * Reads, inserts, updates and deletes one category row over JDBC, holding the row's column values
 * in fields inherited from VOMAPCATEGORY. Each method builds its statement text on first use,
 * caches it in a field and binds the fields as positional parameters in a fixed order. fetchByPk
 * and insert record the row's key in org_ID, and post then uses that key to find the row to
 * update. An instance made with the no-argument constructor is read-only, and delete, fetchByPk,
 * insert and post on it return false without touching the database.
 */
package com.velronia.sradef.db;

import unnamed.StringDecoder;

public class DaoMAPCATEGORY extends VOMAPCATEGORY
{
	/**
	 * Set only by the constructor: false when a connection is supplied, true otherwise.
	 */
	protected boolean readOnly;
	/**
	 * Becomes true after a fetch, insert or post completes, and false after a delete or a failed
	 * fetch.
	 */
	protected boolean valid;
	/**
	 * Each statement string stays null until its method first needs it, then it is reused for
	 * every later call.
	 */
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;
	protected java.sql.Connection dbConn = null;

	/**
	 * Binds ID as the only parameter. Returns false instead of throwing when read-only or without
	 * a connection. The field values are kept after deletion; only valid is cleared.
	 */
	public boolean delete() throws java.sql.SQLException {
		if (readOnly) {
			return false;
		}

		java.sql.PreparedStatement pstmt = null;

		if (dbConn == null) {
			return false;
		}

		if (deleteSQLString == null) {
			deleteSQLString = getDeleteString();
		}

		try {
			pstmt = dbConn.prepareStatement(deleteSQLString);

			if (ID == null) {
				pstmt.setNull(1, java.sql.Types.INTEGER);
			} else {
				pstmt.setInt(1, ID);
			}
			pstmt.executeUpdate();

			// Closing and nulling here keeps the finally block from closing the statement a second
			// time.
			pstmt.close();
			pstmt = null;

			valid = false;
			return true;
		} catch (java.sql.SQLException e) {
			throw e;
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (java.sql.SQLException qq) {
			}
		}

	}

	public boolean isValid() {
		return this.valid;
	}

	/**
	 * The parameter shadows the ID field, so the parameter's value is bound. The method returns
	 * true only when a row came back, but valid ends true even when no row matched, so callers
	 * should test the return value.
	 */
	public boolean fetchByPk(Integer ID) throws java.sql.SQLException {

		if (readOnly) {
			return false;
		}

		java.sql.PreparedStatement pstmt = null;
		java.sql.ResultSet rs = null;
		boolean rv = false;

		if (dbConn == null) {
			return false;
		}

		if (selectSQLString == null) {
			selectSQLString = getSelectString();
		}

		try {
			pstmt = dbConn.prepareStatement(selectSQLString);

			if (ID == null) {
				pstmt.setNull(1, java.sql.Types.INTEGER);
			} else {
				pstmt.setInt(1, ID);
			}
			rs = pstmt.executeQuery();

			if (rs.next()) {
				fillFromResultSet(rs);
				rv = true;
			}

		} catch (java.sql.SQLException e) {
			// Both flags are reset before the exception propagates, so a failed fetch never leaves
			// the object marked valid.
			valid = false;
			dirty = false;

			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}

				if (pstmt != null) {
					pstmt.close();
				}
			} catch (java.sql.SQLException qq) {
			}
		}

		valid = true;
		dirty = false;
		return rv;
	}

	/**
	 * The caller keeps ownership of the connection, and this class never closes it.
	 */
	public DaoMAPCATEGORY(java.sql.Connection conn) {
		dbConn = conn;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	public DaoMAPCATEGORY() {
		readOnly = true;
		dirty = false;
		valid = false;
	}

	protected String getSelectString() {

		StringBuffer sb = new StringBuffer(512);

		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));

		return sb.toString();
	}

	public void fillFromResultSet(java.sql.ResultSet rs) throws java.sql.SQLException {
		// JDBC getInt returns 0 for SQL NULL, so null integer columns load as 0 rather than null.
		// org_ID is copied from ID so a later post targets the row that was loaded.
		ID = new Integer(rs.getInt(StringDecoder.decode("")));
		org_ID = ID;
		SUBJECT = rs.getString(StringDecoder.decode(""));
		CATID = new Integer(rs.getInt(StringDecoder.decode("")));
		SHORTNAME = rs.getString(StringDecoder.decode(""));
		PARENTID = new Integer(rs.getInt(StringDecoder.decode("")));
		CATDESC = rs.getString(StringDecoder.decode(""));
		CATTREE = rs.getString(StringDecoder.decode(""));

	}

	protected String getDeleteString() {

		StringBuffer sb = new StringBuffer(512);

		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	protected String getInsertString() {
		StringBuffer sb = new StringBuffer(512);

		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));

		return sb.toString();
	}

	public boolean insert() throws java.sql.SQLException {
		if (readOnly) {
			return false;
		}

		java.sql.PreparedStatement pstmt = null;

		if (dbConn == null) {
			return false;
		}

		try {
			// Auto-commit is turned off so the insert and the key lookup below commit or roll back
			// together.
			dbConn.setAutoCommit(false);

			if (insertSQLString == null) {
				insertSQLString = getInsertString();
			}

			pstmt = dbConn.prepareStatement(insertSQLString);
			// i advances once per bind, giving SUBJECT, CATID, SHORTNAME, PARENTID, CATDESC,
			// CATTREE positions 1 to 6. This order must match the insert string. ID is not bound
			// because its value comes from the database.
			int i = 1;
			if (SUBJECT == null) {
				pstmt.setNull(i++, java.sql.Types.VARCHAR);
			} else {
				pstmt.setString(i++, SUBJECT);
			}
			if (CATID == null) {
				pstmt.setNull(i++, java.sql.Types.INTEGER);
			} else {
				pstmt.setInt(i++, CATID);
			}
			if (SHORTNAME == null) {
				pstmt.setNull(i++, java.sql.Types.VARCHAR);
			} else {
				pstmt.setString(i++, SHORTNAME);
			}
			if (PARENTID == null) {
				pstmt.setNull(i++, java.sql.Types.INTEGER);
			} else {
				pstmt.setInt(i++, PARENTID);
			}
			if (CATDESC == null) {
				pstmt.setNull(i++, java.sql.Types.VARCHAR);
			} else {
				pstmt.setString(i++, CATDESC);
			}
			if (CATTREE == null) {
				pstmt.setNull(i++, java.sql.Types.VARCHAR);
			} else {
				pstmt.setString(i++, CATTREE);
			}
			pstmt.executeUpdate();

			pstmt.close();
			pstmt = null;

			valid = true;
			dirty = false;

			// A second query runs on the same connection inside the open transaction. The first
			// column of its first row becomes the new ID; with no row, ID keeps its previous
			// value.
			String ss = StringDecoder.decode("");

			java.sql.Statement x = dbConn.createStatement();
			java.sql.ResultSet rs = x.executeQuery(ss);
			if (rs.next()) {
				ID = new Integer(rs.getInt(1));
			}
			rs.close();
			x.close();

			org_ID = ID;

			dbConn.commit();
			dbConn.setAutoCommit(true);
		} catch (java.sql.SQLException e) {
			// Auto-commit is restored after the rollback, so the shared connection is not left in
			// manual-commit mode.
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw e;
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (java.sql.SQLException qq) {
			}
		}
		return true;
	}

	/**
	 * The fields are overwritten before insert runs and stay overwritten even if it returns false
	 * or throws.
	 */
	public boolean insert(String SUBJECT, Integer CATID, String SHORTNAME, Integer PARENTID, String CATDESC,
			String CATTREE) throws java.sql.SQLException {

		this.SUBJECT = SUBJECT;
		this.CATID = CATID;
		this.SHORTNAME = SHORTNAME;
		this.PARENTID = PARENTID;
		this.CATDESC = CATDESC;
		this.CATTREE = CATTREE;

		return insert();
	}

	protected String getUpdateString() {
		StringBuffer sb = new StringBuffer(512);

		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	public boolean post() throws java.sql.SQLException {
		if (readOnly) {
			return false;
		}

		java.sql.PreparedStatement pstmt = null;

		if (dbConn == null) {
			return false;
		}

		if (updateSQLString == null) {
			updateSQLString = getUpdateString();
		}

		try {
			pstmt = dbConn.prepareStatement(updateSQLString);
			// Same order as insert, followed by the key in position 7.
			int i = 1;

			if (SUBJECT == null) {
				pstmt.setNull(i++, java.sql.Types.VARCHAR);
			} else {
				pstmt.setString(i++, SUBJECT);
			}
			if (CATID == null) {
				pstmt.setNull(i++, java.sql.Types.INTEGER);
			} else {
				pstmt.setInt(i++, CATID);
			}
			if (SHORTNAME == null) {
				pstmt.setNull(i++, java.sql.Types.VARCHAR);
			} else {
				pstmt.setString(i++, SHORTNAME);
			}
			if (PARENTID == null) {
				pstmt.setNull(i++, java.sql.Types.INTEGER);
			} else {
				pstmt.setInt(i++, PARENTID);
			}
			if (CATDESC == null) {
				pstmt.setNull(i++, java.sql.Types.VARCHAR);
			} else {
				pstmt.setString(i++, CATDESC);
			}
			if (CATTREE == null) {
				pstmt.setNull(i++, java.sql.Types.VARCHAR);
			} else {
				pstmt.setString(i++, CATTREE);
			}
			// the row is located by the key it was loaded with
			if (ID == null) {
				pstmt.setNull(i++, java.sql.Types.INTEGER);
			} else {
				pstmt.setInt(i++, org_ID);
			}
			pstmt.executeUpdate();

			pstmt.close();
			pstmt = null;
		} catch (java.sql.SQLException e) {
			throw e;
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (java.sql.SQLException qq) {
			}
		}

		// After the update the current ID becomes the key that the next post will use to find the
		// row.
		org_ID = ID;
		valid = true;
		dirty = false;

		return true;
	}

}
