/*
 * Loads folder rows into an in-memory list of ExCFOLDERS objects and walks them with a cursor
 * index. loadFolders must run before the move and get methods do anything: until then folders is
 * null and they return false, -1 or null. Each loaded object shares the list's connection, so it
 * can later be posted or deleted.
 */
package com.velronia.syncrify.cloud;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

public class FolderList 
{
	protected Vector<ExCFOLDERS> folders;
	protected int index;
	protected Connection connection;
	protected final boolean enabled = true;

	public FolderList(Connection connection) 
	{
		this.connection = connection;
	}

	public boolean moveLast() 
	{
		if (folders == null)
			return false;

		// On an empty list index becomes -1.
		index = folders.size() - 1;
		return true;
	}

	public boolean moveFirst() 
	{
		if (folders == null)
			return false;

		index = 0;
		return true;
	}

	public boolean movePrevious() 
	{
		if (folders == null)
			return false;

		if (index > 0) {
			index--;
			return true;
		}
		return false;
	}

	public boolean moveNext() 
	{
		if (folders == null)
			return false;

		// At the last element it stays put and returns false, so a loop driven by moveNext ends
		// after the last row.
		if (index < folders.size() - 1) {
			index++;
			return true;
		}
		return false;
	}

	public int folderCount() 
	{
		if (folders == null)
			return -1;

		return folders.size();
	}

	public ExCFOLDERS getCurrent()
	{
		if (folders == null)
			return null;

		return folders.elementAt(index);
	}

	public int loadAllFolders() throws SQLException 
	{
		return loadFolders("");
	}

	public int loadFolders(String sqlConstraint)
			throws SQLException
	{
		Statement stmt = null;
		ResultSet rs = null;

		try 
		{
			String selStmt = StringDecoder.decode("");

			if (sqlConstraint.trim().length() > 0)
			{
				selStmt = selStmt + StringDecoder.decode("") +
				sqlConstraint;
			}

			stmt = this.connection.createStatement();
			rs = stmt.executeQuery(selStmt);

			// Prepare Vector to store retrieved rows
			this.folders = new Vector<ExCFOLDERS>(100, 100);
			while (rs.next()) 
			{
				ExCFOLDERS DAOvar = new ExCFOLDERS(this.connection);
				DAOvar.fillFromResultSet(rs);
				this.folders.addElement(DAOvar);
			}
		}
		finally 
		{
			try 
			{
				if (stmt != null)
					stmt.close();
					
				if (rs != null)
					rs.close();
			} 
			catch (SQLException ignored) 
			{
			}
		}
		// index resets to the first row after every load.
		this.index = 0;
		return this.folders.size();
	}

	public boolean addFolder(String relPath)
			throws SQLException 
	{
		ExCFOLDERS DAOvar = new ExCFOLDERS(this.connection);
		// The folder is appended only if insert reports success, at the end of the list from the
		// last load.
		if (DAOvar.insert(relPath)) 
		{
			this.folders.addElement(DAOvar);
			return true;
		}

		return false;
	}

}
