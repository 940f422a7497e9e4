/*
 * Keeps one ACCESS_LOG row in the fields inherited from VOACCESS_LOG and moves it to and from the
 * database over a JDBC connection. insert binds 19 column values in a fixed order, then runs a
 * second query for the generated ID, all in one manual transaction. post rewrites the row, delete
 * removes it by ID, and fetchByPk loads a row through fillFromResultSet. Each SQL text is built
 * once by its get*String method and cached in a field. Only the connection constructor turns off
 * readOnly; an instance made with the no-argument constructor returns false from all four database
 * methods without touching the database.
 */
package com.velronia.wefmanager.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

/**
 * Data access object (DAO) for table ACCESS_LOG.
 */
public class DaoACCESS_LOG extends VOACCESS_LOG {

	/**
	 * Sets all column values and inserts the record
	 */
	public boolean insert(Integer _VER, Timestamp _DATE_ADDED, String _FILE_TYPE, String _TLF,
			String _EVENT_STR, String _USER_ID, String _IP_ADDRESS, String _SOURCE,
			String _SRC_FILE_PATH, String _SRC_FILE_NAME, String _SRC_FILE_PATH_LC,
			String _SRC_FILE_NAME_LC, Integer _SRC_HASH, String _DEST_FILE_PATH,
			String _DEST_FILE_NAME, String _DEST_FILE_PATH_LC, String _DEST_FILE_NAME_LC,
			Integer _DEST_HASH, String _DESCRIP) throws SQLException {
		
		// Copies every column except ID into the inherited fields, so insert() and any later
		// post() see these values; ID is left for insert() to fill from the database.
		VER = _VER;
		DATE_ADDED = _DATE_ADDED;
		FILE_TYPE = _FILE_TYPE;
		TLF = _TLF;
		EVENT_STR = _EVENT_STR;
		USER_ID = _USER_ID;
		IP_ADDRESS = _IP_ADDRESS;
		SOURCE = _SOURCE;
		SRC_FILE_PATH = _SRC_FILE_PATH;
		SRC_FILE_NAME = _SRC_FILE_NAME;
		SRC_FILE_PATH_LC = _SRC_FILE_PATH_LC;
		SRC_FILE_NAME_LC = _SRC_FILE_NAME_LC;
		SRC_HASH = _SRC_HASH;
		DEST_FILE_PATH = _DEST_FILE_PATH;
		DEST_FILE_NAME = _DEST_FILE_NAME;
		DEST_FILE_PATH_LC = _DEST_FILE_PATH_LC;
		DEST_FILE_NAME_LC = _DEST_FILE_NAME_LC;
		DEST_HASH = _DEST_HASH;
		DESCRIP = _DESCRIP;
		// Returns false without writing when readOnly is set or there is no connection, and throws
		// on SQL failure.
		return insert();
	}

	
	
	/**
	 * SQL string for inserting record. Cached
	 */
	protected String insertSQLString = null;

	/**
	 * SQL string for updating record. Cached
	 */
	protected String updateSQLString = null;

	/**
	 * SQL string for deleting record. Cached
	 */
	protected String deleteSQLString = null;

	/**
	 * SQL string for selecting record. Cached
	 */
	protected String selectSQLString = null;

	/**
	 * Database connection
	 */
	protected Connection dbConn = null;

	/**
	 * True if connection is read only
	 */
	protected boolean readOnly = true;

	/**
	 * True if the object holds a loaded or stored record
	 */
	protected boolean valid;
	


	/**
	 * Constructor for creating an empty instance
	 */

	public DaoACCESS_LOG()
	{
		super();
		dirty = false;
		valid = false;
	}

	/**
	 * Constructor using database connection
	 */

	public DaoACCESS_LOG(Connection conn)
	{
		super();
		// Supplying a connection is the only path in this class that clears readOnly and enables
		// insert, post, delete and fetchByPk.
		dbConn = conn;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	/**
	* Returns true if property isDirty is true
	*/
	@Override
	public boolean isDirty( ) {
		return dirty;
	}

	/**
	 * Property isValid is true if fetchByPk successful
	 */
	public boolean isValid( ) {
		// Set by a successful insert, post or fetchByPk call and cleared by delete or a failed
		// fetch.
		return valid;
	}

	/**
	 * Returns SQL statement for delete
	 */
	protected String getDeleteString() {
		// Takes one parameter, the ID, which delete() binds as parameter 1.
		StringBuffer statementBuffer = new StringBuffer(512);
		statementBuffer.append(StringDecoder.decode(""));
		statementBuffer.append(StringDecoder.decode(""));
		return statementBuffer.toString();
	}

	/**
	 * Returns SQL statement for Insert
	 */
	protected String getInsertString() {
		// The text must hold 19 placeholders in the order insert() binds them, from VER at 1 to
		// DESCRIP at 19; ID is not among them.
		StringBuffer statementBuffer = new StringBuffer(512);
		statementBuffer.append(StringDecoder.decode(""));
		statementBuffer.append(StringDecoder.decode(""));
		statementBuffer.append(StringDecoder.decode(""));
		return statementBuffer.toString();
	}

	/**
	 * Returns SQL statement for select
	 */
	protected String getSelectString() {
		// Takes one parameter, the key that fetchByPk binds as parameter 1.
		StringBuffer statementBuffer = new StringBuffer(512);
		statementBuffer.append(StringDecoder.decode(""));
		statementBuffer.append(StringDecoder.decode(""));
		statementBuffer.append(StringDecoder.decode(""));
		return statementBuffer.toString();
	}

	/**
	 * Returns SQL statement for Update
	 */
	protected String getUpdateString() {
		// Expects the same 19 column parameters as the insert text plus the key as parameter 20,
		// matching the order post() uses.
		StringBuffer statementBuffer = new StringBuffer(512);
		statementBuffer.append(StringDecoder.decode(""));
		statementBuffer.append(StringDecoder.decode(""));
		statementBuffer.append(StringDecoder.decode(""));

		return statementBuffer.toString();
	}

	/**
	 * Fills bean property by gets values from the resultSet. Result set must have a valid record to start with.
	 */
	public void fillFromResultSet( ResultSet rs ) throws SQLException {

		// getInt yields 0 for an SQL NULL, so a NULL ID, VER or hash column becomes Integer 0
		// here, never null.
		this.ID = new Integer(rs.getInt(StringDecoder.decode("")));
		// org_ID keeps the key as loaded so post() can still find this row after ID is changed in
		// memory.
		this.org_ID = ID;
		this.VER = new Integer(rs.getInt(StringDecoder.decode("")));
		this.DATE_ADDED = rs.getTimestamp(StringDecoder.decode(""));
		this.FILE_TYPE = rs.getString(StringDecoder.decode(""));
		this.TLF = rs.getString(StringDecoder.decode(""));
		this.EVENT_STR = rs.getString(StringDecoder.decode(""));
		this.USER_ID = rs.getString(StringDecoder.decode(""));
		this.IP_ADDRESS = rs.getString(StringDecoder.decode(""));
		this.SOURCE = rs.getString(StringDecoder.decode(""));
		this.SRC_FILE_PATH = rs.getString(StringDecoder.decode(""));
		this.SRC_FILE_NAME = rs.getString(StringDecoder.decode(""));
		this.SRC_FILE_PATH_LC = rs.getString(StringDecoder.decode(""));
		this.SRC_FILE_NAME_LC = rs.getString(StringDecoder.decode(""));
		this.SRC_HASH = new Integer(rs.getInt(StringDecoder.decode("")));
		this.DEST_FILE_PATH = rs.getString(StringDecoder.decode(""));
		this.DEST_FILE_NAME = rs.getString(StringDecoder.decode(""));
		this.DEST_FILE_PATH_LC = rs.getString(StringDecoder.decode(""));
		this.DEST_FILE_NAME_LC = rs.getString(StringDecoder.decode(""));
		this.DEST_HASH = new Integer(rs.getInt(StringDecoder.decode("")));
		this.DESCRIP = rs.getString(StringDecoder.decode(""));

	}


		/**
		 * Gets called when object is inserted/created
		 */
		public boolean insert() throws SQLException {

			// readOnly is true unless the connection constructor was used.
			if (readOnly)
				return false;

			PreparedStatement ps = null;

			if (dbConn == null)
				return false;

			try
				{
				// Autocommit is turned off so the insert and the ID read-back below commit or roll
				// back together.
				dbConn.setAutoCommit (false);

				// Built on first use and reused by later inserts on this same object.
				if (insertSQLString == null)
					insertSQLString = getInsertString();

				ps = dbConn.prepareStatement(insertSQLString);

				// Each wrapper field is bound with setNull and the matching SQL type when null,
				// otherwise by value; the indexes 1 to 19 must stay in step with the placeholders
				// in getInsertString.
				if (VER == null)
								ps.setNull(1, Types.INTEGER);
						else
								ps.setInt(1, VER.intValue());

				if (DATE_ADDED == null)
								ps.setNull(2, Types.TIMESTAMP);
						else
								ps.setTimestamp(2, DATE_ADDED);

				if (FILE_TYPE == null)
								ps.setNull(3, Types.CHAR);
						else
								ps.setString(3, FILE_TYPE);

				if (TLF == null)
								ps.setNull(4, Types.VARCHAR);
						else
								ps.setString(4, TLF);

				if (EVENT_STR == null)
								ps.setNull(5, Types.CHAR);
						else
								ps.setString(5, EVENT_STR);

				if (USER_ID == null)
								ps.setNull(6, Types.VARCHAR);
						else
								ps.setString(6, USER_ID);

				if (IP_ADDRESS == null)
								ps.setNull(7, Types.VARCHAR);
						else
								ps.setString(7, IP_ADDRESS);

				if (SOURCE == null)
								ps.setNull(8, Types.VARCHAR);
						else
								ps.setString(8, SOURCE);

				if (SRC_FILE_PATH == null)
								ps.setNull(9, Types.VARCHAR);
						else
								ps.setString(9, SRC_FILE_PATH);

				if (SRC_FILE_NAME == null)
								ps.setNull(10, Types.VARCHAR);
						else
								ps.setString(10, SRC_FILE_NAME);

				if (SRC_FILE_PATH_LC == null)
								ps.setNull(11, Types.VARCHAR);
						else
								ps.setString(11, SRC_FILE_PATH_LC);

				if (SRC_FILE_NAME_LC == null)
								ps.setNull(12, Types.VARCHAR);
						else
								ps.setString(12, SRC_FILE_NAME_LC);

				if (SRC_HASH == null)
								ps.setNull(13, Types.INTEGER);
						else
								ps.setInt(13, SRC_HASH.intValue());

				if (DEST_FILE_PATH == null)
								ps.setNull(14, Types.VARCHAR);
						else
								ps.setString(14, DEST_FILE_PATH);

				if (DEST_FILE_NAME == null)
								ps.setNull(15, Types.VARCHAR);
						else
								ps.setString(15, DEST_FILE_NAME);

				if (DEST_FILE_PATH_LC == null)
								ps.setNull(16, Types.VARCHAR);
						else
								ps.setString(16, DEST_FILE_PATH_LC);

				if (DEST_FILE_NAME_LC == null)
								ps.setNull(17, Types.VARCHAR);
						else
								ps.setString(17, DEST_FILE_NAME_LC);

				if (DEST_HASH == null)
								ps.setNull(18, Types.INTEGER);
						else
								ps.setInt(18, DEST_HASH.intValue());

				if (DESCRIP == null)
								ps.setNull(19, Types.VARCHAR);
						else
								ps.setString(19, DESCRIP);

				// Both flags are set before the generated ID is read back.
				ps.executeUpdate();
				ps.close();
				this.valid = true;
				this.dirty = false;

				// Read back the generated ID
				java.sql.ResultSet result = null;
				// The read-back query is run on the same connection inside the open transaction,
				// and its first column is taken as the new ID.
				String selectSQL = StringDecoder.decode("");

				Statement stmt = dbConn.createStatement();
				result = stmt.executeQuery(selectSQL);

				// If the query returns no row, ID keeps whatever value it held before the insert.
				if (result.next()) {
					this.ID = new Integer( result.getInt(1) );
				}

				result.close();
				result = null;

				stmt.close();
				stmt = null;
				// After this, post() and delete() address the newly inserted row by its generated
				// key.
				org_ID = ID;
				dbConn.commit();
				// Autocommit is restored only after the commit, so the connection returns to its
				// usual mode once the transaction is done.
				dbConn.setAutoCommit (true);
			} 
			catch( SQLException e ) {
			// Roll back on sql exceptions
			dbConn.rollback();
			// Set it back to autocommit
			dbConn.setAutoCommit(true);
			// The exception is rethrown after the rollback, so callers see the failure and the row
			// is not kept.
			throw e;
			}
			finally {
				// ps may already be closed by this point; any error from closing it again is
				// ignored.
				try {if (ps != null) ps.close();} catch( SQLException e ) {}
			}

			return true;
		}


		/**
		 * Update DAO object.
		 */
		public boolean post() throws SQLException {

			if (readOnly)
				return false;

			PreparedStatement ps = null;

			if (dbConn == null)
				return false;

			// Cached like the insert text, so a post() after the first call reuses the same
			// statement string.
			if (updateSQLString == null)
				updateSQLString = getUpdateString();

			try
				{
				ps = dbConn.prepareStatement(updateSQLString);

				// Parameters 1 to 19 follow the same order and null handling as in insert().
				if (VER == null)
								ps.setNull(1, Types.INTEGER);
						else
								ps.setInt(1, VER.intValue());

				if (DATE_ADDED == null)
								ps.setNull(2, Types.TIMESTAMP);
						else
								ps.setTimestamp(2, DATE_ADDED);

				if (FILE_TYPE == null)
								ps.setNull(3, Types.CHAR);
						else
								ps.setString(3, FILE_TYPE);

				if (TLF == null)
								ps.setNull(4, Types.VARCHAR);
						else
								ps.setString(4, TLF);

				if (EVENT_STR == null)
								ps.setNull(5, Types.CHAR);
						else
								ps.setString(5, EVENT_STR);

				if (USER_ID == null)
								ps.setNull(6, Types.VARCHAR);
						else
								ps.setString(6, USER_ID);

				if (IP_ADDRESS == null)
								ps.setNull(7, Types.VARCHAR);
						else
								ps.setString(7, IP_ADDRESS);

				if (SOURCE == null)
								ps.setNull(8, Types.VARCHAR);
						else
								ps.setString(8, SOURCE);

				if (SRC_FILE_PATH == null)
								ps.setNull(9, Types.VARCHAR);
						else
								ps.setString(9, SRC_FILE_PATH);

				if (SRC_FILE_NAME == null)
								ps.setNull(10, Types.VARCHAR);
						else
								ps.setString(10, SRC_FILE_NAME);

				if (SRC_FILE_PATH_LC == null)
								ps.setNull(11, Types.VARCHAR);
						else
								ps.setString(11, SRC_FILE_PATH_LC);

				if (SRC_FILE_NAME_LC == null)
								ps.setNull(12, Types.VARCHAR);
						else
								ps.setString(12, SRC_FILE_NAME_LC);

				if (SRC_HASH == null)
								ps.setNull(13, Types.INTEGER);
						else
								ps.setInt(13, SRC_HASH.intValue());

				if (DEST_FILE_PATH == null)
								ps.setNull(14, Types.VARCHAR);
						else
								ps.setString(14, DEST_FILE_PATH);

				if (DEST_FILE_NAME == null)
								ps.setNull(15, Types.VARCHAR);
						else
								ps.setString(15, DEST_FILE_NAME);

				if (DEST_FILE_PATH_LC == null)
								ps.setNull(16, Types.VARCHAR);
						else
								ps.setString(16, DEST_FILE_PATH_LC);

				if (DEST_FILE_NAME_LC == null)
								ps.setNull(17, Types.VARCHAR);
						else
								ps.setString(17, DEST_FILE_NAME_LC);

				if (DEST_HASH == null)
								ps.setNull(18, Types.INTEGER);
						else
								ps.setInt(18, DEST_HASH.intValue());

				if (DESCRIP == null)
								ps.setNull(19, Types.VARCHAR);
						else
								ps.setString(19, DESCRIP);


								// The key is bound from org_ID, the value last loaded or stored,
								// while the null test looks at ID.
								if( ID == null )
									ps.setNull(20, Types.INTEGER);
								else
									ps.setInt(20, org_ID.intValue());
		
				ps.executeUpdate();
				ps.close();
			} catch( SQLException e ) {


				throw e;
			}
			finally {
				try {if (ps != null) ps.close();} catch( SQLException e ) {}
			}
			// After a successful update org_ID takes the current ID, so the next post() uses that
			// key.
			org_ID = ID;
			this.valid = true;
			this.dirty = false;
			return true;
		}

		/**
		 * Delete DAO object.
		 */
		public boolean delete() throws SQLException {

			if (readOnly)
				return false;

			PreparedStatement ps = null;

			if (dbConn == null)
				return false;

			if (deleteSQLString == null)
				deleteSQLString = getDeleteString();

			try
				{
				ps = dbConn.prepareStatement(deleteSQLString);
				// A null ID is bound as SQL NULL rather than raising an error in this method.
				if (ID == null)
								ps.setNull(1, Types.INTEGER);
						else
								ps.setInt(1, ID.intValue());

				ps.executeUpdate();
				ps.close();
				// The in-memory fields keep their values after deletion; only valid is cleared.
				this.valid = false;
			} catch( SQLException e ) {

				throw e;
			}
			finally {
				try {if (ps != null) ps.close();} catch( SQLException e ) {}
			}

			return true;
		}

		/**
		 * Load DAO object by primary key.
		 */
		public boolean fetchByPk(Integer _ID) throws SQLException {


			// Like the write methods, loading needs the connection constructor; a read-only
			// instance always returns false here.
			if (readOnly)
				return false;

			PreparedStatement ps = null;
			ResultSet result = null;

			boolean ret = false;

			if (dbConn == null)
				return false;

			if (selectSQLString == null)
				selectSQLString = getSelectString();

			try
				{
				ps = dbConn.prepareStatement(selectSQLString);
				// The argument, not the current ID field, is bound as the key.
				if (_ID == null)
								ps.setNull(1, Types.INTEGER);
						else
								ps.setInt(1, _ID.intValue());

				result = ps.executeQuery();

				// Only the first row is read; when no row matches, the fields keep their earlier
				// values and ret stays false.
				if (result.next()) {
					fillFromResultSet(result);
					ret = true;
				}
			} catch( SQLException e ) {
				// On a failed query both flags are cleared before the exception is rethrown.
				valid = false;
				dirty = false;
				throw e;
			}
			finally 
				{
				try {if (result!=null) result.close();} catch (SQLException e) {}
				try {if (ps!=null) ps.close();} catch (SQLException e) {}
				}

			// These flags are set whether or not a row was found, so the return value tells the
			// caller whether a record was loaded.
			valid = true;
			dirty = false;

			return ret;
		}

	}
