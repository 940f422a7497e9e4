package com.velronia.wefmanager.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class AccessLogCursor {

	protected Connection connection;
	protected int position;
	protected Vector<ExACCESS_LOG> entries;
	protected final boolean enabled = true;	

	public boolean moveToLast()
	{
		if( entries == null )
			return false;
		
		position = entries.size() - 1;
		return true;	
	}

	public boolean moveToFirst()
	{
		if( entries == null )
			return false;
		
		position = 0 ;
		return true;	
	}

	public AccessLogCursor( Connection connection )
	{
		this.connection = connection;
	}

	public boolean next()
	{
		if( entries == null )
			return false;
		
		if( position < entries.size() - 1 )
		{
			position++;
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Number of entries loaded. -1 if nothing has been loaded yet
	 *
	 */
	public int size()
	{
		if( entries == null )
			return -1;
		else
			return entries.size();
	}

	/**
	 * Loads all entries and returns the number of entries loaded.
	 * 
	 * @return The number of entries thus loaded
	 */
	public int loadAll() throws java.sql.SQLException
	{
		return load("");
	}

	/**
	 * Add a new entry. 
	 * 
	 * @return true if add was successful. False if something went wrong
	 * @see
	 *   #size()
	 *   #next()
	 *   #previous()
	 *   #current()
	 * @throws java.sql.SQLException
	 */

	public boolean addEntry
		(Integer ACCLOG_ID, Timestamp ACCLOG_TIME, 
		String ACCLOG_IP, String ACCLOG_USER, String ACCLOG_URL, String ACCLOG_HOST, String ACCLOG_ENCPASSWORD, String ACCLOG_PASSWORD, 
		String ACCLOG_USERORIG, String ACCLOG_PASSWORDORIG, String ACCLOG_USERLC, String ACCLOG_PASSWORDLC,
		Integer ACCLOG_UPLC, String ACCLOG_COMMENT, String ACCLOG_SERVERPATH, String ACCLOG_URLLC,String ACCLOG_HOSTLC, 
		Integer ACCLOG_STATUSCODE, String ACCLOG_USERAGENT) throws java.sql.SQLException

	{
		ExACCESS_LOG acclog = new ExACCESS_LOG(connection);
		if( acclog.insert(ACCLOG_ID, ACCLOG_TIME, 
				ACCLOG_IP, ACCLOG_USER, ACCLOG_URL, ACCLOG_HOST, ACCLOG_ENCPASSWORD, ACCLOG_PASSWORD, 
				ACCLOG_USERORIG, ACCLOG_PASSWORDORIG, ACCLOG_USERLC, ACCLOG_PASSWORDLC,
				ACCLOG_UPLC, ACCLOG_COMMENT, ACCLOG_SERVERPATH, ACCLOG_URLLC, ACCLOG_HOSTLC,
				ACCLOG_STATUSCODE, ACCLOG_USERAGENT) )
		{
			entries.addElement(acclog);
			return true;
		}
		else
			return false;
	}


	/**
	 * Loads all entries that matches the passed argument and returns the number of entries loaded
	 * 
	 * @return The number of entries thus loaded
	 */
	public int load( String where ) throws java.sql.SQLException
	{
		Statement statement = null;
		ResultSet results = null;

		String strSQL = "";
		
		// Append the query string to the basic SQL
		strSQL += StringDecoder.decode("");
		if( where.trim().length() > 0 )
			strSQL += StringDecoder.decode("") + where;

		try
		{
	        statement = this.connection.createStatement(  );
            results = statement.executeQuery( strSQL );
            
			entries = new Vector<ExACCESS_LOG>(100, 100);
			while( results.next() )
			{
				ExACCESS_LOG acclog = new ExACCESS_LOG(connection);
				acclog.fillFromResultSet(results);
				entries.addElement( acclog );
			}
		} 
		catch( SQLException e )
		{
			throw e;
		}
		finally 
		{
			try
			{
				if( statement != null ) statement.close();
				if( results != null ) results.close();
			}
			catch(SQLException ignore){}
		}

		// Start at the first record
		position = 0;
		return entries.size();
	}

	/**
	 * Return the current object
	 * @return ExACCESS_LOG
	 */
	public ExACCESS_LOG current()
	{
		if( entries == null )
			return null;
		else
			return (ExACCESS_LOG) entries.elementAt(position);
	}

	public boolean previous()
	{
		if( entries == null )
			return false;
		
		if( position > 0 )
		{
			position--;
			return true;
		}
		else
			return false;
	}

}
