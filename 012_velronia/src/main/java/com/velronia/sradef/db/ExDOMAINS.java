/*
 * Extends the generated DOMAINS access class with a lookup by host name and site name. It also
 * adds an insert that fills in a missing creation time and turns SQL errors into a logged false
 * result.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class ExDOMAINS extends DaoDOMAINS
{
	public ExDOMAINS()
	{
		super();
	}

	public ExDOMAINS (Connection connection)
	{
		super (connection);
	}
	
	/**
	 * Load a domain object given the site name and host name
	 * @param siteName
	 * @param subdomain
	 * @return True is the record was found
	 * @throws SQLException
	 */
	public final boolean loadBySiteAndHost(String siteName, String subdomain) throws SQLException
	{
	    if (readOnly) return false;
	    
		boolean found = false;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		String query = "select * from DOMAINS where HOSTNAME = ?";
		// A null or empty site name matches rows whose SITENAME is null; that clause has no
		// placeholder, so the second parameter is bound only for a non-empty name.
		if (siteName == null || siteName.isEmpty())
		    query += " AND SITENAME is null";
		else
		    query += " AND SITENAME = ?";
		
		if (dbConn == null) return false;
		
		try
		{
			pstmt = dbConn.prepareStatement (query);
			if (subdomain == null)
			{
				pstmt.setNull (1, Types.VARCHAR);
			}
			else
			{
				pstmt.setString (1, subdomain);
			}
			
			if (siteName != null && !siteName.isEmpty())
			{
				pstmt.setString (2, siteName);
			}
			
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				populate (rs);
				found = true;
			}
		}
		catch (SQLException sqle)
		{
		    // On a SQL error the object is marked invalid and the exception is rethrown; on
		    // success it is marked valid even when no row matched.
		    valid = false;
		    dirty = false;
		    throw sqle;
		}
		finally
		{
			try
			{
				if (rs != null) rs.close();
				if (pstmt != null) pstmt.close();
			}
			catch (SQLException e) { }
		}
		
		valid = true;
		dirty = false;
		
		return found;
	}

	/* (non-Javadoc)
	 * @see com.velronia.sradef.db.DaoDOMAINS#insert()
	 */
	@Override
	public final boolean insert()
	{
		try
		{
		    // The current time is stamped only when no creation time was set before the insert.
		    if (CREATEDON == null)
		    {
		        CREATEDON = new Timestamp (System.currentTimeMillis());
		    }
		    
			return super.insert ();
		}
		catch (SQLException e)
		{
			LoggingFW.log (40000, this, e.getMessage(), e);
			return false;
		}
	}

}
