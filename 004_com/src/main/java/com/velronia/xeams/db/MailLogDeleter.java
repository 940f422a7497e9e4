/*
 * Runs one update statement, a decoded SQL prefix followed by the given int id, on the connection
 * passed to the superclass, and returns the affected row count.
 */
package com.velronia.xeams.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class MailLogDeleter extends ThreadPool
{
	public MailLogDeleter(Connection connection)
	{
		super(connection);
	}
	
	/**
	 * 
	 * @return Integer corresponding to the number of rows deleted. -1
	 *         indicates an error.
	 */
	public int deleteById(int Id) throws VelroniaException
	{
		Statement statement = null;
		if (connection == null) return -1;

		int iNoOfRows = -1;
		String sql = StringDecoder.decode("")+Id;

		try
		{
			statement = connection.createStatement();
			iNoOfRows = statement.executeUpdate(sql);
			statement.close();
		}
		catch (SQLException sqlEx)
		{
			// A SQLException is logged with the id instead of thrown, so -1 is returned, the same
			// value as for a missing connection.
			LoggingFW.log(40000, this,StringDecoder.decode("")+Id);
		}
		finally
		{
			try
			{
				if (statement != null)
					statement.close();
			}
			catch (SQLException sqlEx2)
			{
			}
		}
		return iNoOfRows;
	}
}
