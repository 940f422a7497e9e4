/*
 * Builds the dynamic-page schema: a MAPPING table, a unique index on its SHORTNAME, a CATEGORY
 * table and the MAPCATEGORY view over both. Each DDL string goes to createTableIfMissing, which
 * looks the name up in Derby's SYS.SYSTABLES and runs the statement only when no table or view of
 * that name exists, so a second call leaves existing objects alone. The view is created last
 * because its query names both tables.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.config.StaticConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class SchemaInitializer
{
	/**
	 * Creates the schema if not existing 
	 */
	public final void createSchema() throws VelroniaException
	{
		// With dynamic pages disabled, no connection is taken and nothing is created.
		if ( ! StaticConfig.getInstance().isDynamicPages()) return;
		String outerTable = "MAPPING";
		String innerTable = "CATEGORY";
		String viewName = "MAPCATEGORY";
		
		
		StringBuffer createQuery = new StringBuffer(222);
		createQuery.append("create table "+outerTable+"(").append("\r\n");
		createQuery.append("    ID int generated always as identity,").append("\r\n");
		createQuery.append("    CONTENTFILE varchar(100),").append("\r\n");
		createQuery.append("    SUBJECT varchar(255),").append("\r\n");
		createQuery.append("    DESCRIPTION varchar(1000),").append("\r\n");
		createQuery.append("    KEYWORD varchar(1000),").append("\r\n");
		createQuery.append("    CATID int,").append("\r\n");
		// SHORTNAME is capped at 50 characters, the same bound findMapping checks before looking a
		// page up by short name.
		createQuery.append("    SHORTNAME VARCHAR(50),").append("\r\n");
		createQuery.append("    primary key (ID)").append("\r\n");
		createQuery.append(")");

		boolean newlyCreated = createTableIfMissing(outerTable, createQuery.toString());
		
		// The index is only attempted when MAPPING was created in this call, so an existing table
		// never gets a second create index.
		if (newlyCreated)
		{		
			createQuery.setLength(0);
			createQuery.append("create unique index SHORTNAME_IDX ON MAPPING(SHORTNAME)");
			// INVALID_TABLE only serves as the name for the existence check: while no table or
			// view has that name, the check passes and the index statement runs. Its result is
			// ignored.
			createTableIfMissing("INVALID_TABLE", createQuery.toString());
		}
		
		
		createQuery.setLength(0);
		createQuery.append("create table "+innerTable+"(").append("\r\n");
		createQuery.append("    CATID int generated always as identity,").append("\r\n");
		createQuery.append("    PARENTID int,").append("\r\n");
		createQuery.append("    DESCRIPTION varchar(200),").append("\r\n");
		createQuery.append("    PARENTTREE varchar(100),").append("\r\n");
		createQuery.append("    primary key (CATID)").append("\r\n");
		createQuery.append(")");
		createTableIfMissing(innerTable, createQuery.toString());
		
		/*
		 * A VIEW joining each mapping entry with its category
		 */
		 createQuery.setLength(0);
		 createQuery.append("create view "+viewName+"").append("\r\n").append("as").append("\r\n").append("\r\n");
		 createQuery.append("select  MAPPING.ID, MAPPING.SUBJECT, MAPPING.CATID, MAPPING.SHORTNAME,").append("\r\n").append("\r\n");
		 // The left join yields null category columns for a mapping whose CATID has no CATEGORY
		 // row, and these CASE expressions replace them. For example, a mapping with CATID 7 and
		 // no category 7 shows PARENTID -1, CATDESC '' and CATTREE ''.
		 createQuery.append("        CASE WHEN "+innerTable+".PARENTID is null THEN -1").append("\r\n");
		 createQuery.append("            ELSE "+innerTable+".PARENTID").append("\r\n");
		 createQuery.append("        END AS PARENTID,").append("\r\n").append("\r\n");
		 createQuery.append("        CASE WHEN "+innerTable+".DESCRIPTION is null THEN ''").append("\r\n");
		 createQuery.append("            ELSE "+innerTable+".DESCRIPTION").append("\r\n");
		 createQuery.append("        END AS CATDESC,").append("\r\n").append("\r\n");
		 createQuery.append("        CASE WHEN "+innerTable+".PARENTTREE is null THEN ''").append("\r\n");
		 createQuery.append("            ELSE "+innerTable+".PARENTTREE").append("\r\n");
		 createQuery.append("        END AS CATTREE").append("\r\n");
		 createQuery.append("from SYSTEM."+outerTable+" LEFT JOIN SYSTEM."+innerTable+" ON MAPPING.CATID = CATEGORY.CATID");
		createTableIfMissing(viewName, createQuery.toString());
		

	}
	
	/**
	 * Creates a new table using the query parameter. If the table specified in tableName 
	 * parameter is missing, then it creates the table using the SQL statement in the 
	 * query parameter. Otherwise does nothing
	 * 
	 * @param tableName
	 * @return true if the query was executed
	 */
	private static boolean createTableIfMissing(String tableName, String query) throws VelroniaException
	{
		Connection connection;
		try
		{
			connection = ConnectionPool.getInstance().getConnection();
		}
		catch (SQLException sqle)
		{
			throw new VelroniaException("Could not connect to database", sqle);
		}
		try
		{
			// TABLETYPE 'T' matches tables and 'V' matches views, so the view name is found too.
			// Derby stores unquoted names in upper case, so names must be passed in upper case to
			// match.
			String cloudQuery = "select tablename from SYS.SYSTABLES where tablename = '" + tableName + "' and TABLETYPE in ('T', 'V')";
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(cloudQuery);
			if (!rs.next())
			{
				rs.close();
				stmt.executeUpdate(query);
				stmt.close();
				return true;
			}
			else
				rs.close();
			
			stmt.close();
		}
		catch (SQLException sqle)
		{
			throw new VelroniaException("Could not create new table. " + sqle.getMessage(), sqle);
		}
		finally
		{
			// Runs on every path once a connection was obtained, the early return true included. A
			// failed getConnection throws before this try, so there is nothing to release then.
			ConnectionPool.getInstance().release(connection);
		}
		return false;
	}
}
