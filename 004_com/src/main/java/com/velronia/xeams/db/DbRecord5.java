/*
 * Holds one row's record id, name, timestamp and count, and keeps it in step with a database table
 * through prepared insert, update, delete and select statements. Each statement's SQL is built on
 * first use and then kept on the instance. Setters mark the record dirty, while insert, update and
 * load clear that flag and set saved. The key values last written or read are kept apart from the
 * current ones, so that an update can still find the row after its key fields change. A record
 * made without a connection is detached, and every database method on it returns false without
 * running anything.
 */
package com.velronia.xeams.db;

import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class DbRecord5 {
	
	/**
	 * Only the no-arg constructor sets this to true, and no shown code clears it.
	 */
	protected boolean detached;
	/**
	 * Each setter sets this, but insertWith does not. It is cleared by clearDirty, by a successful
	 * insert or update, and by load.
	 */
	protected boolean dirty;
	/**
	 * Set to true after insert, update or load finishes. Cleared by delete and by a load that
	 * throws.
	 */
	protected boolean saved;

	protected Connection connection;
	protected Connection cachedConnection;
	protected Timestamp timestamp;
	protected String name;
	/**
	 * Together with savedRecordId, this is the key as last inserted, updated or loaded. Update
	 * binds these values as parameters 5 and 6 to find the row. For example, after load(7, "a")
	 * and setName("b"), update writes "b" into the row whose stored key is 7 and "a".
	 */
	protected String savedName;
	protected String insertSql;
	protected String updateSql;
	protected String deleteSql;
	/**
	 * All four SQL strings start as null and are built the first time the matching method needs
	 * them.
	 */
	protected String selectSql = null;
	protected Integer recordId;
	protected Integer savedRecordId;
	protected Integer count;

	public DbRecord5() {
		connection = null;
		detached = true;
		dirty = false;
		saved = false;
		insertSql = null;
		updateSql = null;
		deleteSql = null;
		cachedConnection = null;
	}

	public DbRecord5(Connection connection) {
		this.connection = connection;
		detached = false;
		dirty = false;
		saved = false;
		insertSql = null;
		updateSql = null;
		deleteSql = null;
		cachedConnection = null;
	}

	public java.lang.Integer getCount() {
		return count;
	}

	private String buildSelectSql() {
		StringBuffer sql = new StringBuffer(512);
		sql.append(StringDecoder.decode(""));
		sql.append(StringDecoder.decode(""));
		sql.append(StringDecoder.decode(""));
		return sql.toString();
	}

	public void setCount(java.lang.Integer count) {
		this.count = count;
		dirty = true;
	}

	private String buildInsertSql() {
		StringBuffer sql = new StringBuffer(512);
		sql.append(StringDecoder.decode(""));
		sql.append(StringDecoder.decode(""));
		sql.append(StringDecoder.decode(""));
		return sql.toString();
	}

	/**
	 * Copies the current row into the fields and records the key as the saved key. It leaves dirty
	 * and saved alone, because load sets those afterwards.
	 */
	public void populate(ResultSet rs) throws SQLException {
		recordId = new Integer(rs.getInt(StringDecoder.decode("")));
		savedRecordId = recordId;
		name = rs.getString(StringDecoder.decode(""));
		savedName = name;
		timestamp = rs.getTimestamp(StringDecoder.decode(""));
		count = new Integer(rs.getInt(""));
	}

	public void setTimestamp(java.sql.Timestamp timestamp) {
		this.timestamp = timestamp;
		dirty = true;
	}

	private String buildDeleteSql() {
		StringBuffer sql = new StringBuffer(512);
		sql.append(StringDecoder.decode(""));
		sql.append(StringDecoder.decode(""));
		return sql.toString();
	}

	public void clearDirty() {
		dirty = false;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Binds the current recordId and name as the key, not the saved key. It returns true once the
	 * statement runs, even if no row matched, and it does not change dirty.
	 */
	public boolean delete() throws SQLException {
		if (detached)
			return false;
		PreparedStatement stmt = null;
		if (connection == null)
			return false;
		if (deleteSql == null)
			deleteSql = buildDeleteSql();
try {
			stmt = connection.prepareStatement(deleteSql);
			if (recordId == null)
				stmt.setNull(1, Types.INTEGER);
			else
				stmt.setInt(1, recordId);
			if (name == null)
				stmt.setNull(2, Types.VARCHAR);
			else
				stmt.setString(2, name);
			stmt.executeUpdate();
			// The finally block closes the statement again. Closing an already closed JDBC
			// statement has no effect.
			stmt.close();}
		catch (SQLException ex) {
			throw ex;
		}
		finally{
try {
				if (stmt != null)
					stmt.close();}
			catch (SQLException ex) {}
		}
		saved = false;
		return true;
	}

	public void setName(java.lang.String name) {
		this.name = name;
		dirty = true;
	}

	/**
	 * Parameters 1 to 4 carry the new values and parameters 5 and 6 carry the saved key. If the
	 * statement throws, the saved key and the flags stay as they were.
	 */
	public boolean update() throws SQLException {
		if (detached)
			return false;
		PreparedStatement stmt = null;
		if (connection == null)
			return false;
		if (updateSql == null)
			updateSql = buildUpdateSql();
try {
			stmt = connection.prepareStatement(updateSql);
			if (recordId == null)
				stmt.setNull(1, Types.INTEGER);
			else
				stmt.setInt(1, recordId);
			if (name == null)
				stmt.setNull(2, Types.VARCHAR);
			else
				stmt.setString(2, name);
			if (timestamp == null)
				stmt.setNull(3, Types.TIMESTAMP);
			else
				stmt.setTimestamp(3, timestamp);
			if (count == null)
				stmt.setNull(4, Types.INTEGER);
			else
				stmt.setInt(4, count);
			// parameters 5 and 6 bind the last saved key values
			if (recordId == null)
				stmt.setNull(5, Types.INTEGER);
			else
				stmt.setInt(5, savedRecordId);
			if (name == null)
				stmt.setNull(6, Types.VARCHAR);
			else
				stmt.setString(6, savedName);
			stmt.executeUpdate();
			stmt.close();}
		catch (SQLException ex) {
			throw ex;
		}
		finally{
try {
				if (stmt != null)
					stmt.close();}
			catch (SQLException ex) {}
		}
		// Moving the saved key forward makes the next update or delete look for the row under its
		// new key.
		savedRecordId = recordId;
		savedName = name;
		saved = true;
		dirty = false;
		return true;
	}

	/**
	 * Binds the four fields in the same order as the first four parameters of update.
	 */
	public boolean insert() throws SQLException {
		if (detached)
			return false;
		PreparedStatement stmt = null;
		if (connection == null)
			return false;
try {
			if (insertSql == null)
				insertSql = buildInsertSql();
			stmt = connection.prepareStatement(insertSql);
			if (recordId == null)
				stmt.setNull(1, Types.INTEGER);
			else
				stmt.setInt(1, recordId);
			if (name == null)
				stmt.setNull(2, Types.VARCHAR);
			else
				stmt.setString(2, name);
			if (timestamp == null)
				stmt.setNull(3, Types.TIMESTAMP);
			else
				stmt.setTimestamp(3, timestamp);
			if (count == null)
				stmt.setNull(4, Types.INTEGER);
			else
				stmt.setInt(4, count);
			stmt.executeUpdate();
			stmt.close();}
		catch (SQLException ex) {
			throw ex;
		}
		finally{
try {
				if (stmt != null)
					stmt.close();}
			catch (SQLException ex) {}
		}
		saved = true;
		dirty = false;
		savedRecordId = recordId;
		savedName = name;
		return true;
	}

	/**
	 * Assigns all four fields without marking the record dirty. If insert throws, the fields keep
	 * these new values.
	 */
	public boolean insertWith(Integer _recordId, String _name,
			Timestamp _timestamp, Integer _count) throws SQLException {
		recordId = _recordId;
		name = _name;
		timestamp = _timestamp;
		count = _count;
		return insert();
	}

	/**
	 * Looks up the row by the key given as arguments, not by this record's fields. It returns
	 * whether a row was found, and in either case it marks the record saved and clean.
	 */
	public boolean load(Integer _recordId, String _name) throws SQLException {
		if (detached)
			return false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean finding = false;
		if (connection == null)
			return false;
		if (selectSql == null)
			selectSql = buildSelectSql();
try {
			stmt = connection.prepareStatement(selectSql);
			if (_recordId == null)
				stmt.setNull(1, Types.INTEGER);
			else
				stmt.setInt(1, _recordId);
			if (_name == null)
				stmt.setNull(2, Types.VARCHAR);
			else
				stmt.setString(2, _name);
			rs = stmt.executeQuery();
			// Only the first matching row is read. If no row matches, the fields keep their
			// previous values.
			if (rs.next()) {
				populate(rs);
				finding = true;
			}}
		catch (SQLException ex) {
			// On an SQL error the record is marked neither saved nor dirty, and then the exception
			// is rethrown.
			saved = false;
			dirty = false;
			throw ex;
		}
		finally{
try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();}
			catch (SQLException ex) {}
		}
		saved = true;
		dirty = false;
		return finding;
	}

	public java.sql.Timestamp getTimestamp() {
		return timestamp;
	}

	public java.lang.String getName() {
		return name;
	}

	public java.lang.Integer getRecordId() {
		return recordId;
	}

	public boolean isSaved() {
		return saved;
	}

	private String buildUpdateSql() {
		StringBuffer sql = new StringBuffer(512);
		sql.append(StringDecoder.decode(""));
		sql.append(StringDecoder.decode(""));
		sql.append(StringDecoder.decode(""));
		return sql.toString();
	}

	public void setRecordId(java.lang.Integer recordId) {
		this.recordId = recordId;
		dirty = true;
	}
}
