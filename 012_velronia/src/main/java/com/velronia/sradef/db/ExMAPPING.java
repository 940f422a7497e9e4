/*
 * Extends the generated MAPPING access class with a lookup by short name and site, navigation to
 * the parent mapping, and defaults for the creation and modification times. Short names are
 * lowercased both when set and when searched, so lookups match stored values whatever case the
 * caller uses. When sorted, instances are ordered by short name in descending order.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class ExMAPPING extends DaoMAPPING implements Comparable
{
	
	public ExMAPPING()
	{
		super();
	}

	public ExMAPPING (Connection connection)
	{
		super (connection);
	}

	/**
	 * Load the mapping using the mapping name and site. 
	 * @param mapping
	 * @param site
	 * @return True if load was successful
	 * @throws SQLException
	 */
	public final boolean loadByShortNameAndSite (String mapping, String site) throws SQLException
	{
	    if (readOnly) return false;
	    
		boolean found = false;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		if (dbConn == null) return false;
		
		StringBuffer sb = new StringBuffer (512);
		sb.append ("Select * ");
		sb.append (" from MAPPING");
		sb.append (" where SHORTNAME = ? ");
		// A null or empty site selects rows without a site, and the second placeholder exists only
		// in the non-empty case.
		if (site != null && site.length () > 0)
		{
			sb.append (" and SITENAME = ? ");
		}
		else
		{
			sb.append (" and SITENAME is null ");
		}
		
		String query = sb.toString();
		
		try
		{
			statement = dbConn.prepareStatement (query);
			if (mapping == null)
			{
				statement.setNull (1, Types.VARCHAR);
			}
			else
			{
				// The name is lowercased to match setSHORTNAME, which stores names in lower case.
				statement.setString (1, mapping.toLowerCase());
			}
			
			if (site != null && site.length () > 0)
			{
				statement.setString (2, site);
			}
			
			rs = statement.executeQuery();
			if (rs.next())
			{
				populate (rs);
				found = true;
			}
		}
		catch (SQLException sqle)
		{
		    valid = false;
		    dirty = false;
		    throw sqle;
		}
		finally
		{
			try
			{
				if (rs != null) rs.close();
				if (statement != null) statement.close();
			}
			catch (SQLException e) { }
		}
		
		valid = true;
		dirty = false;
		
		return found;
	}
	
	public final ExMAPPING getParent ()
	{
		// A null or 0 PARENTID means there is no parent; otherwise the parent is loaded through
		// the same connection, and a missing row or a SQL error yields null.
		if (PARENTID == null || PARENTID.intValue() == 0)
		{
			return null;
		}
		else
		{
			ExMAPPING parent = new ExMAPPING (dbConn);
			try
			{
				if (parent.loadByPrimaryKey (PARENTID) == false)
				{
					return null;
				}
				return parent;
			}
			catch (SQLException e)
			{
				LoggingFW.log (40000, this, e.getMessage(), e);
				return null;
			}
		}

	}

	/* (non-Javadoc)
	 * @see com.velronia.sradef.db.DaoMAPPING#getCREATEDON()
	 * 
	 * This method is overriden to ensure createdOn is never empty.
	 */
	@Override
	public final Timestamp getCREATEDON()
	{
		// The fallback time is returned but not stored, so each call on an unset field gives a new
		// current time.
		if (CREATEDON == null)
		{
			return new Timestamp (System.currentTimeMillis());
		}
		else
		{
			return CREATEDON;
		}
	}

	@Override
	public final Timestamp getLASTMODIFIED()
	{
		// 8640000000 ms is 100 days of 86400000 ms each.
		if (LASTMODIFIED == null)
		{
			// 100 days ago
			return new Timestamp (System.currentTimeMillis() - 8640000000L);
		}
		else
		{
			return LASTMODIFIED;
		}
	}

	public final String formatLastModified()
	{
	    return TGlob.formatDate (getLASTMODIFIED().getTime ());
	}
	
	/**
	 * Returns the subject, cut to 64 characters for display.
	 */
	public final String getDisplaySubject()
	{
		if (SUBJECT == null)
		{
			return "";
		}

		// The length test uses the trimmed text but the cut does not: a 70-character subject
		// returns its first 64 characters plus " ...", while a subject that is padded with
		// trailing spaces past 64 but is shorter once trimmed comes back whole.
		if (SUBJECT.trim().length() <= 64)
		{
			return SUBJECT;
		}

		return SUBJECT.substring (0, 64) + " ...";
	}	

	/* (non-Javadoc)
	 * @see com.velronia.sradef.db.DaoMAPPING#insert()
	 */
	@Override
	public final boolean insert()
	{
		// Both timestamps are filled in before the row is written, so an insert never passes nulls
		// for them to the parent class.
		if (CREATEDON == null)
		{
			CREATEDON = new Timestamp (System.currentTimeMillis());
		}
		
		if (LASTMODIFIED == null)
		{
			LASTMODIFIED = new Timestamp (System.currentTimeMillis());
		}
		
		try
		{
			return super.insert ();
		}
		catch (SQLException e)
		{
			LoggingFW.log (40000, this, e.getMessage(), e);
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.velronia.sradef.db.DaoMAPPING#update()
	 */
	@Override
	public final boolean update()
	{
		if (CREATEDON == null)
		{
			CREATEDON = new Timestamp (System.currentTimeMillis());
		}
		
		if (LASTMODIFIED == null)
		{
			LASTMODIFIED = new Timestamp (System.currentTimeMillis());
		}
		
		return super.update ();
	}

	/**
	 * This method ensures page names are always stored in lower case. 
	 * @see com.velronia.sradef.db.DaoMAPPING#setSHORTNAME(String)
	 */
	@Override
	public final void setSHORTNAME (String SHORTNAME)
	{
		if (SHORTNAME != null)
		{
			SHORTNAME = SHORTNAME.toLowerCase();
		}
		
		super.setSHORTNAME (SHORTNAME);
	}
	
	public int compareTo (Object input)
	{
		ExMAPPING in = (ExMAPPING) input;
		
		if (SHORTNAME == null) return 0;
		
		// The operands are swapped, so sorting gives descending short names; a null short name on
		// this object compares equal to anything.
		return (in.SHORTNAME.compareTo(SHORTNAME));
	}
}
