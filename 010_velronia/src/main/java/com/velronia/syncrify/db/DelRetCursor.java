/*
 * Keeps an in-memory list of ExDELRET records read through a JDBC connection, plus a cursor index
 * over it. query executes a decoded base statement, appending a caller condition only when it is
 * non-blank, and builds one record per result row. It then closes the JDBC objects and puts the
 * index back at 0. Navigation methods keep the index inside the list, and current hands back the
 * record at it. insert stores a new record via ExDELRET and adds it to the list, so a prior query
 * or loadAll is expected.
 */
package com.velronia.syncrify.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class DelRetCursor
{
	protected java.util.Vector<ExDELRET> rows = null; 
	protected Connection connection = null;
	protected int index = 0;

	protected final boolean enabled = true;

	public DelRetCursor(Connection conn)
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

			// Each query replaces the list: initial capacity 100, growing by 100 elements at a
			// time.
			rows = new java.util.Vector<ExDELRET>(100,100);
			while(rs.next())
			{
				ExDELRET delret = new ExDELRET(connection);
				delret.fillFromResultSet(rs);
				rows.addElement( delret );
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
		// On an empty list this leaves index at -1.
		index = rows.size() - 1;
		return true;
	}

	public ExDELRET current()
	{
		if( rows== null )
			return null;
		return (ExDELRET) rows.elementAt(index);
	}

	public boolean insert( String aBSPATH, java.sql.Timestamp iNSERTIONDATE, Integer nUMDAYSTORETAIN, java.sql.Timestamp lASTMODIFIED) throws java.sql.SQLException
	{
		ExDELRET delret = new ExDELRET(connection); 
		if( delret.insert( aBSPATH, iNSERTIONDATE, nUMDAYSTORETAIN, lASTMODIFIED ) == true )
		{
			rows.addElement( delret );
			return true;
		}
		return false;
	}
}
