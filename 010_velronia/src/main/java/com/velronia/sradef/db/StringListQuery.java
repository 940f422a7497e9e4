/*
 * Runs SQL on the inherited connection and returns the first column of each row as a list of
 * strings. The caller's SQL is wrapped between two fixed fragments before it is executed.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.TemplateRenderer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class StringListQuery extends MappingList {
	
	public StringListQuery(Connection dbConn) {
		super(dbConn);
	}

	public int rowCount(String sql) {
		return 0;
	}
	
	/**
	 * Fetch a list of results from the database.
	 * returns a list of Strings
	 */
	public List<String> queryFirstColumn(String sSQL){
		// The caller's text goes through TemplateRenderer.formatNonEmpty and is then placed
		// between two decoded fragments, so the statement that runs is not exactly sSQL.
		sSQL = new StringBuilder().append(StringDecoder.decode("")).append(TemplateRenderer.formatNonEmpty(sSQL)).append(StringDecoder.decode("")).toString();
		ResultSet rsHierarchy = null;
		Statement stmt = null;
		try {
			stmt = dbConn.createStatement();
			rsHierarchy = stmt.executeQuery(sSQL);
			List<String> lst = new ArrayList<String>();
			// Values keep the row order. A query with no rows gives an empty list, not null.
			while (rsHierarchy.next())
				lst.add(rsHierarchy.getString(1));
			rsHierarchy.close();
			stmt.close();
			return lst;
		} catch (SQLException e){
			// On SQLException the error is logged and null is returned, so callers must check for
			// null as well as for an empty list.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return null;
	}
				
}
