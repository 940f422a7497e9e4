package com.velronia.sradef.records;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 *  List of items forming a column of a table
 */
public class ColumnList extends com.velronia.sradef.records.ItemList {

    /**
     *  Always returns 0
     */
    public int countRows(final String where) {
        return 0;
    }

    /**
     *  Queries the DB and returns a list of values from the first column of the query
     */
    public List<String> queryColumn(String query) {

        ResultSet rs = null;
        Statement st = null;

        query = StringDecoder.decode("") + com.velronia.sradef.backup.PageProcessor.normalize(query) + StringDecoder.decode("");

        try {
            st = this.connection.createStatement();
            rs = st.executeQuery(query);
            final ArrayList<String> v = new ArrayList<String>();
            for (; rs.next();) {
                v.add(rs.getString(1));
            }
            rs.close();
            st.close();
            return v;

        } catch (final java.sql.SQLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        }
        return null;
    }

    /**
     *  constructor
     */
    public ColumnList(final java.sql.Connection connection) {
        super(connection);
    }

}
