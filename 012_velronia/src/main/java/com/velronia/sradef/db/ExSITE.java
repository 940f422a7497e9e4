/*
 * Extends the generated SITE access class with cascading deletion of a site and its dependent
 * rows, name checks and defaults on insert, mapping counts, and equality by site name. deleteSite
 * holds a site lock from SiteLockManager while it removes the rows in the dependent tables and
 * then the site row itself. detachConnection drops the held connection and sets readOnly.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.lock.SiteLockManager;
import com.velronia.sradef.util.PageContentProcessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class ExSITE extends DaoSITE
{
  private String  accountType = null;
  private boolean defaultSite = false;
  
  /**
	 * Default constructor
	 */
	public ExSITE()
	{
		super ();
	}

	/**
	 * Constructor accepting Connection
	 */
	public ExSITE(Connection conn)
	{
		super(conn);
	}
  
  /**
   * Delete the current site and everything under it. 
   */
  public final boolean deleteSite ()
  {
  	PreparedStatement st = null;
  	try
  	{
  	  // The site is locked before the first delete and unlocked only after the site row itself is
  	  // gone.
  	  SiteLockManager.getInstance().setSiteLock (SITENAME, true, dbConn, null);
  	  
    	st = dbConn.prepareStatement ("delete from DOMAINS where SITENAME = ?");
    	st.setString (1, SITENAME);
    	st.executeUpdate ();
    	st.close();
    	
    	st = dbConn.prepareStatement ("delete from CUSTOMCONFIG where SITENAME = ?");
    	st.setString (1, SITENAME);
   	  st.executeUpdate ();
     	st.close();
     	
     	// Admin preferences are found through SITEADMIN, so this delete must run before the
     	// SITEADMIN rows are removed; after that the subquery would match nothing.
     	st = dbConn.prepareStatement ("delete from ADMINPREF where SAID in (select SAID from SYSTEM.SITEADMIN  where SITENAME = ?)");
     	st.setString (1, SITENAME);
     	st.executeUpdate ();
      st.close();
      
      st = dbConn.prepareStatement ("delete from SITEADMIN where SITENAME = ?");
      st.setString (1, SITENAME);
      st.executeUpdate ();
      st.close();
      
      st = dbConn.prepareStatement ("delete from MAPPING where SITENAME = ?");
      st.setString (1, SITENAME);
      st.executeUpdate ();
      st.close();
      
      st = dbConn.prepareStatement ("delete from CATEGORY where SITENAME = ?");
      st.setString (1, SITENAME);
      st.executeUpdate ();
      st.close();
      
      
      delete();
      SiteLockManager.getInstance().setSiteLock (SITENAME, false, dbConn, null);
    } 
  	catch (SQLException e1)
  	{
  		LoggingFW.log (40000, this, e1.getMessage(), e1);
  	}
    // True is returned on every path, and a SQL error is only logged.
    return true;
  }
  
  
  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof ExSITE)
    {
      return ((ExSITE) obj).getSITENAME().equals (SITENAME);
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Counts the mappings of this site using the given connection rather than 
   * the one held by this object. 
   * @return Number of mappings, or -1 on error
   */
  public final int countMappings (Connection conn) 
  {
		Statement stmt = null;
		ResultSet rs = null;
		// The site filter comes from PageContentProcessor, and the query runs on the caller's
		// connection, not on dbConn.
		String query = "select COUNT(*) from MAPPING where " + PageContentProcessor.buildSiteClause(SITENAME);
		
		int count = -1;
		
		try
		{
			stmt = conn.createStatement();
			
			rs = stmt.executeQuery (query);
			// COUNT(*) always yields one row, so the result of next() is not checked; any SQL
			// error gives -1.
			rs.next();
			count = rs.getInt (1);
			
			rs.close();
			stmt.close();
		}
		catch (SQLException sqle)
		{
			LoggingFW.log (40000, this, sqle.getMessage());
			count = -1;
		}
		
		return count;
  }
  
  /* (non-Javadoc)
   * @see com.velronia.sradef.db.DaoSITE#insert()
   */
  @Override
  public final boolean insert ()
  {
  	if (SITENAME == null)
  	{
  		LoggingFW.log (40000, this, "Sitename cannot be null. ", new Throwable ());
  		return false;
  	}
  	// Names are limited to 128 characters; a null or longer name is logged with a stack trace and
  	// not inserted.
  	if (SITENAME.length() > 128)
  	{
  		LoggingFW.log (40000, this, "Sitename cannot be more than 128 character. ", new Throwable ());
  		return false;
  	}
  	
  	if (CREATEDON == null)
		{
			CREATEDON = new Timestamp (System.currentTimeMillis ()); 
		}
		
		// A new site gets status "B" when none was set.
		if (STATUS == null)
		{
			STATUS = "B";
		}
		
  	boolean saved = false;
  	try
  	{
  		saved = super.insert ();
  	}
  	catch (SQLException e)
  	{
  		LoggingFW.log (40000, this, e.getMessage(), e);
  		return false;
  	}
  	
  	return saved;
  }

  /**
   * @return the defaultSite
   */
  public final boolean isDefaultSite ()
  {
  	return defaultSite;
  }

  /**
   * @param defaultSite the defaultSite to set
   */
  public final void setDefaultSite (boolean defaultSite)
  {
  	this.defaultSite = defaultSite;
  }
  
  public final void detachConnection ()
  {
  	dbConn = null;	
  	// The object keeps its loaded field values but no longer holds a connection.
  	readOnly = true;
  }

}
