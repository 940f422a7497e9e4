/*
 * Maps one row of a configuration table onto the inherited fields CID, APPNAME, SITENAME, PNAME
 * and PVALUE, and reads and writes that row over JDBC. An object built with a Connection is
 * writable; one built without is read-only, and then delete, post, insert and fetchByPk return
 * false at once. SQL text is built once by the get...String helpers and cached in fields.
 * fetchByPk and fillFromResultSet load a row and record its key in org_CID, which post later uses
 * to find the row; insert gets its key from the database. The valid and dirty flags record the
 * outcome of the last call.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DaoCUSTOMCONFIG extends VOCUSTOMCONFIG {

	/**
	 * Null when the no-argument constructor is used; each database method also returns false when
	 * it is null.
	 */
	protected Connection dbConn;
	/**
	 * Checked before the connection in every write and fetch method, so a read-only object returns
	 * false even when it has a connection.
	 */
	protected boolean readOnly;	
	/**
	 * Cached statement texts start as null and are filled on first use, so each text is built once
	 * per object.
	 */
	protected String updateSQLString;
	protected String insertSQLString;
	protected String selectSQLString = null;
	protected String deleteSQLString;
	/**
	 * Set true after a successful fetchByPk, post or insert, and false after delete or a failed
	 * fetch.
	 */
	protected boolean valid;

	public boolean isValid() {
		return valid;
	}
	
	/**
	 * post binds five parameters: APPNAME, SITENAME, PNAME and PVALUE, then the original key. The
	 * statement built here must have its placeholders in that order.
	 */
	protected String getUpdateString () {
		StringBuffer sb = new StringBuffer(512);
		sb.append(unnamed.StringDecoder.xorDecode(""));
		sb.append(unnamed.StringDecoder.xorDecode(""));
		sb.append(unnamed.StringDecoder.xorDecode(""));
		return sb.toString();
	}
	
	/**
	 *  Deletes the record identified by CID
	 */
	public boolean delete () throws SQLException {
		if (readOnly) return false;
		PreparedStatement ps = null;

		// validate connection
		if (dbConn == null) 
			return false;
		
		// get SQL statement to be executed
		if (deleteSQLString == null) 
			deleteSQLString = getDeleteString ();		
		
		try {					
			ps = dbConn.prepareStatement(deleteSQLString);		
			// A null CID is sent as an SQL NULL integer rather than being read as an int.
			if (CID == null) 
			  ps.setNull(1, java.sql.Types.INTEGER);
			else
			  ps.setInt(1, CID.intValue() );
			
			ps.executeUpdate();
			ps.close();
			// Only the flag changes; the field values stay in the object after the row is gone.
			valid = false;
		} catch (SQLException se) {
			throw se;			
		} finally {
			// This close covers the path where executeUpdate throws before the earlier close runs.
			try { if (ps != null) ps.close(); } catch (SQLException se) {}
		}		
		
		return true;
	}
	
	/**
	 * Must have a single placeholder, which delete fills with CID.
	 */
	protected String getDeleteString() {
		StringBuffer sb = new StringBuffer(512);		
		sb.append(unnamed.StringDecoder.xorDecode(""));
		sb.append(unnamed.StringDecoder.xorDecode(""));		
		return sb.toString();
	}

	/**
	 * Must have a single integer placeholder, which fetchByPk fills with the requested key.
	 */
	protected String getSelectString () {
		StringBuffer sb = new StringBuffer(512);
		sb.append(unnamed.StringDecoder.xorDecode(""));
		sb.append(unnamed.StringDecoder.xorDecode(""));
		sb.append(unnamed.StringDecoder.xorDecode(""));
		return sb.toString();
	}
	
	/**
	 * Updates the row found by org_CID, so the object must first be loaded by fetchByPk or
	 * fillFromResultSet, or created by insert.
	 */
	public boolean post () throws SQLException {

		if (readOnly) return false;
		PreparedStatement ps = null;
				
		// validate connection
		if (dbConn == null) 
			return false;
		
		// get SQL statement
		if (updateSQLString == null) 
			updateSQLString = getUpdateString ();		
		
		try {
			ps = dbConn.prepareStatement(updateSQLString);		
			
			if (APPNAME == null) 
			  ps.setNull(1, java.sql.Types.VARCHAR);
			else
			  ps.setString(1, APPNAME );

			if (SITENAME == null) 
			  ps.setNull(2, java.sql.Types.VARCHAR);
			else
			  ps.setString(2, SITENAME );

			if (PNAME == null) 
			  ps.setNull(3, java.sql.Types.VARCHAR);
			else
			  ps.setString(3, PNAME );

			if (PVALUE == null) 
			  ps.setNull(4, java.sql.Types.VARCHAR);
			else
			  ps.setString(4, PVALUE );

			// the record is located by its original key
			if (CID == null) 
			  ps.setNull(5, java.sql.Types.INTEGER);
			else
			  ps.setInt(5, org_CID.intValue() );

			ps.executeUpdate();
			ps.close();
		} catch (SQLException se) {
			throw se;			
		} finally {
			try { if (ps != null) ps.close(); } catch (SQLException se) {}
		}		
		// The current key becomes the locator for the next post. For example, if CID is changed
		// from 3 to 7, the next post binds 7.
		this.org_CID = CID;			
		valid = true;
		dirty = false;
		return true;
	}

	/**
	 * Stores the values of the current row of the given resultset in this obj
	 */
	public void fillFromResultSet (ResultSet rs) throws SQLException {
		// For an SQL NULL, getInt returns 0, so CID becomes 0 rather than null.
		CID = new Integer( rs.getInt(unnamed.StringDecoder.xorDecode("")) );
		this.org_CID = CID;
		APPNAME = rs.getString(unnamed.StringDecoder.xorDecode(""));		
		SITENAME = rs.getString(unnamed.StringDecoder.xorDecode(""));		
		PNAME = rs.getString(unnamed.StringDecoder.xorDecode(""));		
		PVALUE = rs.getString(unnamed.StringDecoder.xorDecode(""));		
	}
	
	/**
	 * Returns true on a successful insert. This will also retrieve the
	 * generated key and populate CID with it.
	 * @throws SQLException if a database error occurs
	 */
	public boolean insert () throws SQLException 
	{
		if (readOnly) return false;	
		PreparedStatement ps = null;
		Statement op = null;
		ResultSet ai = null;

		// validate connection
		if (dbConn == null) 
			return false;
		
		try {
			// With auto-commit off, the insert and the key read-back commit together or not at
			// all.
			dbConn.setAutoCommit(false);		
			if (insertSQLString == null) 
				insertSQLString = getInsertString ();
			
			ps = dbConn.prepareStatement(insertSQLString);

			if (APPNAME == null) 
				ps.setNull(1, java.sql.Types.VARCHAR);				
			else
			  ps.setString(1, APPNAME );

			if (SITENAME == null) 
				ps.setNull(2, java.sql.Types.VARCHAR);				
			else
			  ps.setString(2, SITENAME );

			if (PNAME == null) 
				ps.setNull(3, java.sql.Types.VARCHAR);				
			else
			  ps.setString(3, PNAME );

			if (PVALUE == null) 
				ps.setNull(4, java.sql.Types.VARCHAR);				
			else
			  ps.setString(4, PVALUE );

			ps.executeUpdate();
			ps.close();
			valid = true;
			dirty = false;
			
			// read back the generated key
			String nativeQuery = unnamed.StringDecoder.xorDecode("");
			op = dbConn.createStatement();
			ai = op.executeQuery(nativeQuery);
			if (ai.next()) {
			  CID = new Integer(ai.getInt( 1 ));
			}			
			ai.close();
			op.close();
			org_CID = CID;			
			dbConn.commit();
			dbConn.setAutoCommit(true);
		} catch (SQLException se) {
			// Undoes the partial insert and restores auto-commit before rethrowing.
			dbConn.rollback ();
			dbConn.setAutoCommit(true);
			throw se;
		} finally {
			try { if (ps != null) ps.close(); } catch (SQLException se) {}
		}		
		return true;
	}
	
	/**
	 * An object made this way can hold values and be filled from a ResultSet, but cannot reach the
	 * database.
	 */
	public DaoCUSTOMCONFIG () {
		super ();
		insertSQLString = null;
		updateSQLString = null;
		deleteSQLString = null;
		dbConn = null;
		readOnly = true;
		dirty = false;	
		valid = false;
	}

	public boolean fetchByPk (Integer priKey1) throws SQLException {
	
		if (readOnly) return false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean retVal = false;
		
		// validate connection
		if (dbConn == null) 
			return false;
			
		// get SQL string
		if (selectSQLString == null) 
			selectSQLString = getSelectString ();

		try {					
			ps = dbConn.prepareStatement(selectSQLString);		
		
			if (priKey1 == null) 
			  ps.setNull(1, java.sql.Types.INTEGER);
			else
			  ps.setInt(1, priKey1.intValue() );
			
			rs = ps.executeQuery();
			// Only the first row is used; if no row matches, the fields stay unchanged and false
			// is returned.
			if (rs.next()) {				
				fillFromResultSet (rs);
				retVal = true;
			}
		} catch (SQLException se) {
			// On an error the flags are reset before rethrowing, so the object does not look
			// loaded.
			valid = false;
			dirty = false;
			throw se;			
		} finally {
			try { if (rs != null) rs.close(); } catch (SQLException se) {}
			try { if (ps != null) ps.close(); } catch (SQLException se) {}
		}		
		valid = true;
		dirty = false;
		return retVal;
	}
	
	/**
	 * Must have four placeholders in the order APPNAME, SITENAME, PNAME, PVALUE; the key is not
	 * bound here, because insert reads it back afterwards.
	 */
	protected String getInsertString () {
		StringBuffer sb = new StringBuffer(512);
		sb.append(unnamed.StringDecoder.xorDecode(""));
		sb.append(unnamed.StringDecoder.xorDecode(""));
		sb.append(unnamed.StringDecoder.xorDecode(""));
		return sb.toString();
	}
	
	public DaoCUSTOMCONFIG (Connection dbConn) { 
		super ();
		insertSQLString = null;
		updateSQLString = null;
		deleteSQLString = null;
		this.dbConn = dbConn;
		readOnly = false;	
		dirty = false;
		valid = false;
	}

	/**
	 * Sets the given values and inserts them as a new record.
	 */
	public boolean insert (String APPNAME,String SITENAME,String PNAME,String PVALUE) throws SQLException 
	{
		// The arguments replace the current fields even when insert then returns false.
		this.APPNAME = APPNAME;
		this.SITENAME = SITENAME;
		this.PNAME = PNAME;
		this.PVALUE = PVALUE;
		return insert ();
	}

	/**
	 * This class only ever sets dirty to false.
	 */
	@Override
	public boolean isDirty() {	
		return dirty;
	}
}
