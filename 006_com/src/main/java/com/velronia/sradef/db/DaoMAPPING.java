/*
 * Maps one record between the inherited value fields and a database table through JDBC, with
 * insert, fetch by key, update and delete. Each of these operations checks readOnly and dbConn
 * first, builds its SQL text once from StringDecoder.decode pieces and caches it in the matching
 * field, binds the eleven data fields in a fixed order starting at index 1, and then updates the
 * valid and dirty flags. The no-argument constructor gives an object whose insert, fetchByPk,
 * delete and post return false; the Connection constructor enables them. org_ID holds the key as
 * last read or written, so post can still find the stored row after ID changes.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

public class DaoMAPPING extends VOMAPPING {
	//********************************************
	//	Protected Variables
	//********************************************
	protected String selectSQLString = null;	// Represents the SQL used to SELECT a single row
	/**
	 * Cached SQL texts, each built on first use by its get...String method and reused afterwards.
	 */
	protected String insertSQLString;
	protected String updateSQLString;
	protected String deleteSQLString;
	protected Connection dbConn;				// Holds the connection to the database
	protected boolean readOnly;					// true indicates it is read only
	/**
	 * Set by a completed insert, fetchByPk or post; cleared by delete or by a failed fetch.
	 */
	protected boolean valid;

	/**
	 * @return true if the object exists in the database and is synchronized with it
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Has no connection and is read-only, so insert, fetchByPk, delete and post each return false
	 * at once.
	 */
	public DaoMAPPING() {
		this.insertSQLString 	= null;
		this.updateSQLString 	= null;
		this.deleteSQLString 	= null;
		this.dbConn 			= null;
		this.readOnly 			= true;
		this.dirty 				= false;
		this.valid 				= false;
	}

	/**
	 * Uses the caller's connection for every operation; this class never closes it.
	 */
	public DaoMAPPING( Connection qDbConn ) {
		this.insertSQLString 	= null;
		this.updateSQLString 	= null;
		this.deleteSQLString 	= null;
		this.dbConn 			= qDbConn;
		this.readOnly 			= false;
		this.dirty 				= false;
		this.valid 				= false;
	}

	/**
	 * Copies the current row into the fields and sets org_ID to the key just read. getInt yields 0
	 * for SQL NULL, so ID, CATID and PARENTID become Integer 0 rather than null for a NULL column,
	 * while getString and getTimestamp return null.
	 */
	public void fillFromResultSet ( ResultSet rs ) throws SQLException {
		ID 				= new Integer(rs.getInt( StringDecoder.decode("") ));
		org_ID = ID;
		CONTENTFILE 	= rs.getString( StringDecoder.decode("") );
		SUBJECT 		= rs.getString( StringDecoder.decode("") );
		DESCRIPTION 	= rs.getString( StringDecoder.decode("") );
		KEYWORD 		= rs.getString( StringDecoder.decode("") );
		CATID 			= new Integer(rs.getInt( StringDecoder.decode("") ));
		SHORTNAME 		= rs.getString( StringDecoder.decode("") );
		SITENAME 		= rs.getString( StringDecoder.decode("") );
		CREATEDON 		= rs.getTimestamp( StringDecoder.decode("") );
		LASTMODIFIED 	= rs.getTimestamp( StringDecoder.decode("") );
		PARENTID 		= new Integer(rs.getInt( StringDecoder.decode("") ));
		ACCESSKEY 		= rs.getString( StringDecoder.decode("") );
	}

	/**
	 * @param qCONTENTFILE java.lang.String
	 * @param qSUBJECT java.lang.String
	 * @param qDESCRIPTION java.lang.String
	 * @param qKEYWORD java.lang.String
	 * @param qCATID java.lang.Integer
	 * @param qSHORTNAME java.lang.String
	 * @param qSITENAME java.lang.String
	 * @param qCREATEDON java.sql.Timestamp
	 * @param qLASTMODIFIED java.sql.Timestamp
	 * @param qPARENTID java.lang.Integer
	 * @param qACCESSKEY java.lang.String
	 */
	public boolean insert( String qCONTENTFILE, String qSUBJECT, String qDESCRIPTION, String qKEYWORD, Integer qCATID, String qSHORTNAME, String qSITENAME, Timestamp qCREATEDON, Timestamp qLASTMODIFIED, Integer qPARENTID, String qACCESSKEY) throws SQLException {
		// Overwrites the eleven data fields, but not ID, before delegating, so even a false return
		// from insert() leaves the object holding the new values.
		CONTENTFILE = qCONTENTFILE;
		SUBJECT = qSUBJECT;
		DESCRIPTION = qDESCRIPTION;
		KEYWORD = qKEYWORD;
		CATID = qCATID;
		SHORTNAME = qSHORTNAME;
		SITENAME = qSITENAME;
		CREATEDON = qCREATEDON;
		LASTMODIFIED = qLASTMODIFIED;
		PARENTID = qPARENTID;
		ACCESSKEY = qACCESSKEY;
		return insert();
	}

	/**
	 * Inserts this record and reads back its generated ID.
	 */
	public boolean insert() throws SQLException {
		if( readOnly ) return false;
		PreparedStatement st = null;

		// Validate object
		if( dbConn == null ) return false;

		try {
			// Disable auto commit
			dbConn.setAutoCommit(false);

			// Resolve SQL
			if ( insertSQLString == null ) {
				insertSQLString = getInsertString();
			}

			// Insert data into the table
			st = dbConn.prepareStatement(insertSQLString);
			// Indexes 1 to 11 follow this field order and must match the placeholders in the
			// insert SQL; null fields are bound as typed SQL NULLs, and the null check keeps
			// setInt from unboxing a null Integer.
			if ( CONTENTFILE == null ) 		st.setNull(1, Types.VARCHAR); else st.setString(1, this.CONTENTFILE);
			if ( SUBJECT == null ) 			st.setNull(2, Types.VARCHAR); else st.setString(2, this.SUBJECT);
			if ( DESCRIPTION == null ) 		st.setNull(3, Types.VARCHAR); else st.setString(3, this.DESCRIPTION);
			if ( KEYWORD == null ) 			st.setNull(4, Types.VARCHAR); else st.setString(4, this.KEYWORD);
			if ( CATID == null ) 			st.setNull(5, Types.INTEGER); else st.setInt(5, this.CATID);
			if ( SHORTNAME == null ) 		st.setNull(6, Types.VARCHAR); else st.setString(6, this.SHORTNAME);
			if ( SITENAME == null ) 		st.setNull(7, Types.VARCHAR); else st.setString(7, this.SITENAME);
			if ( CREATEDON == null ) 		st.setNull(8, Types.TIMESTAMP); else st.setTimestamp(8, this.CREATEDON);
			if ( LASTMODIFIED == null ) 	st.setNull(9, Types.TIMESTAMP); else st.setTimestamp(9, this.LASTMODIFIED);
			if ( PARENTID == null ) 		st.setNull(10, Types.INTEGER); else st.setInt(10, this.PARENTID);
			if ( ACCESSKEY == null ) 		st.setNull(11, Types.VARCHAR); else st.setString(11, this.ACCESSKEY);

			st.executeUpdate();
			st.close();

			valid = true;
			dirty = false;

			// The new key is taken from the first column of the first row of this query, which
			// runs before commit on the same connection; if no row comes back, ID keeps its
			// earlier value.
			String SQL = StringDecoder.decode("");
			Statement stmt = dbConn.createStatement();
			ResultSet rs = stmt.executeQuery(SQL);
			if ( rs.next()) {
				this.ID = new Integer(rs.getInt(1));
			}
			rs.close();
			stmt.close();
			this.org_ID = this.ID;

			// Commit these changes to the database
			dbConn.commit();

			// Enable auto commit
			dbConn.setAutoCommit(true);
		}
		catch ( java.sql.SQLException e ) {
			// Rolls back the insert, restores auto-commit and rethrows; an exception from rollback
			// itself would replace the original one.
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw e;
		}
		finally {
			// Under JDBC a second close on an already closed statement has no effect; any close
			// error is dropped.
			try { if ( st != null ) st.close(); } catch (SQLException e) { }
		}

		return true;
	}

	/**	@return key specific SQL statement to INSERT this record */
	protected String getInsertString() {
		// Joins three decoded pieces in order; insert expects the result to take eleven parameters
		// in field order.
		StringBuffer SQLString;
		SQLString = new StringBuffer(512);
		SQLString.append(StringDecoder.decode(""));
		SQLString.append(StringDecoder.decode(""));
		SQLString.append(StringDecoder.decode(""));
		return SQLString.toString();
	}

	/**
	 * Returns true only when a row matches, and only the first row is loaded into the fields. A
	 * null givenID is bound as SQL NULL.
	 */
	public boolean fetchByPk( Integer givenID ) throws SQLException {
		if( readOnly ) return false;
		boolean found = false;
		PreparedStatement st = null;
		ResultSet rs = null;

		// Validate object
		if( dbConn == null ) return false;

		// Resolve SQL
		if( this.selectSQLString == null ) {
			this.selectSQLString = getSelectString();
		}

		try {
			st = this.dbConn.prepareStatement( this.selectSQLString );
			if ( givenID == null ) 	st.setNull(1, Types.INTEGER); else st.setInt(1, givenID);

			rs = st.executeQuery();

			if ( rs.next() == true ) {
				fillFromResultSet( rs );
				found = true;
			}
		}
		catch ( java.sql.SQLException e ) {
			// A query failure marks the object as out of sync before rethrowing.
			this.valid = false;
			this.dirty = false;
			throw e;
		}
		finally {
			// The result set is closed before its statement, and close errors are ignored so they
			// cannot hide the outcome.
			try {
				if ( rs != null ) {
					rs.close();
				}
				if ( st != null ) {
					st.close();
				}
			}
			catch (SQLException e) { }
		}
		this.valid = true;
		this.dirty = false;
		return found;
	}

	/** @return Statement that can be used to SELECT rows from the database */
	protected String getSelectString()	{
		// fetchByPk binds a single parameter, the key, at index 1 of this text.
		StringBuffer SQLString;
		SQLString = new StringBuffer(512);
		SQLString.append(StringDecoder.decode(""));
		SQLString.append(StringDecoder.decode(""));
		SQLString.append(StringDecoder.decode(""));
		return SQLString.toString();
	}

	/**
	 * Removes by the current ID, not org_ID, and returns true once the statement runs; the
	 * affected-row count is not checked, so deleting an absent row also returns true.
	 */
	public boolean delete() throws SQLException {
		if(readOnly) return false;
		PreparedStatement st = null;

		// Validate object
		if( dbConn == null ) return false;

		// Resolve SQL
		if ( deleteSQLString == null ) {
			deleteSQLString = getDeleteString();
		}

		// Delete data
		try {
			st = dbConn.prepareStatement(deleteSQLString);

			if ( ID == null ) st.setNull(1, Types.INTEGER); else st.setInt(1, this.ID);

			st.executeUpdate();
			st.close();
			// The fields keep their values after deletion; only valid is cleared, and dirty stays
			// as it was.
			this.valid = false;
		}
		catch ( java.sql.SQLException e ) {
			throw e;
		}
		finally {
			try { if ( st != null ) st.close(); } catch (SQLException e) { }
		}

		return true;
	}

	/** @return SQL statement that can be used to DELETE rows from the database */
	protected String getDeleteString() {
		// Joins two decoded pieces; delete binds one parameter, the key, at index 1.
		StringBuffer SQLString;
		SQLString = new StringBuffer(512);
		SQLString.append(StringDecoder.decode(""));
		SQLString.append(StringDecoder.decode(""));
		return SQLString.toString();
	}

	/** Updates the row in the database that is identified by the primary key */
	public boolean post() throws SQLException {
		// Unlike insert, post runs under the connection's current auto-commit setting and issues
		// no rollback on failure.
		if( readOnly ) return false;
		PreparedStatement st = null;

		// Validate object
		if( dbConn == null ) return false;

		// Resolve SQL
		if ( updateSQLString == null ) {
			updateSQLString = getUpdateString();
		}

		// Update data updated
		try {
			st = dbConn.prepareStatement(updateSQLString);

			// Indexes 1 to 11 use the same field order as insert, so the update SQL must list its
			// placeholders in that order.
			if ( CONTENTFILE == null ) st.setNull(1, Types.VARCHAR); else st.setString(1, this.CONTENTFILE);
			if ( SUBJECT == null ) st.setNull(2, Types.VARCHAR); else st.setString(2, this.SUBJECT);
			if ( DESCRIPTION == null ) st.setNull(3, Types.VARCHAR); else st.setString(3, this.DESCRIPTION);
			if ( KEYWORD == null ) st.setNull(4, Types.VARCHAR); else st.setString(4, this.KEYWORD);
			if ( CATID == null ) st.setNull(5, Types.INTEGER); else st.setInt(5, this.CATID);
			if ( SHORTNAME == null ) st.setNull(6, Types.VARCHAR); else st.setString(6, this.SHORTNAME);
			if ( SITENAME == null ) st.setNull(7, Types.VARCHAR); else st.setString(7, this.SITENAME);
			if ( CREATEDON == null ) st.setNull(8, Types.TIMESTAMP); else st.setTimestamp(8, this.CREATEDON);
			if ( LASTMODIFIED == null ) st.setNull(9, Types.TIMESTAMP); else st.setTimestamp(9, this.LASTMODIFIED);
			if ( PARENTID == null ) st.setNull(10, Types.INTEGER); else st.setInt(10, this.PARENTID);
			if ( ACCESSKEY == null ) st.setNull(11, Types.VARCHAR); else st.setString(11, this.ACCESSKEY);

			// Index 12 gets org_ID, the key as last loaded or saved, so a changed ID still targets
			// the stored row: if the row was fetched with ID 7 and ID is then set to 9, 7 is bound
			// here and org_ID becomes 9 after the update.
			if ( ID == null ) st.setNull(12, Types.INTEGER); else st.setInt(12, this.org_ID );

			st.executeUpdate();
			st.close();
		}
		catch ( java.sql.SQLException e ) {
			throw e;
		}
		finally {
			try { if ( st != null ) st.close(); } catch (SQLException e) { }
		}

		this.org_ID = this.ID;
		this.valid = true;
		this.dirty = false;

		return true;
	}

	/**	@return key specific SQL statement to update this record in the database */
	protected String getUpdateString()	{
		// Must yield twelve parameters: the eleven data fields, then the key.
		StringBuffer SQLString;
		SQLString = new StringBuffer(512);
		SQLString.append(StringDecoder.decode(""));
		SQLString.append(StringDecoder.decode(""));
		SQLString.append(StringDecoder.decode(""));
		return SQLString.toString();
	}

	/**	@return true if there are unsaved changes to this object */
	@Override
	public boolean isDirty() {
		// Reads the inherited dirty flag, which insert, fetchByPk and post clear.
		return this.dirty;
	}
}
