/*
 * Maps one database row, identified by a string key plus an integer id, to seven fields and keeps
 * it in step with the table through load, insert, update and delete. Each operation builds its SQL
 * text on first use, caches it in the matching field, then binds fields to positional parameters
 * on the connection given at construction. Setters mark the record dirty, and a successful insert
 * or update clears that flag. Insert, update, load and fill also record the key and id last read
 * or written, so a later update can still find the row after either is changed. Records built
 * without a connection are read-only, and every database method then returns false.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class DbRecord {
	/**
	 * Statement texts, null until the first call that needs one builds and stores it, then reused
	 * for the life of this object.
	 */
	protected String querySql;
	protected String deleteSql;
	protected String updateSql;
	protected String insertSql;
	/**
	 * Key as last loaded or written; update binds it with savedRecordId to locate the stored row.
	 */
	protected String savedKey;
	protected Connection altConnection;
	protected Connection connection;
	protected Integer recordId;
	protected String keyName;
	protected Integer savedRecordId;
	protected Timestamp timestamp;
	protected String description;
	protected Integer status;
	protected Integer ownerId;
	protected Integer rank;
	/**
	 * Set true by the no-argument constructor; checked first by every database method.
	 */
	protected boolean readOnly;
	/**
	 * Set by each setter, cleared by markClean and by load, insert or update.
	 */
	protected boolean dirty;
	protected boolean persisted;

	public void setDescription(String description) {
		this.description = description;
		this.dirty = true;
	}

	/**
	 * Deletes the row matching the current key and id, not the saved ones, and returns true once
	 * the statement runs, whatever number of rows it removed.
	 */
	public boolean delete() throws SQLException {
		if (readOnly) {
			return false;
		}
		PreparedStatement pstmt = null;
		if ( this.connection == null ) {
			return false;
		}
		if ( this.deleteSql == null ) {
			this.deleteSql = buildDeleteSql();
		}
		try {
			pstmt = this.connection.prepareStatement(this.deleteSql);
			// Parameter 1 is the key and 2 the id; nulls are bound with the java.sql.Types codes
			// for VARCHAR (12) and INTEGER (4).
			if (this.keyName == null) {
				pstmt.setNull(1, 12);
			} else {
				pstmt.setString(1, this.keyName);
			}
			if (this.recordId == null) {
				pstmt.setNull(2, 4);
			} else {
				pstmt.setInt(2, this.recordId.intValue());
			}
			pstmt.executeUpdate();
			pstmt.close();
			this.persisted = false;
			return true;
		} catch ( SQLException ex ) {
			throw ex;
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch ( SQLException ex2 ) {
				;
			}
		}
	}

	/**
	 * Fills this record from the first row matching the given key and id and returns whether one
	 * was found; any further matching rows are ignored.
	 */
	public boolean load(String keyName, Integer recordId) throws SQLException {
		if (readOnly) {
			return false;
		}

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean result = false;
		if ( this.connection == null ) {
			return false;
		}
		if ( this.querySql == null ) {
			this.querySql = buildQuerySql();
		}
		try {
			pstmt = this.connection.prepareStatement(this.querySql);
			if (keyName == null) {
				pstmt.setNull(1, 12);
			} else {
				pstmt.setString(1, keyName);
			}
			if (recordId == null) {
				pstmt.setNull(2, 4);
			} else {
				pstmt.setInt(2, recordId.intValue());
			}
			rs = pstmt.executeQuery();
			if (rs.next()) {
				fill(rs);
				result = true;
			}
		} catch ( SQLException ex ) {
			// On a database error both flags are cleared before the exception is rethrown.
			this.persisted = false;
			this.dirty = false;
			throw ex;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch ( SQLException ex2 ) {
			}

		}

		this.persisted = true;
		this.dirty = false;
		return result;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
		this.dirty = true;
	}

	/**
	 * Copies one result row into the seven fields by column name and mirrors key and id into the
	 * saved copies, so a following update addresses this row. getInt gives 0 for SQL NULL, so id,
	 * owner, status and rank are never null afterwards.
	 */
	public void fill(ResultSet rs) throws SQLException {
		this.keyName = rs.getString("");
		this.savedKey = this.keyName;
		this.recordId = new Integer(rs.getInt(StringDecoder.decode("")));
		this.savedRecordId = this.recordId;
		this.ownerId = new Integer(rs.getInt(""));
		this.description = rs.getString(StringDecoder.decode(""));
		this.status = new Integer(rs.getInt(""));
		this.timestamp = rs.getTimestamp(StringDecoder.decode(""));
		this.rank = new Integer(rs.getInt(""));
	}

	public String getDescription() {
		return description;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
		this.dirty = true;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
		this.dirty = true;
	}

	public Integer getRank() {
		return rank;
	}

	/**
	 * Clears only the dirty flag; persisted and the saved identity stay as they are.
	 */
	public void markClean() {
		this.dirty = false;
	}

	/**
	 * Binds parameters 1 to 7 in the order key, id, owner, description, status, timestamp, rank,
	 * so the insert text must list its columns in that order.
	 */
	public boolean insert() throws SQLException {
		if (readOnly) {
			return false;
		}
		PreparedStatement pstmt = null;
		if ( this.connection == null ) {
			return false;
		}

		try {
			if ( this.insertSql == null ) {
				this.insertSql = buildInsertSql();
			}

			pstmt = this.connection.prepareStatement(this.insertSql);

			if (this.keyName == null) {
				pstmt.setNull(1, 12);
			} else {
				pstmt.setString(1, this.keyName);
			}

			if (this.recordId == null) {
				pstmt.setNull(2, 4);
			} else {
				pstmt.setInt(2, this.recordId.intValue());
			}

			if (this.ownerId == null) {
				pstmt.setNull(3, 4);
			} else {
				pstmt.setInt(3, this.ownerId.intValue());
			}

			if (this.description == null) {
				pstmt.setNull(4, 1);
			} else {
				pstmt.setString(4, this.description);
			}

			if (this.status == null) {
				pstmt.setNull(5, 4);
			} else {
				pstmt.setInt(5, this.status.intValue());
			}

			if (this.timestamp == null) {
				// 93 is the java.sql.Types code for TIMESTAMP.
				pstmt.setNull(6, 93);
			} else {
				pstmt.setTimestamp(6, this.timestamp);
			}

			if (this.rank == null) {
				pstmt.setNull(7, 4);
			} else {
				pstmt.setInt(7, this.rank.intValue());
			}

			pstmt.executeUpdate();
			pstmt.close();
			this.persisted = true;
			this.dirty = false;
			this.savedKey = this.keyName;
			this.savedRecordId = recordId;

			return true;
		} catch ( SQLException ex ) {
			throw ex;
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch ( SQLException ex2 ) {
				;
			}
		}
	}

	public boolean isDirty() {
		return this.dirty;
	}

	public void setStatus(Integer status) {
		this.status = status;
		this.dirty = true;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public boolean isPersisted() {
		return this.persisted;
	}

	public void setOwnerId(Integer ownerId) {
		this.ownerId = ownerId;
		this.dirty = true;
	}

	/*
   * Simple getter and setters....
   */
	public Integer getOwnerId() {
		return ownerId;
	}

	public Integer getRecordId() {
		return recordId;
	}

	public Integer getStatus() {
		return status;
	}

	/**
	 * Binds the same seven values as insert, then the saved key and id as parameters 8 and 9, so
	 * the row is found by its identity at the last load or write. Example: load key A id 5, call
	 * setRecordId(6), then update, and the stored id changes from 5 to 6. When recordId is set,
	 * the saved id must already be set by load, fill, insert or update, since it is unboxed.
	 */
	public boolean update() throws SQLException {
		if (readOnly) {
			return false;
		}
		PreparedStatement pstmt = null;
		if ( this.connection == null ) {
			return false;
		}
		if ( this.updateSql == null ) {
			this.updateSql = buildUpdateSql();
		}

		try {
			pstmt = this.connection.prepareStatement(updateSql);

			if (this.keyName == null) {
				pstmt.setNull(1, 12);
			} else {
				pstmt.setString(1, this.keyName);
			}

			if (this.recordId == null) {
				pstmt.setNull(2, 4);
			} else {
				pstmt.setInt(2, this.recordId.intValue());
			}

			if (this.ownerId == null) {
				pstmt.setNull(3, 4);
			} else {
				pstmt.setInt(3, this.ownerId.intValue());
			}

			if (this.description == null) {
				pstmt.setNull(4, 1);
			} else {
				pstmt.setString(4, this.description);
			}

			if (this.status == null) {
				pstmt.setNull(5, 4);
			} else {
				pstmt.setInt(5, this.status.intValue());
			}

			if (this.timestamp == null) {
				pstmt.setNull(6, 93);
			} else {
				pstmt.setTimestamp(6, this.timestamp);
			}

			if (this.rank == null) {
				pstmt.setNull(7, 4);
			} else {
				pstmt.setInt(7, this.rank.intValue());
			}

			if (this.keyName == null) {
				pstmt.setNull(8, 12);
			} else {
				pstmt.setString(8, this.savedKey);
			}

			if (this.recordId == null) {
				pstmt.setNull(9, 4);
			} else {
				pstmt.setInt(9, this.savedRecordId.intValue());
			}

			pstmt.executeUpdate();
			pstmt.close();

			// The saved identity moves to the new key and id, so the next update targets the row
			// just written.
			this.savedKey = this.keyName;
			this.savedRecordId = this.recordId;
			this.persisted = true;
			this.dirty = false;

			return true;
		} catch ( SQLException ex ) {
			throw ex;
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch ( SQLException ex2 ) {
				;
			}
		}
	}

	/**
	 * Without a connection the record is read-only and serves only as a value holder filled by
	 * fill or the setters.
	 */
	public DbRecord() {
		this.querySql = null;
		this.deleteSql = null;
		this.updateSql = null;
		this.insertSql = null;
		this.altConnection = null;
		this.connection = null;
		this.readOnly = true;
		this.dirty = false;
		this.persisted = false;
	}

	/**
	 * Writable record on the given connection, which this class uses but never closes.
	 */
	public DbRecord(Connection connection) {
		this.querySql = null;
		this.deleteSql = null;
		this.updateSql = null;
		this.insertSql = null;
		this.altConnection = null;
		this.connection = connection;
		this.readOnly = false;
		this.dirty = false;
		this.persisted = false;
	}

	/**
	 * Overwrites all seven fields without marking dirty, then inserts; the fields keep the new
	 * values even when insert returns false or throws.
	 */
	public boolean insertValues(String keyName, Integer recordId , Integer ownerId , String description , Integer status , Timestamp timestamp , Integer rank )
			throws SQLException {

		this.keyName = keyName;
		this.recordId = recordId;
		this.ownerId = ownerId;
		this.description = description;
		this.status = status;
		this.timestamp = timestamp;
		this.rank = rank;

		boolean m = insert();
		return m;
	}

	public void setRecordId(Integer recordId) {
		this.recordId = recordId;
		this.dirty = true;
	}

	/**
	 * Joins three decoded fragments; the result must take the key as parameter 1 and the id as
	 * parameter 2, as load binds them.
	 */
	private String buildQuerySql() {
		StringBuffer buf = new StringBuffer(512);
		buf.append(StringDecoder.decode(""));
		buf.append(StringDecoder.decode(""));
		buf.append(StringDecoder.decode(""));
		return buf.toString();
	}

	/**
	 * The result must take seven new values followed by the saved key and id, nine parameters in
	 * all.
	 */
	private String buildUpdateSql() {
		StringBuffer buf = new StringBuffer(512);
		buf.append(StringDecoder.decode(""));
		buf.append(StringDecoder.decode(""));
		buf.append(StringDecoder.decode(""));
		return buf.toString();
	}

	/**
	 * The result must take the key and id as its two parameters.
	 */
	private String buildDeleteSql() {
		StringBuffer buf = new StringBuffer(512);
		buf.append(StringDecoder.decode(""));
		buf.append(StringDecoder.decode(""));
		return buf.toString();
	}

	/**
	 * The result must take the seven values in the order insert binds them.
	 */
	private String buildInsertSql() {
		StringBuffer buf = new StringBuffer(512);
		buf.append(StringDecoder.decode(""));
		buf.append(StringDecoder.decode(""));
		buf.append(StringDecoder.decode(""));
		return buf.toString();
	}
}
