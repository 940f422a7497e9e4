/*
 * Forward-only cursor over a query's rows, returning each row as a list of column strings. A
 * caller runs executeQuery2 for plain SQL or executeWithParams for a prepared statement with bound
 * values. It then calls nextRow until that returns null, and finally calls close. The statement,
 * result set and metadata are kept in fields between these calls.
 */
package com.velronia.jdbc;

import com.velronia.commons.util.logging.LoggingFW;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class SelectCursor {

	private static final String LOG_TAG = "GenericSelectQuery";

	protected Statement statement;
	protected ResultSet resultSet;
	protected Connection connection;
	protected ResultSetMetaData metaData;

	/**
	 * Returns null once the rows are used up. Values come from getString, so a SQL NULL appears as
	 * a null element.
	 */
	public List<String> nextRow() throws SQLException {
		if(!resultSet.next()){
			return null;
		}
		
		List<String> row = new ArrayList<String>();
		int numberColumns = metaData.getColumnCount();
		for(int i=1; i<=numberColumns; i++){
			String columnValue = resultSet.getString(i);
			row.add(columnValue);
		}
		
		return row;
	}
	
	public void executeWithParams(String sqlSelect, List<Object> vector2) throws SQLException {
		statement = connection.prepareStatement(sqlSelect);

		ParameterMetaData pmd = ((PreparedStatement) statement).getParameterMetaData();
		int numParams = pmd.getParameterCount();
		// A parameter count that differs from the list size is only logged, and binding still goes
		// through every list element.
		if (numParams != vector2.size()) {
			LoggingFW.log(30000, this, unnamed.b.g("") + sqlSelect);
		}
		for (int i = 1; i <= vector2.size(); i++) {
			Object o = vector2.get(i - 1);
			String o_string = pmd.getParameterTypeName(i);
			// Positions count from 1: Timestamps are bound through setTimestamp, and every other
			// value through setObject.
			if(o instanceof Timestamp){
				((PreparedStatement) statement).setTimestamp(i, (Timestamp) o);
			} else {
				((PreparedStatement) statement).setObject(i, o);
			}
			
			// The parameter type name from the metadata is only logged and plays no part in
			// binding.
			LoggingFW.log(10000, LOG_TAG, o_string);
		}

		resultSet = ((PreparedStatement) statement).executeQuery(); 
		metaData = resultSet.getMetaData();
	}

	/**
	 * Must follow one of the execute methods, since before that the resultSet and statement fields
	 * are still null.
	 */
	public void close() throws SQLException{
	    resultSet.close();
	    statement.close();
	}
	
	public SelectCursor(Connection conn) {
		connection = conn;
	}

	public void executeQuery2(String sqlSelect) throws SQLException {
		statement = connection.createStatement();
		resultSet = statement.executeQuery(sqlSelect);
		metaData = resultSet.getMetaData();
	}

}
