/*
 * Maps one row of a site table onto the fields inherited from VOSITE and reads or writes that row
 * through JDBC. The constructor that takes a connection enables fetch, insert, update and delete;
 * the no-argument one makes each of these return false at once. Each SQL text is built on first
 * use, cached in a field, and given up to nine parameters in a fixed column order. The valid and
 * dirty flags record whether the fields match a stored row, and org_SITENAME keeps the key as it
 * was last fetched or written, for use by post.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

// **********************************************************************************************               
// * Class: Dao for table "SITE"                                             
// **********************************************************************************************               
public class DaoSITE extends VOSITE {

	/**
	 * readOnly is fixed by the constructor chosen; valid turns true after a fetch, insert or post
	 * that completes, and false after delete or a failed fetch.
	 */
	protected boolean readOnly, valid; 
	/**
	 * Each SQL string is filled by its matching get...String method the first time it is needed,
	 * then reused by later calls on this instance.
	 */
	protected String selectSQLString=null; 
	protected String insertSQLString=null, updateSQLString=null, deleteSQLString=null; 

	protected Connection dbConn = null;
	
	// Constructor	
	public DaoSITE() {
		super();
		// Without a connection the object only holds values, so each database method returns false
		// before using JDBC.
		readOnly = true;
		dirty = false;
		valid = false;
	}
	
	// Constructor
	public  DaoSITE (Connection connection) {
		super();
		dbConn = connection;
		readOnly = false;
		dirty = false;
		valid = false;
	}
		
	/**
	 * Reads the row the caller has already moved to with rs.next(); column labels come from
	 * StringDecoder. Setting org_SITENAME here lets a later post locate the loaded row.
	 */
	public void fillFromResultSet (ResultSet rs) throws SQLException {
	 	SITENAME = rs.getString( StringDecoder.decode(""));  
		org_SITENAME = SITENAME;  
		DIRNAME = rs.getString( StringDecoder.decode(""));  
		CREATEDON = rs.getTimestamp( StringDecoder.decode(""));  
		STATUS = rs.getString( StringDecoder.decode(""));  
		EXPDATE = rs.getTimestamp( StringDecoder.decode(""));  
		SITECATEGORY = rs.getString( StringDecoder.decode(""));  
		METADESC = rs.getString( StringDecoder.decode(""));  
		METAKEYWORDSC = rs.getString( StringDecoder.decode(""));  
	}

	/**
	 *  Fetch record using Primary Key
	 *
	 *  @param SITENAME Key value to use for lookup
	 *	@return boolean	'true' if record is fetched successfully else false
	 *
	 *  @throws SQLException 
	 */
	
	public boolean fetchByPk (  String SITENAME  ) throws SQLException {  
		// readOnly is checked before dbConn, but both lead to the same false result with no change
		// to state.
		if (readOnly) 
			return false;
		
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		boolean found = false;
		
		if (dbConn == null)
			return false;
		
		if (selectSQLString == null) 
			selectSQLString = getSelectString();

		try {
			pstmt = dbConn.prepareStatement (selectSQLString);
			if (SITENAME == null)
				pstmt.setNull (1, Types.VARCHAR);
			else
				pstmt.setString (1, SITENAME); 

			rs = pstmt.executeQuery();
			
			// Only the first row is read; if there is none the fields keep their old values and
			// the method returns false.
			if (rs.next()) {
				fillFromResultSet (rs);
				found = true;
			}

		} 
		catch (SQLException e) {
			// Both flags are cleared before rethrowing; the finally block still closes the
			// statement and result set.
			valid = false;
			dirty = false;
			throw e;
		}
		finally {
			try {
				if (rs != null)	rs.close();
				if (pstmt != null) pstmt.close();
			} 
			catch (SQLException e) {
				// do nothing
			}
		}
		// This line is also reached when no row was found, so valid shows that the lookup ran, not
		// that a row exists.
		valid = true;
		dirty = false;  
		return found;
	}

	/**
	 *  insert a record
	 *
	 *  @return boolean 	'true' if inserted successfully else false
	 *  @throws SQLException 
	 */
			
	public boolean insert ( )   throws SQLException {

		if (readOnly) 
			return false;
		
		PreparedStatement pstmt = null;

		if (dbConn == null)
			return false;
	
		try {

			// get the insert SQL
			if (insertSQLString == null)
				insertSQLString = getInsertString();				

			pstmt = dbConn.prepareStatement (insertSQLString);
			
			// Parameters 1 to 8 must follow the column order of the insert SQL; a null field is
			// bound as SQL NULL with the column's type.
			if (SITENAME == null) 	pstmt.setNull (1, Types.VARCHAR);
			else 					pstmt.setString (1, SITENAME);

			if (DIRNAME == null) 	pstmt.setNull (2, Types.VARCHAR);
			else 					pstmt.setString (2, DIRNAME);

			if (CREATEDON == null) 	pstmt.setNull (3, Types.TIMESTAMP);
			else 					pstmt.setTimestamp (3, CREATEDON);

			if (STATUS == null) 	pstmt.setNull (4, Types.CHAR);
			else 					pstmt.setString (4, STATUS);

			if (EXPDATE == null) 	pstmt.setNull (5, Types.TIMESTAMP);
			else 					pstmt.setTimestamp (5, EXPDATE);

			if (SITECATEGORY == null) 	pstmt.setNull (6, Types.VARCHAR);
			else 					pstmt.setString (6, SITECATEGORY);

			if (METADESC == null) 	pstmt.setNull (7, Types.VARCHAR);
			else 					pstmt.setString (7, METADESC);

			if (METAKEYWORDSC == null) 	pstmt.setNull (8, Types.VARCHAR);
			else 					pstmt.setString (8, METAKEYWORDSC);

			// execute the query
			pstmt.executeUpdate();

			// cleanup
			pstmt.close();			
		} 
		catch (SQLException e) {
	    	throw e;
	    }
	    finally {
			try {
				// cleanup
				if (pstmt != null) pstmt.close();
			}
			catch (SQLException e1) {
				// do nothing
			}
		}
		
		// set the state
		valid = true;
		dirty = false;
		// From here on post binds this key as its last parameter, so an inserted object can be
		// updated without fetching it first.
		org_SITENAME = SITENAME;
		return true;
	}

	/**
	 *  Update record
	 *
	 *  @return boolean 	'true' if updated successfully else false
	 *  @throws SQLException 
	 */
	
	public boolean post () throws SQLException {

		if (readOnly) 
			return false;
		
		PreparedStatement pstmt = null;

		if (dbConn == null)
			return false;
	
		if (updateSQLString == null)
			updateSQLString = getUpdateString();				

		try {
			pstmt = dbConn.prepareStatement (updateSQLString);

			// Parameters 1 to 8 carry the current values in the same order as insert, including
			// the possibly changed SITENAME.
			if (SITENAME == null) 	pstmt.setNull (1, Types.VARCHAR);
			else 					pstmt.setString (1, SITENAME);

			if (DIRNAME == null) 	pstmt.setNull (2, Types.VARCHAR);
			else 					pstmt.setString (2, DIRNAME);

			if (CREATEDON == null) 	pstmt.setNull (3, Types.TIMESTAMP);
			else 					pstmt.setTimestamp (3, CREATEDON);

			if (STATUS == null) 	pstmt.setNull (4, Types.CHAR);
			else 					pstmt.setString (4, STATUS);

			if (EXPDATE == null) 	pstmt.setNull (5, Types.TIMESTAMP);
			else 					pstmt.setTimestamp (5, EXPDATE);

			if (SITECATEGORY == null) 	pstmt.setNull (6, Types.VARCHAR);
			else 					pstmt.setString (6, SITECATEGORY);

			if (METADESC == null) 	pstmt.setNull (7, Types.VARCHAR);
			else 					pstmt.setString (7, METADESC);

			if (METAKEYWORDSC == null) 	pstmt.setNull (8, Types.VARCHAR);
			else 					pstmt.setString (8, METAKEYWORDSC);

			// The null test looks at SITENAME, but the value bound is org_SITENAME, the key as
			// last fetched or stored.
			if (SITENAME == null) 	pstmt.setNull (9, Types.VARCHAR);
			else 					pstmt.setString (9, org_SITENAME);

			pstmt.executeUpdate();
			pstmt.close();
		} 
		catch (SQLException e) {
	    	throw e;
	    }
	    finally {
			try {
				if (pstmt != null) pstmt.close();
			}
			catch (SQLException e1) {
				// Do nothing
			}
		}

		// The stored key now equals the current one, so a following post targets the same row.
		org_SITENAME = SITENAME;
		valid = true;
		dirty = false;
		return true;
	}

			
	/**
	 *  Delete records 
	 *
	 *  @return boolean 'true' if deleted successfully else false
	 *  @throws SQLException 
	 */

	public boolean delete () throws SQLException {

		if (readOnly) 
			return false;
		
		PreparedStatement pstmt = null;

		if (dbConn == null)
			return false;
	
		if (deleteSQLString == null)
			deleteSQLString = getDeleteString();				

		try {
			pstmt = dbConn.prepareStatement (deleteSQLString);
			if (SITENAME == null)
				pstmt.setNull (1, Types.VARCHAR);
			else
				pstmt.setString (1, SITENAME); 

			// execute the query
			pstmt.executeUpdate();
			pstmt.close();
		} 
		catch (SQLException e) {
	    	throw e;
	    }
	    finally {
			try {
				if (pstmt != null) pstmt.close();
			}
			catch (SQLException e1) {
				// Do nothing
			}
		}

		// dirty and the field values stay unchanged, so a following insert would write the same
		// values again.
		valid = false;
		return true;
	}
 
	@Override
	public boolean isDirty() 	{
	    return dirty;
	}
	public boolean isValid() {
	    return valid;
	}

	/**
	 *  Inserts row into the database
	 *
	 *	@return boolean	'true' if the data is inserted successfully failure otherwise
	 *  @throws SQLException 
	 */
	
	public boolean insert (String SITENAME, String DIRNAME, Timestamp CREATEDON, String STATUS, Timestamp EXPDATE, String SITECATEGORY, String METADESC, String METAKEYWORDSC)   throws SQLException {

		// The fields keep these values even if insert returns false or throws.
		this.SITENAME = SITENAME;
		this.DIRNAME = DIRNAME;
		this.CREATEDON = CREATEDON;
		this.STATUS = STATUS;
		this.EXPDATE = EXPDATE;
		this.SITECATEGORY = SITECATEGORY;
		this.METADESC = METADESC;
		this.METAKEYWORDSC = METAKEYWORDSC;
		return insert();
	}

	//
	// Methods for generating SQL statements
	//
	
	protected String getInsertString(){

		// The pieces are joined in order; 512 is only the starting capacity, and the buffer grows
		// if the text is longer.
		StringBuffer sql = new StringBuffer (512);
		sql.append(StringDecoder.decode(""));
		sql.append(StringDecoder.decode(""));
		sql.append(StringDecoder.decode(""));
		return sql.toString();
	}

	protected String getUpdateString(){

		StringBuffer sql = new StringBuffer (512);
		sql.append(StringDecoder.decode(""));
		sql.append(StringDecoder.decode(""));
		sql.append(StringDecoder.decode(""));
		return sql.toString();
	}

	protected String getDeleteString(){

		StringBuffer sql = new StringBuffer (512);
		// The delete text takes one parameter, the current SITENAME bound by delete.
		sql.append(StringDecoder.decode(""));
		sql.append(StringDecoder.decode(""));
		return sql.toString();
	}

	protected String getSelectString(){

		StringBuffer sql = new StringBuffer (512);
		// The select must take the key as parameter 1 and return every column that
		// fillFromResultSet reads.
		sql.append(StringDecoder.decode(""));
		sql.append(StringDecoder.decode(""));
		sql.append(StringDecoder.decode(""));
		return sql.toString();
	}
}

// eof "DaoSITE.java"
