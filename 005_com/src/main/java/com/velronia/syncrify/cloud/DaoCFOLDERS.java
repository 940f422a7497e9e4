package com.velronia.syncrify.cloud;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import unnamed.StringDecoder;

public class DaoCFOLDERS extends VOCFOLDERS 
{
	protected String deleteSQLString = null;
	protected boolean readOnly;
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected boolean valid;
	protected Connection dbConn;
	protected String updateSQLString = null;

	/**
	 * Returns SQL statement to retrieve a row using primary key
	 * @return java.lang.String sql statement
	 */
	protected String getSelectString()
	{
		StringBuffer selectString = new StringBuffer(512);
		
		selectString.append (StringDecoder.xorDecode(""));
		selectString.append (StringDecoder.xorDecode(""));
		selectString.append (StringDecoder.xorDecode(""));

		return(selectString.toString());
	}

	/**
	 * Returns SQL statement to update a row
	 * @return java.lang.String sql statement
	 */
	protected String getUpdateString()
	{
		StringBuffer updateString = new StringBuffer(512);
		
		updateString.append (StringDecoder.xorDecode(""));
		updateString.append (StringDecoder.xorDecode(""));
		updateString.append (StringDecoder.xorDecode(""));

		return(updateString.toString());
	}

	/**
	 * Returns SQL statement to insert a row
	 * @return java.lang.String sql statement
	 */
	protected String getInsertString()
	{
		StringBuffer insertString = new StringBuffer(512);
		
		insertString.append (StringDecoder.xorDecode(""));
		insertString.append (StringDecoder.xorDecode(""));
		insertString.append (StringDecoder.xorDecode(""));

		return(insertString.toString());
	}

	/**
	 * Returns SQL statement to delete a row
	 * @return java.lang.String sql statement
	 */
	protected String getDeleteString()
	{
		StringBuffer deleteString = new StringBuffer(512);

		deleteString.append (StringDecoder.xorDecode(""));
		deleteString.append (StringDecoder.xorDecode(""));

		return(deleteString.toString());
	}

	/**
	 * DAO Constructor
	 * @param  conn A valid JDBC connection to the database
	 */
	public DaoCFOLDERS(Connection conn)
	{
		dbConn      = conn;
		readOnly    = false;
		dirty       = false;
		valid       = false;
	}

	/**
	 * Read-only DAO Constructor without a connection
	 */
	public DaoCFOLDERS()
	{
		dbConn         = null;
		readOnly       = true;
		dirty          = false;
		valid          = false;
	}

	/**
	 * Fills the data object (VO) with values from ResultSet
	 * @param  result  a valid result set
	 * @exception java.sql.SQLException
	 */
	public void fillFromResultSet(ResultSet result) throws java.sql.SQLException
	{
		//FOLDERID
		FOLDERID = new Integer(result.getInt(StringDecoder.xorDecode("") ));
		org_FOLDERID = FOLDERID;

		//RELPATH
		RELPATH = result.getString(StringDecoder.xorDecode(""));
	}

	/**
	 * Fetches a row
	 * @return Returns True if SUCCESSFULL 
	 * @param  itsFOLDERID java.lang.Integer
	 * @exception java.sql.SQLException
	 */
	public boolean fetchByPk (Integer itsFOLDERID) throws java.sql.SQLException
	{
		if (readOnly || dbConn == null)
			return false;
		
		java.sql.PreparedStatement selectStmt      = null;
		java.sql.ResultSet         result          = null;    
		boolean                    recordFetched   = false;  
		
		if (selectSQLString == null)
			selectSQLString = getSelectString();

		try
		{
			selectStmt = dbConn.prepareStatement(selectSQLString);
			//Set FOLDERID
			if (itsFOLDERID== null)
				selectStmt.setNull(1 , Types.INTEGER);
			else
				selectStmt.setInt(1 , itsFOLDERID.intValue());

			result = selectStmt.executeQuery();

			// now just move the record 
			if (result.next())
			{
				 fillFromResultSet(result);
				 recordFetched = true;
			}
		}
		catch(java.sql.SQLException sqlex)
		{
			// record not in sync with the database, the caller should reload
			valid = false;
			dirty = false;
			throw sqlex;
		}
		finally
		{
			try
			{
				if (result != null)
					result.close();
				if (selectStmt != null)
					selectStmt.close();
			}
			catch(java.sql.SQLException sqlexc){  }
		}
		// record in sync with the database
		valid = true;
		dirty = false;
		return (recordFetched);
	}

	/**
	 * Inserts a row
	 * RELPATH will be inserted
	 * Fetchs last generated FOLDERID
	 * @return java.lang.boolean Returns True if SUCCESSFULL
	 * @exception java.sql.SQLException
	 */
	public boolean insert()  throws java.sql.SQLException
	{
		if (readOnly || dbConn == null)
			return false;

		java.sql.PreparedStatement insertStmt = null;

		
		try
		{
			//	 Disable auto commit....
			 dbConn.setAutoCommit (false);

			if (insertSQLString == null)
				insertSQLString = getInsertString();

			insertStmt = dbConn.prepareStatement(insertSQLString);

			//RELPATH 
			if (RELPATH == null)
				insertStmt.setNull(1 , Types.VARCHAR);
			else
				insertStmt.setString(1 , RELPATH);

			insertStmt.executeUpdate();
			insertStmt.close();

			valid = true;
			dirty = false;

			// get generated FOLDERID
			// Fetch last inserted primary. This code assumes that 
			// FOLDERID is internally generated

			String sqlString = StringDecoder.xorDecode("");

			java.sql.Statement  selectStmt  = null;
			java.sql.ResultSet  result      = null;

			selectStmt  = dbConn.createStatement();
			result      = selectStmt.executeQuery(sqlString);
			if (result.next())
			{
				FOLDERID = new Integer(result.getInt(1));
			}
			result.close();
			selectStmt.close();
			//populate org key
			org_FOLDERID = FOLDERID ; 

			// Commit now.....
			dbConn.commit();
			dbConn.setAutoCommit (true);
		}
		catch(java.sql.SQLException sqlex)
		{
			// undo the insert and restore auto commit
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw sqlex;
		}
		finally 
		{
			try
			{
				if (insertStmt != null)
					insertStmt.close();            
			}
			catch(java.sql.SQLException sqlex)  {   }
		}
		return(true);
	}

	/**
	 * Inserts a row
	 * - "pRELPATH" will be assigned to RELPATH
	 * @return java.lang.boolean Returns True if SUCCESSFULL
	 * @exception java.sql.SQLException
	 */
	public boolean insert(String pRELPATH) throws java.sql.SQLException
	{
		// before doing anything, set the values...
		RELPATH  = pRELPATH;
		return insert();
	}

	/**
	 * Updates a row
	 * FOLDERID is used in WHERE clause
	 * @return java.lang.boolean Returns True if SUCCESSFULL
	 * @exception java.sql.SQLException
	 */
	public boolean post() throws java.sql.SQLException
	{
		if (readOnly || dbConn == null)
			return false;

		java.sql.PreparedStatement updateStmt = null;
		
		if (updateSQLString == null)
			updateSQLString = getUpdateString();

		try
		{
			updateStmt = dbConn.prepareStatement(updateSQLString);
			
			//RELPATH
			if (RELPATH == null)
				updateStmt.setNull(1 , Types.VARCHAR);
			else
				updateStmt.setString(1 , RELPATH);

			//Set primary key
			if (FOLDERID == null)
				updateStmt.setNull(2 , Types.INTEGER);
			else
				updateStmt.setInt(2 , org_FOLDERID.intValue());

			updateStmt.executeUpdate();
			updateStmt.close();

			// the current key becomes the original key
			org_FOLDERID = FOLDERID ; 

			valid = true;
			dirty = false;
		}
		catch(java.sql.SQLException sqlex)
		{
			throw sqlex;
		}
		finally
		{
			try
			{
				if (updateStmt != null)
					updateStmt.close();
			}
			catch (SQLException sqlex) { }
		}
		return (true);
	}

	
	/**
	 * Deletes a row
	 * - FOLDERID is used in WHERE clause
	 * @return java.lang.boolean Returns True if SUCCESSFULL 
	 * @exception java.sql.SQLException
	 */
	public boolean delete() throws java.sql.SQLException
	{
		if (readOnly || dbConn == null)
			return false;

		if (deleteSQLString == null)
			deleteSQLString = getDeleteString();

		java.sql.PreparedStatement deleteStmt = null;

		try
		{
			deleteStmt = dbConn.prepareStatement(deleteSQLString);

			//Set the primary key
			if (FOLDERID== null)
				deleteStmt.setNull(1 , Types.INTEGER);
			else
				deleteStmt.setInt(1 , FOLDERID.intValue());

			deleteStmt.executeUpdate();
			deleteStmt.close();

			// record no longer in sync with DB, need to fetch again
			valid = false;
		}
		catch(SQLException sqlex)
		{
			throw sqlex;
		}
		finally
		{
			try
			{
				if ( deleteStmt != null)
					deleteStmt.close();
			}
			catch(SQLException sqlex) { }
		}
		return(true);
	}

	/**
	 * Checks, if something has changed in object
	 * @return Returns True if object has unsaved changes.
	 */
	@Override
	public boolean isDirty()
	{
		return(dirty);
	}

	/**
	 * Checks, if object has valid data.
	 * @return Returns True if object has valid data.
	 */
	public boolean isValid()
	{
		return(valid);
	}
}
