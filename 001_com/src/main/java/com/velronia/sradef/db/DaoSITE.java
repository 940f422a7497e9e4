/*
 * Maps one database row onto inherited fields and reads or writes that row through JDBC prepared
 * statements. An instance built with a connection can fetch a row by key, insert it, update it
 * through post, or delete it. One built without a connection makes all four return false. The SQL
 * text for each operation is built on first use and cached in this instance. fetchByPk, insert and
 * post record the stored key in org_SITENAME, which post uses to find the row even after SITENAME
 * has changed, while valid and dirty track whether the fields match a stored row.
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
 * Holds the row's values in inherited fields plus the connection and flags declared at the end;
 * every database method needs a non-null dbConn and readOnly false.
 */
public class DaoSITE extends VOSITE {

	// *******************************************************************************
	// Default constructor. Without a connection the object is read-only.
	// *******************************************************************************
	public DaoSITE() {
		dbConn   = null;
		// With readOnly set, insert, post, delete and fetchByPk return false at once, so this
		// instance can only carry values filled in some other way, such as fillFromResultSet.
		readOnly = true;
		dirty 	 = false;
		valid 	 = false;
	}

	// *******************************************************************************
	// This constructor is used when you want to work with a single DB record
	// *******************************************************************************
	public DaoSITE(Connection conn) {
		// The connection is neither opened nor closed here; the caller owns it and must keep it
		// open across calls.
		dbConn   = conn;
		readOnly = false;
		dirty    = false;
		valid    = false;
	}

	/* ***************************************************************************
	// -------------------------------------------------------------------------
	// This function fill the Dao attributes with the information in the
	// current Result set. Note that this function does not return any value
	// -------------------------------------------------------------------------
	*******************************************************************************/
	public void fillFromResultSet(ResultSet rs) throws SQLException {
		// Columns are read by label from the current row, so the caller must first move the cursor
		// onto a row, as fetchByPk does with next().
		SITENAME = rs.getString(StringDecoder.decode(""));
		// Remembering the loaded key lets post update this same row after SITENAME is changed in
		// memory.
		org_SITENAME = SITENAME;
		DIRNAME = rs.getString(StringDecoder.decode(""));
		CREATEDON = rs.getTimestamp(StringDecoder.decode(""));
		STATUS = rs.getString(StringDecoder.decode(""));
		EXPDATE = rs.getTimestamp(StringDecoder.decode(""));
		SITECATEGORY = rs.getString(StringDecoder.decode(""));
		METADESC = rs.getString(StringDecoder.decode(""));
		METAKEYWORDSC = rs.getString(StringDecoder.decode(""));
	}
	

	/* ***************************************************************************
	// -----------------------------------------------------------------------
	// This section of the code is to support On-Demand SQL generation.
	// Each SQL string is built on first use. Initialize this to null
	// -----------------------------------------------------------------------
	*******************************************************************************/
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;


	/* ***************************************************************************
	// Builders for the SQL statements, assembled from decoded fragments
	*******************************************************************************/
	protected String getSelectString() {
		// Each builder returns fresh text and callers cache it in the matching field, so a builder
		// runs at most once per instance.
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	protected String getInsertString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	protected String getUpdateString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}
	
	protected String getDeleteString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	/**
	 * All eight fields are overwritten before delegating, so they keep the new values even when
	 * insert() then returns false for a read-only or unconnected object.
	 */
	public boolean insert(String SITENAME_in, 
						  String DIRNAME_in, 
						  java.sql.Timestamp CREATEDON_in, 
						  String STATUS_in, 
						  java.sql.Timestamp EXPDATE_in, 
						  String SITECATEGORY_in, 
						  String METADESC_in, 
						  String METAKEYWORDSC_in) throws SQLException {
		SITENAME = SITENAME_in;
		DIRNAME = DIRNAME_in;
		CREATEDON = CREATEDON_in;
		STATUS = STATUS_in;
		EXPDATE = EXPDATE_in;
		SITECATEGORY = SITECATEGORY_in;
		METADESC = METADESC_in;
		METAKEYWORDSC = METAKEYWORDSC_in;
		return (insert());
	}

	/**
	 * Returns false without touching the database when read-only or unconnected, returns true
	 * after a successful write, and lets any SQLException reach the caller.
	 */
	public boolean insert() throws SQLException {
		if (readOnly) {
			return false;
		}
		PreparedStatement ps = null;
		if (dbConn == null) {
			return false;
		}
	
		try {
			// Build SQL string from scratch first time
			if (insertSQLString == null) {
				insertSQLString = getInsertString();
			}
			
			ps = dbConn.prepareStatement(insertSQLString);
			// Parameters 1 to 8 follow this fixed order, which the insert text must match; null
			// fields are bound as SQL NULL with a type matching the column kind.
			if (SITENAME == null) {
				ps.setNull(1, Types.VARCHAR);
			} else {
				ps.setString(1,SITENAME);
			}
			if (DIRNAME == null) {
				ps.setNull(2, Types.VARCHAR);
			} else {
				ps.setString(2,DIRNAME);
			}
			if (CREATEDON == null) {
				ps.setNull(3, Types.TIMESTAMP);
			} else {
				ps.setTimestamp(3,CREATEDON);
			}
			if (STATUS == null) {
				ps.setNull(4, Types.CHAR);
			} else {
				ps.setString(4,STATUS);
			}
			if (EXPDATE == null) {
				ps.setNull(5, Types.TIMESTAMP);
			} else {
				ps.setTimestamp(5,EXPDATE);
			}
			if (SITECATEGORY == null) {
				ps.setNull(6, Types.VARCHAR);
			} else {
				ps.setString(6,SITECATEGORY);
			}
			if (METADESC == null) {
				ps.setNull(7, Types.VARCHAR);
			} else {
				ps.setString(7,METADESC);
			}
			if (METAKEYWORDSC == null) {
				ps.setNull(8, Types.VARCHAR);
			} else {
				ps.setString(8,METAKEYWORDSC);
			}
		
			ps.executeUpdate();
			// Closing here and again in finally does no harm, since closing a closed statement has
			// no effect; the finally close is what frees the statement when executeUpdate throws.
			ps.close();
			valid 	 = true;
			dirty 	 = false;
			// The new row's key becomes the one post will target.
			org_SITENAME = SITENAME;
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			try
			{
				if (ps != null) {	   ps.close(); }
			}
			catch (SQLException e2)
			{
				//nothing to do here
			}
		}
		return true;
	}

	public boolean delete() throws SQLException {
		if (readOnly) {
			return false;
		}
		PreparedStatement ps = null;
		if (dbConn == null) {
			return false;
		}
	
		// Build SQL string from scratch first time
		if (deleteSQLString == null) {
			deleteSQLString = getDeleteString();
		}

		try {
			
			// Deletes by the current SITENAME, not org_SITENAME, so a key changed in memory since
			// the fetch selects a different row.
			ps = dbConn.prepareStatement(deleteSQLString);
			if (SITENAME == null) {
				ps.setNull(1, Types.VARCHAR);
			} else {
				ps.setString(1,SITENAME);
			}
			ps.executeUpdate();
			ps.close();
		
			// Only valid is cleared; dirty and the field values stay as they were.
			valid = false;
		} 
		catch (SQLException sqle) 
		{
			throw sqle;
		} 
		finally 
		{
			try
			{
				if (ps		!= null) {    ps.close();  }
			}
			catch (SQLException e2)
			{
				//nothing to do here
			}
		}
		return true;
	}

	public boolean post() throws SQLException {
		if (readOnly) {
			return false;
		}
		PreparedStatement ps = null;
		if (dbConn == null) {
			return false;
		}
	
		// Build SQL string from scratch first time
		if (updateSQLString == null) {
			updateSQLString = getUpdateString();
		}
		
		try {
			// Values are bound in the same order as insert, so the update text must place its
			// eight value markers before the key marker.
			ps = dbConn.prepareStatement(updateSQLString);
			if (SITENAME == null) {
				ps.setNull(1, Types.VARCHAR);
			} else {
				ps.setString(1,SITENAME);
			}
			if (DIRNAME == null) {
				ps.setNull(2, Types.VARCHAR);
			} else {
				ps.setString(2,DIRNAME);
			}
			if (CREATEDON == null) {
				ps.setNull(3, Types.TIMESTAMP);
			} else {
				ps.setTimestamp(3,CREATEDON);
			}
			if (STATUS == null) {
				ps.setNull(4, Types.CHAR);
			} else {
				ps.setString(4,STATUS);
			}
			if (EXPDATE == null) {
				ps.setNull(5, Types.TIMESTAMP);
			} else {
				ps.setTimestamp(5,EXPDATE);
			}
			if (SITECATEGORY == null) {
				ps.setNull(6, Types.VARCHAR);
			} else {
				ps.setString(6,SITECATEGORY);
			}
			if (METADESC == null) {
				ps.setNull(7, Types.VARCHAR);
			} else {
				ps.setString(7,METADESC);
			}
			if (METAKEYWORDSC == null) {
				ps.setNull(8, Types.VARCHAR);
			} else {
				ps.setString(8,METAKEYWORDSC);
			}
			// The original key identifies the row to update
			if (SITENAME == null) {
				ps.setNull(9, Types.VARCHAR);
			} else {
				// For example, after fetching 'alpha' and setting SITENAME to 'beta', parameter 1
				// gets 'beta' and parameter 9 gets 'alpha'; org_SITENAME then becomes 'beta', so a
				// second post matches the renamed row.
				ps.setString(9,org_SITENAME);
			}
		
						
			ps.executeUpdate();
			ps.close();
			org_SITENAME = SITENAME;
		
			valid = true;
			dirty = false;
		}
		catch (SQLException sqle)
		{
			throw sqle;
		}
		finally
		{
			try
			{
				if (ps		!= null) {	    ps.close(); }
			}
			catch (SQLException e2)
			{
				//nothing to do here
			}
		}
		return true;
	}

	/**
	 * Loads the row whose key equals SITENAME_in and returns true, or returns false when no row
	 * matches, leaving the fields untouched.
	 */
	public boolean fetchByPk(String SITENAME_in) throws SQLException {

		if (readOnly) {
			return false;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean recCount = false;
		if (dbConn == null) {
			return false;
		}
		// Build SQL string from scratch first time
		if (selectSQLString == null) {
			selectSQLString = getSelectString();
		}
		
		try {
			ps = dbConn.prepareStatement(selectSQLString);
			if (SITENAME_in == null) {
				ps.setNull(1, Types.VARCHAR);
			} else {
				ps.setString(1,SITENAME_in);
			}
			
			rs = ps.executeQuery();
			// Only the first returned row is read; any further rows are ignored.
			if (rs.next()) {
				fillFromResultSet(rs);
				recCount = true; 
			} 
		} catch (SQLException sqle) {
			// On failure both flags are cleared before the exception propagates.
			valid = false;
			dirty = false;
			throw sqle;
		} finally {
			try {
				if (rs != null) { rs.close(); }
				if (ps != null) { ps.close(); }
			} catch (SQLException e2)	{
				//nothing to do here
			}
		}
		// Reached after any query that did not throw, so valid is true even when no row matched;
		// the return value tells whether the fields were loaded.
		valid = true;
		dirty = false;
		return recCount;
	}
	
	@Override
	public boolean isDirty() {
		// Cleared by a successful insert, post or fetchByPk.
		return dirty;
	}
	public boolean isValid() {
		return valid;
	}

	/**
	 * Supplied by the constructor; when null, every database method returns false.
	 */
	protected Connection dbConn;
	/**
	 * Set true by a successful insert, post or fetchByPk, and set false by delete or a failed
	 * fetch.
	 */
	protected boolean valid;
	protected boolean readOnly;

}
