/*
 * Persists one record's position, key, value and path through JDBC, using fields inherited from
 * RecordData. Each SQL text is built on first use by a build*Sql method and cached in its field,
 * so subclasses can override the builders. A record made without a connection is disabled, and
 * insert, update, delete and loadById then return false. Otherwise they bind fields to positional
 * parameters and set the saved and dirty flags. insert runs as one transaction with a read-back of
 * the new id into parentId and count.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import unnamed.StringDecoder;

public class SqlRecord extends RecordData {

	/**
	 * When this is null, every persistence call returns false even if the record is not disabled.
	 */
	protected Connection connection = null;
	/**
	 * Each SQL text stays null until its operation first runs, then is reused.
	 */
	protected String insertSql = null;
	protected String updateSql = null;
	protected String deleteSql = null;
	protected String selectSql = null;

	/**
	 * Set after a successful insert, update or load and cleared by delete; loadById sets it even
	 * when no row matched.
	 */
	protected boolean saved;
	protected boolean disabled;

	public SqlRecord ( Connection c ) {
		this.disabled   = false;
		this.connection = c;
		dirty = false;
		saved = false;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Creates a disabled record, so every persistence method on it returns false.
	 */
	public SqlRecord ( ) {
		this.disabled   = true;
		this.connection = null;
		dirty = false;
		saved = false;
	}

	public boolean insert() throws SQLException {
		if ( disabled )
			return false;
		PreparedStatement ps = null;

		if ( connection == null )
			return false;

		try {
			// Auto-commit is turned off so the insert and the id read-back commit together; it is
			// restored on both the success and failure paths.
			connection.setAutoCommit( false );

			if ( insertSql == null )
				insertSql = buildInsertSql();

			ps = connection.prepareStatement( insertSql );

			// Bind order is 1 position, 2 key, 3 value, 4 path; a null field is bound with an
			// explicit SQL type.
			if ( position == null )
				ps.setNull(1, Types.INTEGER );
			else
				ps.setInt( 1, position.intValue() );

			if ( key == null )
				ps.setNull(2, Types.VARCHAR );
			else
				ps.setString( 2, key );

			if ( value == null )
				ps.setNull( 3, Types.VARCHAR );
			else
				ps.setString( 3, value );

			if ( path == null )
				ps.setNull( 4, Types.VARCHAR );
			else
				ps.setString( 4, path );
			ps.executeUpdate();
			ps.close();
			saved = true;
			dirty = false;

			// read back the id of the row just inserted
			String query = StringDecoder.decode("");

			// The first column of the first result row becomes parentId; with no row, parentId
			// keeps its previous value.
			Statement  stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			if (rs.next()) {
				parentId = new Integer( rs.getInt(1) );
			}

			rs.close();
			stmt.close();
			count = parentId;

			connection.commit();
			connection.setAutoCommit( true );		} catch (SQLException e) {
			// Undoes the insert before rethrowing, so a failed insert leaves no row.
			connection.rollback();
			connection.setAutoCommit( true );
			throw e;
		} finally {
			try {
				// Errors while closing are swallowed so they cannot hide the exception already
				// being thrown.
				if ( ps != null )
					ps.close();
			} catch (SQLException e2 ) {
			}
		}
		return true;
	}

	public boolean update() throws SQLException {
		if ( disabled )
			return false;
		PreparedStatement ps = null;
		if ( connection == null )
			return false;

		try {
			if ( updateSql == null )
				updateSql = buildUpdateSql();

			// Uses the same four parameters as insert plus the record id in slot 5. There is no
			// transaction handling here, so committing follows the connection's auto-commit
			// setting.
			ps = connection.prepareStatement( updateSql );

			if ( position == null )
				ps.setNull( 1, Types.INTEGER );
			else
				ps.setInt( 1, this.position );

			if ( key == null )
				ps.setNull( 2, Types.VARCHAR );
			else
				ps.setString( 2, this.key );
			if ( value == null )
				ps.setNull( 3, Types.VARCHAR );
			else
				ps.setString( 3, this.value );

			if ( path == null )
				ps.setNull( 4, Types.VARCHAR );
			else
				ps.setString( 4, this.path );
			if ( parentId == null )
				ps.setNull( 5, Types.INTEGER );
			else
				ps.setInt( 5, count.intValue() );
			ps.executeUpdate();
			ps.close();

			count = parentId;
			saved = true;
			dirty = false;		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if ( ps != null )
					ps.close();
			} catch (SQLException e2 ) {
			}
		}
		return true;
	}

	public boolean delete() throws SQLException {
		if ( disabled )
			return false;

		PreparedStatement ps = null;
		if ( connection == null )
			return false;

		try {
			if ( deleteSql == null )
				deleteSql = buildDeleteSql();

			ps = connection.prepareStatement( deleteSql );
			// The only parameter is the record id.
			if ( parentId == null )
				ps.setNull( 1, Types.INTEGER );
			else
				ps.setInt( 1, this.parentId );

			ps.executeUpdate();
			ps.close();

			// Only saved is cleared; dirty and the field values stay as they were.
			saved = false;		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if ( ps != null )
					ps.close();
			} catch (SQLException e2 ) {
			}
		}
		return true;
	}

	/**
	 * Returns true only when a row matched, after filling the fields from that first row through
	 * readRow.
	 */
	public boolean loadById( Integer id ) throws SQLException {
		if ( disabled )
			return false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean status = false;

		if ( connection == null )
			return false;

		if ( selectSql == null )
			selectSql = buildSelectSql();

		try {
			ps = connection.prepareStatement( selectSql );
			if ( id == null )
				ps.setNull( 1, Types.INTEGER );
			else
				ps.setInt( 1, id.intValue() );
			rs = ps.executeQuery();
			if ( rs.next() ) {
				readRow( rs );
				status = true;
			}
		} catch (SQLException e) {
			// Both flags are cleared before the exception is rethrown.
			saved = false;
			dirty = false;
			throw e;
		} finally {
			try {
				if ( rs != null )
					rs.close();
				if ( ps != null )
					ps.close();
			} catch (SQLException e2 ) {
			}
		}
		saved = true;
		dirty = false;
		return status;
	}

	/**
	 * Its text is assembled from decoded pieces at runtime.
	 */
	protected String buildInsertSql() {
		StringBuffer sb = new StringBuffer( 512 );
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	protected String buildUpdateSql() {
		StringBuffer sb = new StringBuffer( 512 );
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	protected String buildDeleteSql() {
		StringBuffer sb = new StringBuffer( 512 );
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	protected String buildSelectSql() {
		StringBuffer sb = new StringBuffer( 512 );
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	public boolean isSaved() {
		return saved;
	}

	/**
	 * Columns are read by name. getInt returns 0 for SQL NULL, so parentId, count and position are
	 * never null after a load.
	 */
	public void readRow(ResultSet rs) throws SQLException {
		this.parentId = new Integer( rs.getInt(StringDecoder.decode("")));
		this.count = this.parentId;
		position = new Integer( rs.getInt(StringDecoder.decode("")));
		this.key = rs.getString(StringDecoder.decode(""));
		this.value = rs.getString(StringDecoder.decode(""));
		this.path = rs.getString(StringDecoder.decode(""));
	}

	/**
	 * Overwrites the four persisted fields before calling insert, so they stay changed even when
	 * insert returns false.
	 */
	public boolean insertWith( Integer thePosition, String theKey, String theValue, String thePath ) throws SQLException {
		this.position = thePosition;
		this.key= theKey;
		this.value = theValue;
		this.path = thePath;
		return insert();
	}

}
