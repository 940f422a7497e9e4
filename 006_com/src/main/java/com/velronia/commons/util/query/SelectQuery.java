/*
 * Runs a SELECT on the held connection and keeps the statement, result set and column metadata in
 * fields. Data flows in order: prepareAndExecute (bound parameters) or executeQuery2 (plain SQL)
 * runs the query, then nextRow is called repeatedly to read rows as strings, and close releases
 * the result set and the statement. Calling nextRow or close before either execute method leaves
 * those fields null.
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

import unnamed.StringDecoder;

public class SelectQuery {

    protected Connection connection;
    private static final String LOG_TAG = "GenericSelectQuery"; //$NON-NLS-1$
    protected ResultSet resultSet;
    protected Statement statement;
    protected ResultSetMetaData metaData;

    public void prepareAndExecute(String inSQL, List<Object> inParams) throws SQLException {
        statement = connection.prepareStatement(inSQL);
        
        ParameterMetaData  params = ((PreparedStatement) statement).getParameterMetaData();
        // A parameter count mismatch is only logged; binding still goes on for every value in the
        // list.
        if (params.getParameterCount() != inParams.size()) {
        	LoggingFW.log(30000, this, StringDecoder.decode("")  + inSQL);
        }

        for (int i = 1; i <= inParams.size(); i++) {
        	Object value = inParams.get(i - 1);
            String type = params.getParameterTypeName(i);
        	// Timestamp values go through setTimestamp; every other value, null included, goes
        	// through setObject.
        	if (value instanceof Timestamp) {
        		((PreparedStatement) statement).setTimestamp(i, (Timestamp) value);
        	} else {
        		((PreparedStatement) statement).setObject(i, value);
        	}
            LoggingFW.log(10000, LOG_TAG , type);
        }
        resultSet = ((PreparedStatement) statement).executeQuery();
        metaData = resultSet.getMetaData();
    }
    
    /**
     * Returns null after the last row; with three columns, each row is a three-element list, and
     * SQL NULL columns stay null.
     */
    public List<String> nextRow() throws SQLException {
    	if (! resultSet.next()) {
    		return null;
    	}
		List<String> row = new ArrayList<String>();
		int fields = metaData.getColumnCount();
		for (int i = 1; i <= fields; i++) {
			String data = resultSet.getString(i);
			row.add(data);
		}
		return row;
    }

    public void executeQuery2(String inSQL) throws SQLException {
        statement = connection.createStatement();
        resultSet = statement.executeQuery(inSQL);
        metaData = resultSet.getMetaData();
    }

    public SelectQuery(Connection inConn) {
        connection = inConn;
    }
    
    public void close() throws SQLException {
    	resultSet.close();
    	statement.close();
    }

}
