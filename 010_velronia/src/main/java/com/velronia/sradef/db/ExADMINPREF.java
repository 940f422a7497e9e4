/*
 * Extends the ADMINPREF data access object so it can switch between read-only and connected modes,
 * and adds a flag recording whether the record was loaded from the database.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

/**
 * Extended business object: ADMINPREF
 *
 */

public class ExADMINPREF  extends DaoADMINPREF 
{
	public static final String USE_FORMATTED_EDITOR ="FormattedEditor";
	
	/* Loaded-from-database flag */
	protected boolean fromDB;
	
	/**
	 * Clears the connection and sets the inherited read-only flag together.
	 */
	public void setReadOnly()
	{
		this.dbConn = null;
		this.readOnly = true;
	}

	public void setDbConnection(java.sql.Connection conn)
	{
		this.dbConn = conn;
		this.readOnly = false;
	}

	public ExADMINPREF() 
	{		
	}

	public ExADMINPREF(Connection dbConn1) 
	{
		super ( dbConn1);
	}

	public boolean isFromDB() 
	{
		return fromDB;
	}

	public void setFromDB(boolean fromDB) 
	{
		this.fromDB = fromDB;
	}
}
