package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Adds lookups by non-key columns. The no-argument constructor calls the parent's no-argument
 * constructor, so the object is read-only.
 */
public class ExCATEGORY extends DaoCATEGORY {
	/**
	 * Constructors
	 */
	public ExCATEGORY(Connection connection) {
		super(connection);
	}

	public ExCATEGORY() {
	}

	public final boolean findByDescription(String parDescription) throws SQLException {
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

		// populate reads by column name, so extra columns from * are ignored. When descriptions
		// repeat, only the first row returned is loaded.
		String sql = "Select * from CATEGORY where DESCRIPTION = ? ";

		try
		{
			pstmt = dbConn.prepareStatement(sql);
			// Set up the WHERE clause
			// Column : Datatype : Parameter Type
			// DESCRIPTION : varchar : String 

			if(parDescription == null)
			{
				// DESCRIPTION = NULL never matches, so null always yields false.
				pstmt.setNull(1, Types.VARCHAR);
			}
			else
			{
				pstmt.setString(1, parDescription);
			}

			rs = pstmt.executeQuery();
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
