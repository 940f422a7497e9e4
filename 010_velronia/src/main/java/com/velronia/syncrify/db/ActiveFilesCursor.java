/*
 * Loads ExACTIVEFILES records over a JDBC connection into an in-memory list and walks that list
 * with an index. query runs a decoded base statement, optionally extended with a caller condition,
 * and turns every result row into a record. It then closes the statement and result set and resets
 * the index to the first row. The move methods shift the index within bounds, and current returns
 * the record under it. insert writes one record through ExACTIVEFILES and appends it to the list
 * loaded by an earlier query or loadAll.
 */
package com.velronia.syncrify.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class ActiveFilesCursor
{
	/**
	 * Null until the first query, which lets count return -1 for not loaded and 0 for an empty
	 * result.
	 */
	protected java.util.Vector<ExACTIVEFILES> rows = null; 
	protected Connection connection = null;
	protected int index = 0;

	protected final boolean enabled = true;

	public ActiveFilesCursor(Connection conn)
	{
		this.connection = conn;
	}

	public int count()
	{
		if( rows == null )
			return -1;
		return rows.size();
	}

	public int loadAll() throws java.sql.SQLException
	{
		return query("");
	}
	
	public int query(String condition) throws SQLException
	{
		Statement s = null;
		ResultSet rs = null;
		String final_query = StringDecoder.decode("");

		if( condition.trim().length() > 0 )
		{
			final_query += StringDecoder.decode("") + condition;
		}

		try
		{
			s = connection.createStatement();
			rs = s.executeQuery( final_query );

			rows = new java.util.Vector<ExACTIVEFILES>(100,100);
			while(rs.next())
			{
				ExACTIVEFILES activefiles = new ExACTIVEFILES(connection);
				activefiles.fillFromResultSet(rs);
				rows.addElement( activefiles );
			}
		}
		finally
		{
			try
			{
				if( s != null) s.close(); s = null;
				if( rs != null) rs.close(); rs = null;
			}
			catch( SQLException e )
			{
			}
		}
		index = 0;
		return this.rows.size();
	}

	public boolean moveNext()
	{
		if( rows== null )
			return false;
		// Stops at the last row: with three rows and index 2, the index stays where it is and
		// false is returned.
		if( index < rows.size() - 1 )
		{
			index ++;
			return true;
		}
		return false;
	}

	public boolean movePrevious()
	{
		if( rows== null )
			return false;
		if( index > 0 )
		{
			index --;
			return true;
		}
		return false;
	}

	public boolean moveFirst()
	{
		if( rows== null )
			return false;
		index = 0;
		return true;
	}

	public boolean moveLast()
	{
		if( rows== null )
			return false;
		index = rows.size() - 1;
		return true;
	}

	public ExACTIVEFILES current()
	{
		if( rows== null )
			return null;
		return (ExACTIVEFILES) rows.elementAt(index);
	}

	public boolean insert( Integer jOBNUMBER, Integer sEQNUM, String fILENAME, Integer aCTION) throws java.sql.SQLException
	{
		ExACTIVEFILES activefiles = new ExACTIVEFILES(connection); 
		if( activefiles.insert( jOBNUMBER, sEQNUM, fILENAME, aCTION ) == true )
		{
			rows.addElement( activefiles );
			return true;
		}
		return false;
	}
}
