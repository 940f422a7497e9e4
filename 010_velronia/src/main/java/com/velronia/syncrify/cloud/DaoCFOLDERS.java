/*
 * Persists one folder row through JDBC on top of the fields inherited from VOCFOLDERS. The
 * connection constructor enables writing. The no-argument constructor leaves readOnly true and
 * dbConn null, so fetchByPk, insert, post and delete all return false without touching a database.
 * Each operation builds its SQL text from its get...String method on first use and caches it in a
 * field for later calls. fillFromResultSet copies a row into FOLDERID and RELPATH and records the
 * key in org_FOLDERID, which post later uses to address the row being updated.
 */
package com.velronia.syncrify.cloud;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class DaoCFOLDERS extends VOCFOLDERS {
	/**
	 * Cached SQL texts: each stays null until its operation first runs, then holds the string from
	 * the matching builder method.
	 */
	protected String deleteSQLString;
	protected Connection dbConn;
	protected String insertSQLString;
	/**
	 * True only after the no-argument constructor; every database method checks it first and
	 * returns false when it is set.
	 */
	protected boolean readOnly;
	protected String selectSQLString = null;
	protected String updateSQLString;
	/**
	 * Set true after fetchByPk, insert or post completes, and set false after delete or a failed
	 * fetch.
	 */
	protected boolean valid;

	public boolean isValid() {
		return valid;
	}

	@Override
	public boolean isDirty() {
		return this.dirty;
	}

	public DaoCFOLDERS() {
		this.insertSQLString = null;
		this.updateSQLString = null;
		this.deleteSQLString = null;
		this.dbConn = null;
		this.readOnly = true;
		this.dirty = false;
		this.valid = false;
	}

	public DaoCFOLDERS(Connection connection) {
		this.insertSQLString = null;
		this.updateSQLString = null;
		this.deleteSQLString = null;
		this.dbConn = connection;
		this.readOnly = false;
		this.dirty = false;
		this.valid = false;
	}

	public void fillFromResultSet(ResultSet resultSet)
			throws SQLException {
		this.FOLDERID = new Integer(resultSet.getInt(StringDecoder.decode("")));
		// The key is also recorded here, so a later post addresses this row even if FOLDERID is
		// changed with setFOLDERID in between.
		this.org_FOLDERID = this.FOLDERID;
		this.RELPATH = resultSet.getString(StringDecoder.decode(""));
	}

	public boolean fetchByPk(Integer folderId)
			throws SQLException 
	{
		// A read-only or unconnected object returns false rather than throwing, the same value as
		// a missing row.
		if (this.readOnly)
			return false;

		PreparedStatement statement = null;
		ResultSet resultSet = null;
		boolean found = false;
		if (this.dbConn == null)
			return false;

		if (this.selectSQLString == null)
			this.selectSQLString = getSelectString();

		try 
		{
			statement = this.dbConn
					.prepareStatement(this.selectSQLString);
			// A null id is bound as SQL NULL of type INTEGER (java.sql.Types value 4).
			if (folderId == null)
				statement.setNull(1, 4);
			else
				statement.setInt(1, folderId.intValue());

			resultSet = statement.executeQuery();

			// Only the first row is read; when none matches, found stays false and the object's
			// fields keep their previous values.
			if (resultSet.next()) {
				fillFromResultSet(resultSet);
				found = true;
			}
		} 
		catch (SQLException e)
		{
			// On failure valid and dirty are cleared before the exception is rethrown, so the code
			// after the finally block never marks the object valid.
			this.valid = false;
			this.dirty = false;
			throw e;
		} 
		finally 
		{
			try 
			{
				if (resultSet != null)
					resultSet.close();

				if (statement != null) {
					statement.close();
				}
			} catch (SQLException ignored) {
			}
		}
		// This is reached for both a found and a missing row, so valid means the query ran, not
		// that a row was loaded.
		this.valid = true;
		this.dirty = false;
		return found;
	}

	protected String getSelectString() {
		StringBuffer buffer = new StringBuffer(512);

		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));

		return buffer.toString();
	}

	public boolean insert()
			throws SQLException {
		PreparedStatement statement = null;
		Statement idStatement = null;
		ResultSet idResultSet = null;
		try {
			boolean result = true;
			if (this.readOnly) {
				return false;
			}
			if (this.dbConn == null) {
				return false;
			}
			try {
				// Auto-commit is switched off so the insert and the id read-back below commit or
				// roll back together; both paths switch it back on.
				this.dbConn.setAutoCommit(false);
				if (this.insertSQLString == null)
					this.insertSQLString = getInsertString();

				statement = this.dbConn
						.prepareStatement(this.insertSQLString);
				// RELPATH is the only bound value, as VARCHAR (Types value 12) when null; the key
				// is not sent but read back afterwards.
				if (this.RELPATH == null)
					statement.setNull(1, 12);
				else {
					statement.setString(1, this.RELPATH);
				}
				statement.executeUpdate();
				statement.close();
				this.valid = true;
				this.dirty = false;

				// Read back the id assigned to the new row
				String idQuery = StringDecoder.decode("");
				idStatement = this.dbConn.createStatement();
				idResultSet = idStatement.executeQuery(idQuery);

				// If the id query returns no row, FOLDERID keeps whatever value it had before the
				// insert.
				if (idResultSet.next()) {
					this.FOLDERID = new Integer(idResultSet.getInt(1));
				}
				idResultSet.close();
				if (idStatement != null) {
					idStatement.close();
				}
				this.org_FOLDERID = this.FOLDERID;
				this.dbConn.commit();
				this.dbConn.setAutoCommit(true);
			} catch (SQLException e) {
				// The insert is undone and auto-commit restored before the exception reaches the
				// caller.
				this.dbConn.rollback();
				this.dbConn.setAutoCommit(true);
				throw e;
			}
			return result;
		}
		finally {
			try {
				if (statement != null) {
					statement.close();
				}
			}
			catch (SQLException ignored)
			{
			}
		}
	}

	/**
	 * Sets RELPATH directly, without marking the object dirty, then runs the same insert.
	 */
	public boolean insert(String relPath) throws SQLException
	{
		this.RELPATH = relPath;

		return insert();
	}

	protected String getInsertString() {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));

		return buffer.toString();
	}

	public boolean post()
			throws SQLException {
		PreparedStatement statement = null;

		if (this.readOnly) {
			return false;
		}
		if (this.dbConn == null) {
			return false;
		}
		try {
			if (this.updateSQLString == null)
				this.updateSQLString = getUpdateString();

			statement = this.dbConn
					.prepareStatement(this.updateSQLString);
			if (this.RELPATH == null)
				statement.setNull(1, 12);
			else {
				statement.setString(1, this.RELPATH);
			}
			// Parameter 2 addresses the row by org_FOLDERID, the key recorded at the last fill,
			// insert or post.
			if (this.FOLDERID == null)
				statement.setNull(2, 4);
			else {
				statement.setInt(2, this.org_FOLDERID.intValue());
			}
			// The update count is not checked, so post returns true even when no row matched.
			statement.executeUpdate();
			statement.close();
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException ignored) {
			}
		}
		// After the update, the current key becomes the recorded one for the next post.
		this.org_FOLDERID = this.FOLDERID;
		this.valid = true;
		this.dirty = false;
		return true;
	}

	protected String getUpdateString() {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));

		return buffer.toString();
	}

	public boolean delete()
			throws SQLException {
		PreparedStatement statement = null;

		if (this.readOnly) {
			return false;
		}
		if (this.dbConn == null) {
			return false;
		}
		try {
			if (this.deleteSQLString == null)
				this.deleteSQLString = getDeleteString();

			statement = this.dbConn
					.prepareStatement(this.deleteSQLString);
			if (this.FOLDERID == null)
				statement.setNull(1, 4);
			else {
				statement.setInt(1, this.FOLDERID.intValue());
			}
			statement.executeUpdate();
			statement.close();
			// Only valid is cleared; the fields and the dirty flag stay as they were, and true is
			// returned whatever the update count.
			this.valid = false;
		} catch (SQLException e) {
			throw e;
		}
		finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException ignored) {
			}
		}
		return true;
	}

	protected String getDeleteString() {
		StringBuffer buffer = new StringBuffer(512);

		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));

		return buffer.toString();
	}


}
