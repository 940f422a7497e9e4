/*
 * Loads ADMINPREF rows, optionally narrowed by a raw SQL condition, into memory as ExADMINPREF
 * objects and walks them forward one at a time. Until loadPreferences has run, count returns -1,
 * current returns null and moveNext returns false.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class AdminPrefCursor
{
	private int position;
	protected Vector rows;
	private Connection connection;
	
	public AdminPrefCursor (Connection conn)
	{
		this.connection = conn;
	}

	public final int loadPreferences (String condition) throws SQLException
	{
		Statement stmt = null;
		ResultSet rs   = null;
		
		final String SELECT = "select PID, SAID, PNAME, PVALUE from ADMINPREF";
		
		String query = SELECT;
		// The condition goes in verbatim after where, so it must be non-null SQL text; a blank
		// condition loads every row.
		if (condition.trim().length() > 0)
		{
			query += " where " + condition;
		}
		
		try
		{
			stmt = connection.createStatement();
			rs = stmt.executeQuery (query);
			
			rows = new Vector (100, 100);
			while (rs.next())
			{
				ExADMINPREF thePreference = new ExADMINPREF (connection);
				thePreference.fillFromResultSet (rs);
				rows.addElement (thePreference);
			}
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (stmt != null) stmt.close ();
				if (rs != null)   rs.close ();
			}
			catch (SQLException e)
			{
			}
		}
		
		// Each load restarts at the first row, and current can only be read when count() is above
		// 0.
		position = 0;
		return rows.size();
	}

	public final int count ()
	{
		if (rows == null)
		{
			return -1;
		}
		
		return rows.size();
	}

	public final ExADMINPREF current ()
	{
		if (rows == null)
		{
			return null;
		}
		return (ExADMINPREF) rows.elementAt (position);
	}

	public final boolean moveNext ()
	{
		if (rows == null)
		{
			return false;
		}
		
		// On the last row the position stays where it is and false is returned, so callers read
		// current before each moveNext.
		if (position < rows.size() - 1)
		{
			position++;
		}
		else
		{
			return false;
		}
		return true;
	}
	
}
