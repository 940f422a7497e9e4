/*
 * Runs one query on a supplied connection, either as plain SQL or as a prepared statement with
 * positional parameters, and then hands back rows one at a time as lists of strings. Each execute
 * method stores the statement, result set and metadata in fields that nextRow and close read
 * afterwards, so an execute call must come first. Calling close releases the result set before its
 * statement.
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
import java.util.ArrayList;
import java.util.List;

/**
 * Generic resultset reader that does not constrain users to return values.
 */
public class ResultCursor {

    /**
     * Source label passed to the per-parameter log call in executeQueryWithParams.
     */
    private final static String SOURCE_NAME = "GenericSelectQuery";

    protected Statement statement;
    protected Connection connection;
    protected ResultSetMetaData metadata;
    protected ResultSet resultSet;

    public ResultCursor(Connection con) {
        this.connection = con;
    }

    public void executeQuery2(String sql) throws SQLException {
        statement = connection.createStatement();
        resultSet = statement.executeQuery(sql);
        metadata = resultSet.getMetaData();
    }

    public void close() throws SQLException {
        resultSet.close();
        statement.close();
    }

    /**
     * Moves the result set one row forward and copies each column, by 1-based index up to the
     * metadata column count, into a new list; SQL NULL columns become null entries, and a null
     * list means no rows remain.
     */
    public List<String> nextRow() throws SQLException {
        if( !resultSet.next()) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        int n = metadata.getColumnCount();
        for ( int i = 1; i <= n; i++ ) {
            String str = resultSet.getString(i);
            list.add(str);
        }
        return list;
    }

    /**
     * Prepares sql and binds params in list order to placeholders 1, 2, 3 and so on; a placeholder
     * count that differs from the list size is logged, and binding then goes on.
     */
    public void executeQueryWithParams(String sql, List<Object> params) throws SQLException {
        statement = connection.prepareStatement(sql);
        ParameterMetaData pm = ((PreparedStatement) statement).getParameterMetaData();
        if (pm.getParameterCount() != params.size()) {
            LoggingFW.log(30000, this,
                    unnamed.F.c("") + sql);
        }
        
        // JDBC parameter indexes start at 1
        int i = 1;
        for (Object obj: params) {
            String typeName = pm.getParameterTypeName(i);
            // Timestamps are bound with setTimestamp; every other value, null included, goes
            // through setObject.
            if (obj instanceof java.sql.Timestamp)
                ((PreparedStatement) statement).setTimestamp(i, (java.sql.Timestamp) obj);
            else
                ((PreparedStatement) statement).setObject(i, obj);
            LoggingFW.log(10000, SOURCE_NAME, typeName);
			i++;
        }
        
        resultSet = ((PreparedStatement) statement).executeQuery();
        metadata = resultSet.getMetaData();
    }
}
