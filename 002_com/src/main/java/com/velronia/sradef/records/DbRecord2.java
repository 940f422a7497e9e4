package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class DbRecord2 extends ItemRecord {

	protected Connection connection;
	protected String selectSql = null;
	protected String updateSql, insertSql, deleteSql;
	protected boolean persisted;
	protected boolean detached;
	protected Integer slot;

	/**
	 * Is the record persisted to the database?
	 * @return Is the record persisted to the database?
	 */
	public boolean isPersisted() {
		return persisted;
	}

	/**
	 * Sets the values for the object and then inserts it into the data store 
	 * and returns true if the insertion is successful. 
	 */
	public boolean addRow(String text, String tag, String category,
			String detail, Integer level, String shortName, String label,
			Timestamp startTime, Timestamp endTime, Integer sequence,
			String summary) throws SQLException {
		this.text = text;
		this.tag = tag;
		this.category = category;
		this.detail = detail;
		this.level = level;
		this.shortName = shortName;
		this.label = label;
		this.startTime = startTime;
		this.endTime = endTime;
		this.sequence = sequence;
		this.summary = summary;
		return insert();
	}

	
	/**
	 * Loads a record from the datastore with the criteria provided.
	 * 
	 * 
	 * @returns <code>true</code> if a record was loaded as a result of the 
	 * 			search; <code>false</code> otherwise
	 */
	public boolean loadById(
		Integer id) throws SQLException {
		if (detached)
			return false;
	
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean retval = false;

		if (connection == null)
			return false;

		if (selectSql == null) {
			selectSql = buildSelectSql();
		}

		try {
			ps = connection.prepareStatement(selectSql);
			if (id == null)
				ps.setNull(1, java.sql.Types.INTEGER);
			else
				ps.setInt(1, id.intValue());

			rs = ps.executeQuery();
			if (rs.next()) {
				populate(rs);
				retval = true;
			}
		} catch (SQLException e) {
			persisted = false;
			dirty = false;
			throw e;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
			} catch (SQLException sqle) {
			}
		}
		persisted = true;
		dirty = false;

		return retval;
	}

	/**
	 * Populates the object with data from the ResultSet that is traversed outside 
	 * this method.
	 */
	public void populate(ResultSet rs) throws SQLException {
		rank = new Integer(rs.getInt(StringDecoder.decode("")));
		slot = rank;
		text = rs.getString(StringDecoder.decode(""));
		tag = rs.getString(StringDecoder.decode(""));
		category = rs.getString(StringDecoder.decode(""));
		detail = rs.getString(StringDecoder.decode(""));
		level = new Integer(rs.getInt(StringDecoder.decode("")));
		shortName = rs.getString(StringDecoder.decode(""));
		label = rs.getString(StringDecoder.decode(""));
		startTime = rs.getTimestamp(StringDecoder.decode(""));
		endTime = rs.getTimestamp(StringDecoder.decode(""));
		sequence = new Integer(rs.getInt(StringDecoder.decode("")));
		summary = rs.getString(StringDecoder.decode(""));
	}

	// ---------------------------------------------------------------------------
	/**
	 * A constructor that sets up the database connection.
	 */
	public DbRecord2(Connection connection) {
		this.insertSql = null; // Will be constructed when needed
		this.updateSql = null; // Will be constructed when needed
		this.deleteSql = null; // Will be constructed when needed

		this.connection = connection;
		this.detached = false;
		this.dirty = false;
		this.persisted = false;
	}

	/**
	 * For caching managers to see if the record needs to be re-written to the 
	 * data store.
	 *  
	 * @return <code>true</code> to indicate that the record needs to be 
	 * 		re-written to the data store.
	 */
	@Override
	public boolean isDirty() {
		return dirty;
	}

	// ---------------------------------------------------------------------------
	/**
	 * Inserts the record into the data store and reads back its key.
	 * @returns <code>true</code> if the database was successfully loaded with 
	 * 			a new record.
	 */
	public boolean insert() throws SQLException {
		if (detached)
			return false;
	
		PreparedStatement ps = null;

		if (connection == null)
			return false;

		try {
			connection.setAutoCommit(false);
			if (insertSql == null) {
				insertSql = buildInsertSql();
			}

			ps = connection.prepareStatement(insertSql);

			if (text == null)
				ps.setNull(1, java.sql.Types.VARCHAR);
			else
				ps.setString(1, text);

			if (tag == null)
				ps.setNull(2, java.sql.Types.VARCHAR);
			else
				ps.setString(2, tag);

			if (category == null)
				ps.setNull(3, java.sql.Types.VARCHAR);
			else
				ps.setString(3, category);

			if (detail == null)
				ps.setNull(4, java.sql.Types.VARCHAR);
			else
				ps.setString(4, detail);

			if (level == null)
				ps.setNull(5, java.sql.Types.INTEGER);
			else
				ps.setInt(5, level.intValue());

			if (shortName == null)
				ps.setNull(6, java.sql.Types.VARCHAR);
			else
				ps.setString(6, shortName);

			if (label == null)
				ps.setNull(7, java.sql.Types.VARCHAR);
			else
				ps.setString(7, label);

			if (startTime == null)
				ps.setNull(8, java.sql.Types.TIMESTAMP);
			else
				ps.setTimestamp(8, startTime);

			if (endTime == null)
				ps.setNull(9, java.sql.Types.TIMESTAMP);
			else
				ps.setTimestamp(9, endTime);

			if (sequence == null)
				ps.setNull(10, java.sql.Types.INTEGER);
			else
				ps.setInt(10, sequence.intValue());

			if (summary == null)
				ps.setNull(11, java.sql.Types.VARCHAR);
			else
				ps.setString(11, summary);

			ps.executeUpdate();
			ps.close();
			persisted = true;
			dirty = false;
			String sql = StringDecoder.decode("");
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				rank = new Integer(rs.getInt(1));
			}
			rs.close();
			stmt.close();
			slot = rank;
			connection.commit();
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			connection.rollback();
			connection.setAutoCommit(true);
			throw e;
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException sqle) {
			}
		}

		return true;
	}

	/**
	 * Deletes the object from the data store by its key and returns 
	 * <code>true</code> once the statement has run. 
	 * 
	 * @returns <code>true</code> if the delete was run; false otherwise
	 */
	public boolean delete() throws SQLException {
		if (detached)
			return false;

		PreparedStatement ps = null;

		if (connection == null)
			return false;

		if (deleteSql == null) {
			deleteSql = buildDeleteSql();
		}

		try {
			ps = connection.prepareStatement(deleteSql);
			if (rank == null)
				ps.setNull(1, java.sql.Types.INTEGER);
			else
				ps.setInt(1, rank.intValue());

			ps.executeUpdate();
			ps.close();
			persisted = false;
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException sqle) {
			}
		}

		return true;
	}

	// ---------------------------------------------------------------------------
	protected String buildInsertSql() {
		StringBuffer sbInsertSql = new StringBuffer(512);
		sbInsertSql.append(StringDecoder.decode(""));
		sbInsertSql.append(StringDecoder.decode(""));
		sbInsertSql.append(StringDecoder.decode(""));
		return sbInsertSql.toString();
	}

	// ---------------------------------------------------------------------------
	protected String buildDeleteSql() {
		StringBuffer sbDeleteSql = new StringBuffer(512);
		sbDeleteSql.append(StringDecoder.decode(""));
		sbDeleteSql.append(StringDecoder.decode(""));
		return sbDeleteSql.toString();
	}

	// ---------------------------------------------------------------------------
	protected String buildUpdateSql() {
		StringBuffer sbUpdateSql = new StringBuffer(512);
		sbUpdateSql.append(StringDecoder.decode(""));
		sbUpdateSql.append(StringDecoder.decode(""));
		sbUpdateSql
				.append(StringDecoder.decode(""));
		return sbUpdateSql.toString();
	}

	public DbRecord2() {
		this.insertSql = null; // Will be constructed when needed
		this.updateSql = null; // Will be constructed when needed
		this.deleteSql = null; // Will be constructed when needed

		this.connection = null;
		this.detached = true;
		this.dirty = false;
		this.persisted = false;
	}

	// ---------------------------------------------------------------------------
	protected String buildSelectSql() {
		StringBuffer sbSelectSql = new StringBuffer(512);
		sbSelectSql
				.append(StringDecoder.decode(""));
		sbSelectSql.append(StringDecoder.decode(""));
		sbSelectSql.append(StringDecoder.decode(""));
		return sbSelectSql.toString();
	}

	/**
	 * Updates the record in the datastore.
	 * @return <code>true</code> if the update was successful; <code>false</code> 
	 * 			otherwise
	 */
	public boolean update() throws SQLException {
		if (detached)
			return false;

		PreparedStatement ps = null;

		if (connection == null)
			return false;

		if (updateSql == null) {
			updateSql = buildUpdateSql();
		}

		try {

			ps = connection.prepareStatement(updateSql);
			if (text == null)
				ps.setNull(1, java.sql.Types.VARCHAR);
			else
				ps.setString(1, text);

			if (tag == null)
				ps.setNull(2, java.sql.Types.VARCHAR);
			else
				ps.setString(2, tag);

			if (category == null)
				ps.setNull(3, java.sql.Types.VARCHAR);
			else
				ps.setString(3, category);

			if (detail == null)
				ps.setNull(4, java.sql.Types.VARCHAR);
			else
				ps.setString(4, detail);

			if (level == null)
				ps.setNull(5, java.sql.Types.INTEGER);
			else
				ps.setInt(5, level.intValue());

			if (shortName == null)
				ps.setNull(6, java.sql.Types.VARCHAR);
			else
				ps.setString(6, shortName);

			if (label == null)
				ps.setNull(7, java.sql.Types.VARCHAR);
			else
				ps.setString(7, label);

			if (startTime == null)
				ps.setNull(8, java.sql.Types.TIMESTAMP);
			else
				ps.setTimestamp(8, startTime);

			if (endTime == null)
				ps.setNull(9, java.sql.Types.TIMESTAMP);
			else
				ps.setTimestamp(9, endTime);

			if (sequence == null)
				ps.setNull(10, java.sql.Types.INTEGER);
			else
				ps.setInt(10, sequence.intValue());

			if (summary == null)
				ps.setNull(11, java.sql.Types.VARCHAR);
			else
				ps.setString(11, summary);

			// The row is matched by the key it was loaded or inserted with
			if (rank == null)
				ps.setNull(12, java.sql.Types.INTEGER);
			else
				ps.setInt(12, slot);

			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException sqle) {
			}
		}
		slot = rank;
		persisted = true;
		dirty = false;
		return true;
	}

}
