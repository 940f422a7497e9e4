package com.velronia.commons.util.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class FirstRowReader extends UnsupportedQuery {
    
    
    /**
     * When given a SQL statement, this method returns the first row that was found among
     * all the rows matching the given SQL query.
     * 
     * @param sql SQL Query to execute
     * @return Columns returned by the first row, or null if there is no row
     */
    public String [] queryFirstRow (String sql) throws SQLException {
        String [] result = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            st = connection.createStatement();
            rs = st.executeQuery(sql);
            if ( rs.next() ) {
                result = new String[rs.getMetaData().getColumnCount()];
                int i = 0;
                for ( i = 0; i < result.length; i++ ) result[i] = rs.getString(i + 1);
            }
        } catch (SQLException se) {
            throw se; 
        } finally {            
            try {
                if (st != null) {
                    st.close();
                    st = null;
                }
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                ;
            }
        }

        return result;
    }
    
    
    public FirstRowReader (Connection con)  {
        super.connection = con;
    }
}
