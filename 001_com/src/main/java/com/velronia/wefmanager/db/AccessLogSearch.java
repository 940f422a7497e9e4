package com.velronia.wefmanager.db;

import java.sql.Connection;
import java.sql.SQLException;

import unnamed.StringDecoder;

public class AccessLogSearch extends AccessLogCursor
{

	public AccessLogSearch(Connection connection) {
		super(connection);
	}

	/**
	 * Searches for all entries that match the key, user and password specified
	 * 
	 * @return The number of entries loaded
	 */
	public int findByKey(int ACCLOG_UPLC, String username, String password) throws SQLException
	{
		String whereCondition = StringDecoder.decode("") + ACCLOG_UPLC;

		if( username != null )
		{
			// Quotes are doubled so the value stays inside its SQL literal
			whereCondition += StringDecoder.decode("") + username.toLowerCase().replace("'", "''") + "";
		}
		
		if( password != null )
		{
			whereCondition += StringDecoder.decode("") + password.toLowerCase().replace("'", "''") + "";
		}

		whereCondition += StringDecoder.decode("");


		return load(whereCondition);
	}

	/**
	 * Converts the wildcard character in the passed lable to appropriate character in the SQL query.
	 * wildcard character is *. The condition otherwise should be an exact match of the
	 * passed label.
	 * 
	 * @param label The label to be converted 
	 * @return The converted label
	 */
	protected String toLikePattern( String label )
	{
		if (label.indexOf('*') == -1)
			return StringDecoder.decode("") + label;
		else
			return StringDecoder.decode("") + label.replace('*', '%');
	}
}
