package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ExMAPPING extends DaoMAPPING {
	/**
	 * Constructors
	 */
	public ExMAPPING(Connection connection) {
		super(connection);
	}

	public ExMAPPING() {
	}
	
	public final boolean findByShortName(String shortName) throws SQLException {
		// This utility cannot be used for a read only
		if(readOnly)
			return false;
	
		// Make sure the JDBC connection is not null
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean entryFound = false;
		
		if(dbConn==null)
		{
			return false;
		}
	
		// Built on every call. This local variable hides the field, so loadById's cached query is
		// untouched.
		StringBuffer selSQL = new StringBuffer(512);
		selSQL.append("Select * ");
		selSQL.append(" from MAPPING");
		selSQL.append(" where SHORTNAME = ? ");
		String selectSQLString = selSQL.toString();
	
		try
		{
			pstmt = dbConn.prepareStatement(selectSQLString);
			// Set up the WHERE clause
			// Column : Datatype : Java Class
			// SHORTNAME : varchar : String

			if(shortName == null)
			{
				// SHORTNAME = NULL never matches, so null always yields false.
				pstmt.setNull(1, Types.VARCHAR);
			}
			else
			{
				pstmt.setString(1, shortName);
			}
	
			rs = pstmt.executeQuery();
			// Only the first row is used. Duplicate short names resolve to whichever row the
			// database returns first.
			if(rs.next()) {
				populate(rs);
				entryFound = true;
			}
		}
		catch(SQLException sqlex)
		{
			// An SQL error occurred. Mark the object as invalid
			valid = false;
			dirty = false;
	
			// Throw the exception
			throw sqlex;
		}
		finally
		{
			try
			{
				if (rs!=null) rs.close();
				if (pstmt!=null) pstmt.close();
			}
			catch(SQLException sqle)
			{
			}
		}
		
		// If the execution reaches this point, the operation is probably successful.
		// Set the valid and dirty variables
		valid = true;
		dirty = false;
			
		return entryFound;
	}
}
