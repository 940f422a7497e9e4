package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class DaoMAPPING extends VOMAPPING 
{

	protected String selectSQLString = null;					// Select SQL statement that performs a fetch by the PK
	
	protected String insertSQLString = null;					// Insert SQL statement
	protected String updateSQLString = null;					// Update SQL statement
	protected String deleteSQLString = null;					// Delete SQL statement
	
	protected boolean readOnly;
	protected Connection dbConn = null;		
	// Valid and dirty flags
	protected boolean valid;						// Whether or not the object is valid. An invalid object represents the query and not the actual data
	/**
	 * Returns the Select SQL statement for this object. Override in a subclass in order to change it.
	 */
	protected String getSelectString()
	{
		
		StringBuffer sql = new StringBuffer(512);
		sql.append( unnamed.G.L("") );
		sql.append( unnamed.G.L("") );
		sql.append( unnamed.G.L(""));

		
		return sql.toString();
		
	}
	
	public DaoMAPPING()
	{
		
		// Set the read only flag
		readOnly = true;

		// Set the dirty flag
		dirty = false;
		valid = false;
		
	}
	
	public DaoMAPPING(Connection inConn)
	{
		// Set the connection and the read only flag
		dbConn = inConn;
		readOnly = false;

		// Set the dirty flag
		dirty = false;
		valid = false;
		
	}
		
	/**
	 * Returns the Update SQL statement for this object. Override in a subclass in order to change it.
	 */
	protected String getUpdateString()
	{
		StringBuffer sql = new StringBuffer(512);
		sql.append( unnamed.G.L("") );
		sql.append( unnamed.G.L("") );
		
		sql.append( unnamed.G.L("") );
		
		return sql.toString();
		
	}
	
	/**
	 * Inserts the record into the database and reads back the generated ID.
	 */
	public boolean insert() throws SQLException
	{
	
		// Exit if read only
		if (readOnly) return false;
		
		// Exit if connection has not been set
		if (dbConn == null) return false;
			
		PreparedStatement pstmt = null;
		
		try 
		{

			dbConn.setAutoCommit(false);
			
			if (insertSQLString == null) 
			{
				// short cut
				insertSQLString = getInsertString();
			}
			
			pstmt = dbConn.prepareStatement( insertSQLString );
			// Set the field values
			if (CONTENTFILE == null) pstmt.setNull(1, java.sql.Types.VARCHAR); else pstmt.setString(1, CONTENTFILE);
if (SUBJECT == null) pstmt.setNull(2, java.sql.Types.VARCHAR); else pstmt.setString(2, SUBJECT);
if (DESCRIPTION == null) pstmt.setNull(3, java.sql.Types.VARCHAR); else pstmt.setString(3, DESCRIPTION);
if (KEYWORD == null) pstmt.setNull(4, java.sql.Types.VARCHAR); else pstmt.setString(4, KEYWORD);
if (CATID == null) pstmt.setNull(5, java.sql.Types.INTEGER); else pstmt.setInt(5, CATID);
if (SHORTNAME == null) pstmt.setNull(6, java.sql.Types.VARCHAR); else pstmt.setString(6, SHORTNAME);
if (SITENAME == null) pstmt.setNull(7, java.sql.Types.VARCHAR); else pstmt.setString(7, SITENAME);
if (CREATEDON == null) pstmt.setNull(8, java.sql.Types.TIMESTAMP); else pstmt.setTimestamp(8, CREATEDON);
if (LASTMODIFIED == null) pstmt.setNull(9, java.sql.Types.TIMESTAMP); else pstmt.setTimestamp(9, LASTMODIFIED);
if (PARENTID == null) pstmt.setNull(10, java.sql.Types.INTEGER); else pstmt.setInt(10, PARENTID);
if (ACCESSKEY == null) pstmt.setNull(11, java.sql.Types.VARCHAR); else pstmt.setString(11, ACCESSKEY);

			// Execute the update
			pstmt.executeUpdate();
			pstmt.close();	

			// The object is now valid
			valid = true;
			dirty = false;

			// Fetch the newly inserted ID so that we can find the record and fill in the PK
			String identitySQLString = unnamed.G.L("");

			// Exec
			Statement stmt = dbConn.createStatement();
			ResultSet rs = stmt.executeQuery(identitySQLString); 
		
			if (rs.next())
			{
				ID = new Integer( rs.getInt(1) );
			}
		
			rs.close();
			stmt.close();
		
			org_ID = ID;

			dbConn.commit();
			dbConn.setAutoCommit(true);

		}
		catch (SQLException e)
		{
			dbConn.rollback();
			dbConn.setAutoCommit(true);
		throw e;
		}
		finally
		{
			try { if(pstmt != null) pstmt.close(); } catch(SQLException ex) {/* Ignore */}
		}
		
		return true;
	}
	
	/**
	 * Returns Insert SQL statement for this object. Override in a subclass in order to change it.
	 */
	protected String getInsertString()
	{
		StringBuffer sql = new StringBuffer(512);
		sql.append( unnamed.G.L("") );
		sql.append( unnamed.G.L("") );
		sql.append( unnamed.G.L("") );

		return sql.toString();
		
	}
	
	/**
	 * Returns the dirty flag.
	 */
	@Override
	public boolean isDirty()
	{
		return dirty;
	}
	
	/**
	 * Inserts the record in the database.
	 * This is a short cut routine that takes fields of the record as parameters, sets the records fields, and then makes
	 * a call to the insert(). 
	 */
	public boolean insert( 			
String inCONTENTFILE, 
String inSUBJECT, 
String inDESCRIPTION, 
String inKEYWORD, 
Integer inCATID, 
String inSHORTNAME, 
String inSITENAME, 
Timestamp inCREATEDON, 
Timestamp inLASTMODIFIED, 
Integer inPARENTID, 
String inACCESSKEY) throws SQLException
	{
		CONTENTFILE = inCONTENTFILE;
SUBJECT = inSUBJECT;
DESCRIPTION = inDESCRIPTION;
KEYWORD = inKEYWORD;
CATID = inCATID;
SHORTNAME = inSHORTNAME;
SITENAME = inSITENAME;
CREATEDON = inCREATEDON;
LASTMODIFIED = inLASTMODIFIED;
PARENTID = inPARENTID;
ACCESSKEY = inACCESSKEY;

		return insert();
	}
	
    public boolean fetchByPk( 
Integer inID ) throws SQLException 
	{		
	
	
		// Exit if read only
		if (readOnly) return false;
				
		// Exit if connection has not been set
		if (dbConn == null) return false;

		// Return status
		boolean retStatus = false;
	
		// The statement
		PreparedStatement pstmt = null;
		
		// The result set
		ResultSet rs = null;

		try 
		{
			// Fetch the SQL string
			if (selectSQLString == null) 
			{
				// short cut
				selectSQLString = getSelectString();
			}
			// Create the statement
			pstmt = dbConn.prepareStatement( selectSQLString );
			
			// Set the parameters
			if (inID == null) pstmt.setNull(1, java.sql.Types.INTEGER); else pstmt.setInt(1, inID);

			// Query the database
			rs = pstmt.executeQuery();

			
			// Fetch the records from the recordset
			if (rs.next())
			{
					// Set the member data
					fillFromResultSet(rs);


					// Changed the return status
					retStatus = true;
			}
		
 		}
		catch (SQLException e)
		{
			// Ensure that the record is marked as invalid
			valid = false;
			dirty = false;
		
			// Throw the exception again
			throw e;
		}
		finally
		{
			try {if(rs != null) rs.close();}
			catch(SQLException ex) {/* Ignore */}
		
			try {if(pstmt != null) pstmt.close();}
			catch(SQLException ex) {/* Ignore */}

		}

		// The object is valid if we get here
		valid = true;
		dirty = false;

		return retStatus;
		
		 	
	}
	
	/**
	 * Returns Delete SQL statement for this object. Override in a subclass in order to change it.
	 */
	protected String getDeleteString()
	{
		StringBuffer sql = new StringBuffer(512);
		sql.append( unnamed.G.L("") );
		sql.append( unnamed.G.L("") );
		
		return sql.toString();
		
	}
	
	public void fillFromResultSet( ResultSet rs ) throws SQLException {
		ID = new Integer( rs.getInt(unnamed.G.L("")) );	
org_ID = ID;
CONTENTFILE = rs.getString(unnamed.G.L(""));
SUBJECT = rs.getString(unnamed.G.L(""));
DESCRIPTION = rs.getString(unnamed.G.L(""));
KEYWORD = rs.getString(unnamed.G.L(""));
CATID = new Integer( rs.getInt(unnamed.G.L("")) );	
SHORTNAME = rs.getString(unnamed.G.L(""));
SITENAME = rs.getString(unnamed.G.L(""));
CREATEDON = rs.getTimestamp(unnamed.G.L(""));
LASTMODIFIED = rs.getTimestamp(unnamed.G.L(""));
PARENTID = new Integer( rs.getInt(unnamed.G.L("")) );	
ACCESSKEY = rs.getString(unnamed.G.L(""));


	}
		
	public boolean post() throws SQLException { 
	
		// Exit if read only
		if (readOnly) return false;
				
		// Exit if connection has not been set
		if (dbConn == null) return false;

		
		// Initialize the prepared statement
		PreparedStatement pstmt = null;
	
		// Get the sql string, minimize runs on get string
		if (updateSQLString == null) 
		{
			updateSQLString = getUpdateString();
		}
		
		try
		{
			// Create statement
			pstmt = dbConn.prepareStatement( updateSQLString );
			
			// Set the field values
			if (CONTENTFILE == null) pstmt.setNull(1, java.sql.Types.VARCHAR); else pstmt.setString(1, CONTENTFILE);
if (SUBJECT == null) pstmt.setNull(2, java.sql.Types.VARCHAR); else pstmt.setString(2, SUBJECT);
if (DESCRIPTION == null) pstmt.setNull(3, java.sql.Types.VARCHAR); else pstmt.setString(3, DESCRIPTION);
if (KEYWORD == null) pstmt.setNull(4, java.sql.Types.VARCHAR); else pstmt.setString(4, KEYWORD);
if (CATID == null) pstmt.setNull(5, java.sql.Types.INTEGER); else pstmt.setInt(5, CATID);
if (SHORTNAME == null) pstmt.setNull(6, java.sql.Types.VARCHAR); else pstmt.setString(6, SHORTNAME);
if (SITENAME == null) pstmt.setNull(7, java.sql.Types.VARCHAR); else pstmt.setString(7, SITENAME);
if (CREATEDON == null) pstmt.setNull(8, java.sql.Types.TIMESTAMP); else pstmt.setTimestamp(8, CREATEDON);
if (LASTMODIFIED == null) pstmt.setNull(9, java.sql.Types.TIMESTAMP); else pstmt.setTimestamp(9, LASTMODIFIED);
if (PARENTID == null) pstmt.setNull(10, java.sql.Types.INTEGER); else pstmt.setInt(10, PARENTID);
if (ACCESSKEY == null) pstmt.setNull(11, java.sql.Types.VARCHAR); else pstmt.setString(11, ACCESSKEY);

			
			if (ID == null) pstmt.setNull(12, java.sql.Types.INTEGER); else pstmt.setInt(12, org_ID);
			
			//Execute the update
			pstmt.executeUpdate();
			
			pstmt.close();

			// The stored key now matches the current ID
			org_ID = ID;
			
			// Switch to the new state
			valid = true;
			dirty = false;
			
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			try { if(pstmt != null) pstmt.close(); } catch(SQLException ex) {/* Ignore */}
		}
		
		return true;
	}
	
	/**
	 *  Deletes the record with this object's ID
	 */
	public boolean delete() throws SQLException 
	{

		// Exit if read only
		if (readOnly) return false;
		
		// Exit if connection has not been set
		if (dbConn == null) return false;
		
		PreparedStatement pstmt = null;
		
		// Create the delete statement.
		// Short cut for reruns
		if (deleteSQLString == null) 
		{
			deleteSQLString = getDeleteString();
		}
		
		try
		{
				
			pstmt = dbConn.prepareStatement(deleteSQLString);

			// Set the parameter with the PK
			if (ID == null) pstmt.setNull(1, java.sql.Types.INTEGER); else pstmt.setInt(1, ID);
			
			// Execute the update
			pstmt.executeUpdate();
			
			// Close the statement
			pstmt.close();
			
			// The object is no longer valid
			valid = false;

		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			// Ensure that the statement is released
			try
			{
				// Release the results
				if (pstmt != null) pstmt.close();
			}
			catch (SQLException ex) { /* Ignore */ }
		}
		return true;
	}
		
	public boolean isValid()
	{
		return valid;
	}
}// class
