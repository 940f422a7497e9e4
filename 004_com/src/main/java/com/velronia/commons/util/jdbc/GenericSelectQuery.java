/*
 * Runs one query at a time over a held connection and then hands out its rows as lists of strings.
 * executeQuery2 or executePrepared must run first: either one stores the statement, result set and
 * result metadata in fields, which nextRow reads until it returns null and which closeQuery then
 * closes. Calling nextRow or closeQuery before any execute fails on the null fields.
 */
package com.velronia.commons.util.jdbc;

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

import unnamed.StringDecoder;

public class GenericSelectQuery {

	/**
	 * Metadata of the current result set; nextRow reads its column count for every row.
	 */
	protected ResultSetMetaData metaData;
	
	protected Connection connection;
	protected ResultSet resultSet;
	protected Statement statement;
	
	private static final String logName = "GenericSelectQuery";
	
	public GenericSelectQuery(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Returns null once no row remains, otherwise one string per column, with null for SQL NULL
	 * values.
	 */
	public List<String> nextRow() throws SQLException {
		if (resultSet.next() == false) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		int n = metaData.getColumnCount();
		for (int i = 1; i <= n; i++) {
			String txt = resultSet.getString(i);
			list.add(txt);
		}
		return list;
	}
	
	public void closeQuery() throws SQLException {
		resultSet.close();
		statement.close();
	}
	
	public void executePrepared(String sql, List<Object> parameters) throws SQLException {
		statement = connection.prepareStatement(sql);
		// This local metaData shadows the field and describes parameters; the field is set from
		// the result set only after the query runs.
		ParameterMetaData metaData = ((PreparedStatement) statement).getParameterMetaData();
		// A count mismatch is only logged, and binding still runs over parameters.size()
		// positions.
		if (metaData.getParameterCount() != parameters.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + sql);
		}
		for (int i = 1; i <= parameters.size(); i++) {
			Object param = parameters.get(i-1);
			String type = metaData.getParameterTypeName(i);
			// Timestamps are bound with setTimestamp; every other value goes through setObject, so
			// the driver maps its Java type.
			if (param instanceof java.sql.Timestamp) {
				((PreparedStatement) statement).setTimestamp(i, (Timestamp) param);
			} else {
				((PreparedStatement) statement).setObject(i, param);	
			}
			// Logs the declared SQL type name of each parameter position as it is bound.
			LoggingFW.log(10000, logName, type);
		}
		resultSet = ((PreparedStatement) statement).executeQuery();
		this.metaData = resultSet.getMetaData();
	}
	
	/**
	 * Plain-statement variant with no parameters; it fills the same fields that nextRow and
	 * closeQuery use.
	 */
	public void executeQuery2(String sql) throws SQLException {
		statement = connection.createStatement();
		resultSet = statement.executeQuery(sql);
		this.metaData = resultSet.getMetaData();
	}
	
}
