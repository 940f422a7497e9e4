/*
 * Passes folder rows to a ResultSetHandler rather than into the inherited list, using the
 * connection kept by FolderList.
 */
package com.velronia.syncrify.cloud;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.velronia.commons.data.ResultSetHandler;

import unnamed.StringDecoder;

public class FolderQuery extends FolderList 
{
	public FolderQuery(Connection connection) 
	{
		super(connection);
	}

	public void queryFolders(String whereClause, ResultSetHandler handler)
			throws SQLException, IOException 
	{
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			String sqlStmt = StringDecoder.decode("");
			// A blank whereClause runs the base query as is. Otherwise the clause is appended
			// verbatim after the joining text, and a null clause throws NullPointerException at
			// trim.
			if (whereClause.trim().length() > 0) {
				sqlStmt = sqlStmt + StringDecoder.decode("") + whereClause;
			}

			statement = this.connection.createStatement();
			resultSet = statement.executeQuery(sqlStmt);

			// handle receives the open result set with false as its second argument; the set is
			// closed once handle returns.
			handler.handle(resultSet, false);
		} 
		finally 
		{
			try 
			{
				if (statement != null)
					statement.close();
					
				if (resultSet != null)
					resultSet.close();
			} 
			catch (SQLException ignored) 
			{
			}
		}
	}
}
