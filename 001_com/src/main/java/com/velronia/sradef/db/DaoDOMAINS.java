/*
 * Persists one domain record held in the inherited fields SITENAME, HOSTNAME, CREATEDON and the
 * key DID through a caller-supplied JDBC connection. fetchByPk loads a row through
 * fillFromResultSet. insert writes a new row and reads back its generated key. post updates the
 * row addressed by the remembered key org_DID, and delete removes the row by DID. Each SQL text is
 * built on first use by a protected get...String method and cached in a field. The four database
 * methods return false without touching the database when the object has no connection, and the
 * valid and dirty flags record whether the fields match the stored row.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

/**
	Description: Performs <b>fetch</b>, <b>insert</b>, <b>delete</b> and <b>update</b> operations for a <b>VODOMAINS</b> record in the database.<br>
<br>Variables<br>	
		  dbConn				= JDBC connection to the database<br>
		  readOnly			= true -> no database operation is performed,<br>
		  valid					= the internal data is same as data in the database,<br>
***/

public class DaoDOMAINS extends VODOMAINS {
	/**
	 * Supplied by the caller; left null by the no-arg constructor.
	 */
	protected 		Connection		dbConn			= null;
	/**
	 * Set true only by the no-arg constructor, making insert, post, delete and fetchByPk return
	 * false at once.
	 */
	protected 		boolean		readOnly		= false;

	/**
	 * Set true after a completed insert, post or fetchByPk, and false after delete or a fetch that
	 * throws.
	 */
	protected 		boolean		valid			= false;

	/**
	 * Cached SQL texts, each built once by the matching get...String method and then reused for
	 * every later call.
	 */
	protected		String			insertSQLString		= null;
	protected		String			updateSQLString		= null;
	protected		String			selectSQLString		= null;
	protected		String			deleteSQLString		= null;

	@Override
	public boolean isDirty() {
		return dirty;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	Without a connection the object is read-only.
	**/
	public DaoDOMAINS() {
		readOnly = true;
	}
/**
@param connection JDBC connection
**/
	public DaoDOMAINS(Connection connection) {
		dbConn = connection;
	}

	/**
	 * Copies the three data columns into the fields before delegating, so the fields keep these
	 * values even if the insert fails; DID is not passed because it is read back from the
	 * database.
	 */
	public boolean insert(String SITENAME,String HOSTNAME,java.sql.Timestamp CREATEDON) throws SQLException {
			this.SITENAME	=	SITENAME;
			this.HOSTNAME	=	HOSTNAME;
			this.CREATEDON	=	CREATEDON;
		return	insert();

	}

	/**
	 * Runs the insert and the key read-back in one transaction. Autocommit is switched off first
	 * so both steps commit together, and on SQLException the work is rolled back, autocommit
	 * restored and the exception rethrown.
	 */
	public boolean insert() throws SQLException {
		boolean			success			= false;
		if (readOnly)
			return false;

			PreparedStatement	stmt			= null;
		if (dbConn == null)
			return false;

			try {
				dbConn.setAutoCommit( false );

				if (null == insertSQLString) {
					insertSQLString = getInsertString();
				}

				// Parameter positions 1 to 3 must follow the column order of the insert text; null
				// fields are bound as SQL NULL of the column's type.
				stmt = dbConn.prepareStatement(insertSQLString);
						if (null == SITENAME)
							stmt.setNull( 1, Types.VARCHAR );
						else
							stmt.setString( 1, SITENAME );
						if (null == HOSTNAME)
							stmt.setNull( 2, Types.VARCHAR );
						else
							stmt.setString( 2, HOSTNAME );
						if (null == CREATEDON)
							stmt.setNull( 3, Types.TIMESTAMP );
						else
							stmt.setTimestamp( 3, CREATEDON  );

				stmt.executeUpdate();

				java.sql.Statement		getKeys			= null;
				java.sql.ResultSet		generatedKeys	= null;

				stmt.close();
				valid = true;
				dirty = false;

				// reads back the key generated for the new row
				String autoKeySQL = StringDecoder.decode("");
				 getKeys = dbConn.createStatement();
				 generatedKeys = getKeys.executeQuery(autoKeySQL);

				// With no result row DID keeps its previous value; otherwise the first column
				// becomes the key, and org_DID is synced so a following post addresses this row.
				if(generatedKeys.next())
					this.DID = new Integer(generatedKeys.getInt(1));// ('1' means 1st column in rs)
				generatedKeys.close();
				getKeys.close();

				org_DID = DID;
				dbConn.commit();
				// Autocommit is turned back on after the commit so later users of the same
				// connection run in its normal mode.
				dbConn.setAutoCommit( true );
				success = true;
			} catch (SQLException sqlE) {
				dbConn.rollback();
				dbConn.setAutoCommit( true );
				throw sqlE;
			} finally {
				try {
						if ( null != stmt ) {
							stmt.close();
					}
				} catch (SQLException eat) {
				}
			}
		return success;
	}

	/**
	 * Unlike insert this manages no transaction, so it runs under the connection's current
	 * autocommit mode, and an exception propagates before the flags change.
	 */
	public boolean post() throws SQLException {
		boolean			success			= false;
		if (readOnly)
			return false;

			PreparedStatement	stmt			= null;
		if (dbConn == null)
			return false;

			if (null == updateSQLString) {
				updateSQLString = getUpdateString();
			}
			try {
				stmt = dbConn.prepareStatement(updateSQLString);
						if (null == SITENAME)
							stmt.setNull( 1, Types.VARCHAR );
						else
							stmt.setString( 1, SITENAME );
						if (null == HOSTNAME)
							stmt.setNull( 2, Types.VARCHAR );
						else
							stmt.setString( 2, HOSTNAME );
						if (null == CREATEDON)
							stmt.setNull( 3, Types.TIMESTAMP );
						else
							stmt.setTimestamp( 3, CREATEDON  );
						// the row is addressed by the key it had when it was read
						if (null == DID)
							stmt.setNull( 4, Types.INTEGER );
						else
							stmt.setInt( 4, org_DID );

				stmt.executeUpdate();
				stmt.close();
				success = true;
			} finally {
				try {
						if ( null != stmt ) {
							stmt.close();
					}
				} catch (SQLException eat) {
				}
			}
		// org_DID takes the current DID, so a changed key becomes the row address for the next
		// post.
		org_DID = DID;
		valid = true;
		dirty = false;
		return success;
	}

	/**
	 * Reads columns by name from the row rs is positioned on, which the caller must have advanced
	 * to. getInt yields 0 for SQL NULL, so DID is never null after this.
	 */
	public void fillFromResultSet(ResultSet rs) throws SQLException {
		this.DID	=	 new Integer(rs.getInt(StringDecoder.decode("")));
			this.org_DID = DID;
		this.SITENAME	=	 rs.getString(StringDecoder.decode(""));
		this.HOSTNAME	=	 rs.getString(StringDecoder.decode(""));
		this.CREATEDON	=	 rs.getTimestamp(StringDecoder.decode(""));
	}

	/**
	 * Binds the current DID as the only parameter; on success valid is cleared but dirty is left
	 * as it was.
	 */
	public boolean delete() throws SQLException {
		boolean			success			= false;
		if (readOnly)
			return false;

			PreparedStatement	stmt			= null;
		if (dbConn == null)
			return false;

			try {
				if (null == deleteSQLString) {
					deleteSQLString = getDeleteString();
				}
				stmt = dbConn.prepareStatement(deleteSQLString);
					if (null == DID)
						stmt.setNull( 1, Types.INTEGER );
					else
						stmt.setInt( 1, DID.intValue() );

				stmt.executeUpdate();
					stmt.close();
					valid = false;
					success = true;
			} finally {
				try {
						if ( null != stmt ) {
							stmt.close();
					}
				} catch (SQLException eat) {
				}
			}
		return success;
	}

	/**
	 * Loads the first row matching pk and returns true only if one was found. After a normal
	 * return valid is true and dirty false whether or not a row matched; on SQLException both
	 * flags are cleared and the exception rethrown.
	 */
	public boolean fetchByPk(Integer pk) throws SQLException {
		boolean			success			= false;
		if (readOnly)
			return false;

			PreparedStatement	stmt			= null;
			ResultSet			rs				= null;
		if (dbConn == null)
			return false;
			if	(null	==	selectSQLString) {
				selectSQLString	=	getSelectString();
			}
			try {
				stmt = dbConn.prepareStatement(selectSQLString);
					if (null == pk)
						stmt.setNull( 1, Types.INTEGER );
					else
						stmt.setInt( 1, pk.intValue() );
				rs = stmt.executeQuery();

				if(rs.next()) {
					fillFromResultSet(rs);
					success	=	true;
				}
			} catch (SQLException sqlE) {
				valid = false;
				dirty = false;
				throw sqlE;
			} finally {
				// The result set is closed before its statement, and close errors are ignored so
				// they cannot replace the method's outcome.
				try {
						if (rs != null)
							rs.close();
						if ( null != stmt ) {
							stmt.close();
						}
				} catch (SQLException eat) {
				}
			}
		valid = true;
		dirty = false;
		return success;
	}
	/**
	 * Protected so a subclass can supply other SQL; the text is joined from decoded pieces in a
	 * buffer with an initial capacity of 512 that grows as needed.
	 */
	protected String getInsertString() {
		StringBuffer	insertBuffer	= new StringBuffer(512);

		insertBuffer.append(StringDecoder.decode(""));
		insertBuffer.append(StringDecoder.decode(""));
		insertBuffer.append(StringDecoder.decode(""));

		return insertBuffer.toString();
	}
	protected String getSelectString() {
		StringBuffer	selectBuffer	= new StringBuffer(512);

		selectBuffer.append(StringDecoder.decode(""));
		selectBuffer.append(StringDecoder.decode(""));
		selectBuffer.append(StringDecoder.decode(""));

		return selectBuffer.toString();
	}
	protected String getUpdateString() {
		StringBuffer	updateBuffer	= new StringBuffer(512);

		updateBuffer.append(StringDecoder.decode(""));
		updateBuffer.append(StringDecoder.decode(""));
		updateBuffer.append(StringDecoder.decode(""));

		return updateBuffer.toString();
	}
	/**
	 * The delete text takes one parameter, the key bound by delete.
	 */
	protected String getDeleteString() {
		StringBuffer	deleteBuffer	= new StringBuffer(512);

		deleteBuffer.append(StringDecoder.decode(""));
		deleteBuffer.append(StringDecoder.decode(""));

		return deleteBuffer.toString();
	}
}
