/*
 * Wraps one result-producing query on a caller's connection and lets the caller read rows one at a
 * time as lists of strings. executeQuery2 or executeQueryWithParams must run first, because each
 * sets the statement, result set and column metadata that nextRow and close use. close then
 * releases the result set before its statement.
 */
package com.velronia.commons.util.query;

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

public class SelectQuery {
	
	private static final String queryName = "GenericSelectQuery";

	protected Connection connection = null;
	protected Statement statement = null;

	protected ResultSet resultSet = null;

	protected ResultSetMetaData metaData = null;

	public SelectQuery(Connection conn) {
		connection = conn;
	}

	public void executeQuery2(String qryString) throws SQLException {
		statement = connection.createStatement();
		resultSet = statement.executeQuery(qryString);
		metaData = resultSet.getMetaData();
	}

	public void executeQueryWithParams(String qryString, List<Object> parms) throws SQLException {
		// Parameters bind by position: list element i - 1 goes to placeholder i. Timestamps go
		// through setTimestamp and any other value through setObject.
		statement = (PreparedStatement)connection.prepareStatement(qryString);
		
		ParameterMetaData metaData = ((PreparedStatement)statement).getParameterMetaData();
	
		// A count mismatch is only logged, and binding then runs over the list size.
		if (metaData.getParameterCount() != parms.size()) {
			LoggingFW.log(30000, this, ""+qryString);
		}
		
		for(int i=1; i <= parms.size(); i++) {
			String parameterTypeName = metaData.getParameterTypeName(i);
			
			if ((Object)parms.get(i - 1) instanceof Timestamp) {
				((PreparedStatement) statement).setTimestamp(i, (Timestamp) parms.get(i - 1));
			} else { 
				((PreparedStatement) statement).setObject(i, parms.get(i - 1));
			}

			LoggingFW.log(10000, queryName, parameterTypeName);
		}
		resultSet = ((PreparedStatement) statement).executeQuery();

		// The local parameter metadata shadows the field, so this. is needed to store the result's
		// column metadata for nextRow.
		this.metaData = resultSet.getMetaData();
	}

	public List<String> nextRow() throws SQLException {
		// Returns null once rows run out; otherwise a new list, in which SQL NULL columns appear
		// as null.
		if (resultSet.next() == false) {
			return null;
		}

		List<String> list = new ArrayList<String>();
		int len = metaData.getColumnCount();
		for (int i = 1; i <= len; i++) {
			String str = resultSet.getString(i);
			list.add(str);
		}
		return list;
	}

	public void close() throws SQLException {
		resultSet.close();
		statement.close();
	}
}
