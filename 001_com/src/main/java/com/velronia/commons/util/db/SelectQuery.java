package com.velronia.commons.util.db;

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

/**
 * This class implements a very simple interface for executing SQL queries.
 */
public class SelectQuery {
	private static final String LOG_TAG = "GenericSelectQuery";
	/**
	 * A connection held open for this class.
	 */
	protected Connection connection;
	
	protected ResultSet resultSet;
	
	/**
	 * Meta data for the last result set returned.
	 */
	protected ResultSetMetaData metaData;
	
	/**
	 * The last statement executed.
	 */
	protected Statement statement;
	
	/**
	 * Creates an instance using the given connection.
	 */
	public SelectQuery(Connection connection) {
		this.connection = connection;
	}
	
	
	public void executeSql(String sql) throws SQLException {
		statement = connection.createStatement();
		resultSet = statement.executeQuery(sql);
		metaData = resultSet.getMetaData();
	}
	
	
	public void executePrepared(String sql, List<Object> list) throws SQLException {
		statement = connection.prepareStatement(sql);
		PreparedStatement ps = (PreparedStatement)statement;
		ParameterMetaData pmd = ps.getParameterMetaData();
		
		if(pmd.getParameterCount() != list.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + sql);
		}
		
		for(int ii = 1; ii <= list.size(); ii ++) {
			Object object = list.get(ii - 1);
			String paramType = pmd.getParameterTypeName(ii);
			if(object instanceof Timestamp) {
				ps.setTimestamp(ii, (Timestamp)object);
			} else {
				ps.setObject(ii, object);
			}
			
			LoggingFW.log(10000, LOG_TAG, paramType); 
		}
		
		resultSet = ps.executeQuery();
		metaData = resultSet.getMetaData();
	}
	
	
	
	public List<String> nextRow() throws SQLException {
		if(resultSet.next() == false)
			return null;
		
		String datum;
		int columnCount;
		List<String> row;
		
		row = new ArrayList<String>();
		
		columnCount = metaData.getColumnCount();
		for(int ii = 1; ii <= columnCount; ii ++) {
			datum = resultSet.getString(ii);
			row.add(datum);
		}
		
		return row;
	}
	
	public void close() throws SQLException {
		resultSet.close();
		statement.close();
	}
}
