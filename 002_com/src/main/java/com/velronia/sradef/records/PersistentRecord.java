/*
 * Maps a record to one database row through JDBC, using SQL text obtained from StringDecoder that
 * is built on first use and then cached in a field. load runs the select with the id as its only
 * parameter and fills the fields through populate. insert binds five columns, reads an id back
 * with a second query and commits both in one transaction. update binds the same five columns plus
 * a key, and delete binds the id. Each database method returns false without touching the database
 * when the record is detached or has no connection.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import unnamed.StringDecoder;

public class PersistentRecord extends BaseRecord {

	/**
	 * Each SQL text starts null, is built once by the matching build method on first use, and is
	 * then reused for later calls.
	 */
	protected String selectSql = null, deleteSql, updateSql, insertSql = null;
	protected Connection connection;
	/**
	 * detached is set only by the no-argument constructor. persisted becomes true after load,
	 * update or insert and false after delete.
	 */
	protected boolean persisted, detached;

	public PersistentRecord() {
		persisted = modified = false;
		// without a connection the record never touches the database
		detached = true;
		insertSql = updateSql = deleteSql = null;
		connection = null;
	}

	/**
	 * A null conn is accepted here, and each database method then returns false through its own
	 * null check.
	 */
	public PersistentRecord(Connection conn) {
		persisted = detached = false;
		modified = false;
		insertSql = updateSql = deleteSql = null;
		connection = conn;
	}

	/**
	 * Subclasses may override the build methods, but an override must keep the parameter positions
	 * that the matching database method binds.
	 */
	protected String buildSelectSql() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	protected String buildDeleteSql() {
		StringBuffer sb = new StringBuffer(512); 
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));

		return sb.toString();
	}

	protected String buildUpdateSql() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));

		return sb.toString();
	}

	protected String buildInsertSql() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));

		return sb.toString();
	}

	/**
	 * Reads the current row by column label and copies id into savedId so a later update targets
	 * this row. A SQL NULL id or count becomes 0, because getInt returns 0 for NULL.
	 */
	public void populate(ResultSet results) throws SQLException {
		id = new Integer(results.getInt(StringDecoder.decode("")));
		savedId = id;
		name = results.getString(StringDecoder.decode(""));
		label = results.getString(StringDecoder.decode(""));
		description = results.getString(StringDecoder.decode(""));
		count = new Integer(results.getInt(StringDecoder.decode("")));
		updatedAt = results.getTimestamp(StringDecoder.decode(""));
	}

	public boolean isPersisted() {
		return persisted;
	}

	/**
	 * Assigns the five fields directly, so modified is not raised, and returns insert's result. On
	 * a detached record the fields are still set, but nothing is written.
	 */
	public boolean setValues(String name, String label, String desc, 
	        Integer count, Timestamp updatedAt) throws SQLException {
		this.name = name;
		this.label = label;
		this.description = desc;
		this.count = count;
		this.updatedAt = updatedAt;

		return insert();

	}

	@Override
	public boolean isModified() {
		return modified;
	}

	/**
	 * Returns true only when a row matched. On SQLException both flags are cleared and the
	 * exception is rethrown; otherwise persisted is set true even when no row matched.
	 */
	public boolean load(Integer id) throws SQLException {
		if (detached) {
			return false;
		}

		PreparedStatement ps = null;
		ResultSet results = null;
		boolean returnValue = false;

		if (connection == null) {
			return false;
		}

		// prepare the template
		if (selectSql == null) {
			selectSql = buildSelectSql();
		}

		try {
			// create a prepared statement
			ps = connection.prepareStatement(selectSql);

			if (id == null) {
				ps.setNull(1, java.sql.Types.INTEGER);
			} else {
				ps.setInt(1, id.intValue());
			}

			results = ps.executeQuery();

			// Only the first row is read, and any further rows are ignored.
			if (results.next()) {
				this.populate(results);
				returnValue = true;
			}
		} catch (SQLException ex) {
			persisted = false;
			modified = false;
			throw ex;
		} finally {
			// Close failures are swallowed so they cannot replace the query's result or its
			// exception.
			try {
				if (results != null) {
					results.close();
					results = null;
				}
				if (ps != null) {
					ps.close();
					ps = null;
				}
			} catch (SQLException ex) {
			}
		}

		persisted = true;
		modified = false;

		return returnValue;

	}

	/**
	 * Returns true after the statement runs, even when no row was affected, because the count from
	 * executeUpdate is not checked.
	 */
	public boolean delete() throws SQLException {
		if (detached) {
			return false;
		}

		PreparedStatement ps = null;

		if (connection == null) {
			return false;
		}

		// prepare the template
		if (deleteSql == null) {
			deleteSql = buildDeleteSql();
		}

		try {
			// create a prepared statement
			ps = connection.prepareStatement(deleteSql);

			if (id == null) {
				ps.setNull(1, java.sql.Types.INTEGER);
			} else {
				ps.setInt(1, id.intValue());
			}
			ps.executeUpdate();
			// The statement is closed here and again in finally, and closing an already closed
			// JDBC statement has no effect.
			ps.close();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException ex) {
			}
		}
		persisted = false;

		return true;
	}

	/**
	 * Binds name, label, description, count and updatedAt as parameters one to five, so the SQL
	 * from buildUpdateSql must use that order, with the row key sixth.
	 */
	public boolean update() throws SQLException {
		if (detached) {
			return false;
		}

		PreparedStatement ps = null;

		if (connection == null) {
			return false;
		}

		// prepare the template
		if (updateSql == null) {
			updateSql = buildUpdateSql();
		}

		try {
			// create a prepared statement
			ps = connection.prepareStatement(updateSql);

			if (name == null) {
				ps.setNull(1, java.sql.Types.VARCHAR);
			} else {
				ps.setString(1, name);
			}

			if (label == null) {
				ps.setNull(2, java.sql.Types.VARCHAR);
			} else {
				ps.setString(2, label);
			}

			if (description == null) {
				ps.setNull(3, java.sql.Types.VARCHAR);
			} else {
				ps.setString(3, description);
			}

			if (count == null) {
				ps.setNull(4, java.sql.Types.INTEGER);
			} else {
				ps.setInt(4, count.intValue());
			}

			if (updatedAt == null) {
				ps.setNull(5, java.sql.Types.TIMESTAMP);
			} else {
				ps.setTimestamp(5, updatedAt);
			}

			// the row is matched by the id it was loaded or saved with
			if (id == null) {
				ps.setNull(6, java.sql.Types.INTEGER);
			} else {
				ps.setInt(6, savedId.intValue());
			}

			ps.executeUpdate();
			ps.close();

		} catch (SQLException ex) {
			throw ex;
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException ex) {
			}
		}
		// From here on the stored row is known by the current id, so a later update matches it.
		savedId = id;

		persisted = true;
		modified = false;

		return true;
	}

	public boolean insert() throws SQLException {
		if (detached) {
			return false;
		}

		PreparedStatement ps = null;
		ResultSet rs = null;

		if (connection == null) {
			return false;
		}

		try {
			// Auto-commit is turned off so the insert and the id read are committed together by
			// the commit below.
			connection.setAutoCommit(false);

			// prepare the template
			if (insertSql == null) {
				insertSql = buildInsertSql();
			}

			// create a prepared statement
			ps = connection.prepareStatement(insertSql);
			if (name == null) {
				ps.setNull(1, java.sql.Types.VARCHAR);
			} else {
				ps.setString(1, name);
			}

			if (label == null) {
				ps.setNull(2, java.sql.Types.VARCHAR);
			} else {
				ps.setString(2, label);
			}

			if (description == null) {
				ps.setNull(3, java.sql.Types.VARCHAR);
			} else {
				ps.setString(3, description);
			}

			if (count == null) {
				ps.setNull(4, java.sql.Types.INTEGER);
			} else {
				ps.setInt(4, count.intValue());
			}

			if (updatedAt == null) {
				ps.setNull(5, java.sql.Types.TIMESTAMP);
			} else {
				ps.setTimestamp(5, updatedAt);
			}
			ps.executeUpdate();
			ps.close();

			persisted = true;
			modified = false;

			// load the id from the DB
			String sql = StringDecoder.decode("");
			Statement st = connection.createStatement();
			rs = st.executeQuery(sql);
			// If the query returns no row, id keeps its earlier value, which savedId then copies.
			if (rs.next()) {
				id = new Integer(rs.getInt(1));
			}

			rs.close();
			st.close();

			savedId = id;
			connection.commit();
			connection.setAutoCommit(true);
		} catch (SQLException ex) {
			// Rollback runs before auto-commit is restored. If rollback itself throws, that
			// exception propagates instead of ex.
			this.connection.rollback();
			this.connection.setAutoCommit(true);
			throw ex;
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException ex) {
			}
		}
		return true;
	}
}
