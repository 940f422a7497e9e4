package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ExSITEADMIN extends DaoSITEADMIN
{
	private AdminPrefCursor preferences; 
	
    public ExSITEADMIN()
    {
      super();
    }
    

    public ExSITEADMIN(Connection conn)
    {
      super(conn);
    }
    
	/**
	 * Authenticate the user using the supplied login, password, and site. 
	 * Loads the preferences of the user after the lookup.
	 * @param login Login of the user
	 * @param password Password of the user
	 * @param site Name of the site 
	 * @return True if authentication is a success. 
	 */
	public final boolean authenticate (String login, String password, String site)
	{
	    // A read-only object never queries and reports failure.
	    if (readOnly) return false;
	    
		// Any null argument fails before the database is touched.
		if (login == null || site == null || password == null)
		{
			return false;
		}
		
		boolean found = false;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		if (dbConn == null) return false;
		
		// All three values must match the stored row exactly.
		String query = "Select * from SITEADMIN where  SITENAME = ? and LOGIN = ? and PASSWORD = ? ";
		
		try
		{
			pstmt = dbConn.prepareStatement (query);
			
			// Not checking for null here because this is done much earlier
			
			pstmt.setString (1, site);
			pstmt.setString (2, login);
			pstmt.setString (3, password);
			
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				fillFromResultSet (rs);
				found = true;
			}
			
			rs.close();
			pstmt.close();
			// Nulled after closing so the finally block does not close them again.
			rs = null;
			pstmt = null;
			
			// Load up preferences and apply them.
			
			AdminPrefCursor loaded = new AdminPrefCursor (dbConn);
			try
			{
				// Preferences are loaded even when no row matched. A fresh object then has a null
				// SAID and loads rows whose SAID is null.
				if (SAID == null)
				{
					loaded.loadPreferences ("SAID is null");
				}
				else
				{
					loaded.loadPreferences ("SAID = " + SAID.intValue());
				}
				
				preferences = loaded;
				// count() is -1 or 0 when there is nothing to apply. The do-while needs at least
				// one row because current() reads the element at the cursor.
				if (preferences.count() > 0)
				{
					do
					{
						preferences.current().setReadOnly();
					} while (preferences.moveNext());
				}
				
			}
			catch (SQLException e)
			{
				// A preference failure is logged only and does not change the authentication
				// result.
				LoggingFW.log (40000, this, e.getMessage(), e);
			}

			
		}
		catch (SQLException sqle)
		{
			valid = false;
			dirty = false;
			
			LoggingFW.log (40000, this, sqle.getMessage(), sqle);
		}
		finally
		{
			try
			{
				if (rs != null) rs.close();
				if (pstmt != null) pstmt.close();
			}
			catch (SQLException e) 
			{
				LoggingFW.log (40000, this, e.getMessage(), e);
			}
			
		}
		
		valid = true;
		dirty = false;
		
		return found;
	}


  /**
   * @return the preferences
   */
  public final AdminPrefCursor getPreferences ()
  {
    return preferences;
  }

	
	/* (non-Javadoc)
   * @see com.velronia.sradef.db.DaoSITEADMIN#insert()
   */
  @Override
  public final boolean insert ()
  {
  	try
  	{
  		return super.insert ();
  	}
  	catch (SQLException e)
  	{
  		LoggingFW.log (40000, this, "Could not insert a SITEADMIN record. " + e.getMessage(), e);
  		return false;
  	}
  }
  
  public final void detachConnection ()
  {
  	dbConn = null;	
  	readOnly = true;
  }
	
}
