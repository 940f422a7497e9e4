package com.velronia.commons.util.jdbc;

import com.velronia.commons.exception.VelroniaException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Class for executing sql queries (used for updates, deletes, inserts)
 */


public abstract class SqlStatementBase {

	protected int rowCount;
    
    protected boolean exhausted;


    public int executeUpdate2 (String sql) throws VelroniaException {
        if ( sql == null )
            return 0;
        int count = 0;
        Statement st = null;
        try {
            st = connection.createStatement();
            count = st.executeUpdate(sql);
        } catch (SQLException se) {
            throw new VelroniaException (se.getMessage(), se);
        } finally {
            try {
                if (st != null) {
                    st.close();
                    st = null;
                }
            } catch (SQLException werr) {
                ;
            }
        }
        return count;
    }    
    
    public boolean isExhausted() {
        return exhausted;
    }


    protected int index;

    protected boolean ownsConnection;
    
    protected static String lastSql = null;
    protected static String currentSql = null;
    protected static String defaultSql = null;
    

    
    protected int count;
    protected boolean failed;
    
    protected String sqlText;
    
    protected Connection connection;
    
    protected int size;
    /** 
     * Retrieves a row from the result set
     *
     * @exception Exception on an error condition
     */
    public abstract boolean fetch () throws Exception;
    
    
    /** 
     * Constructor that creates the object without a connection.
     */
    public SqlStatementBase () {
        connection = null;
        ownsConnection = true;
        failed = false;
        exhausted = false;
    }



        
    /** 
     * Resets the counter to the very beginning
     */
    public abstract void reset () throws Exception;

    public abstract boolean hasMore() throws Exception;

    public int queryIntWhere(String dbField, String tail) throws VelroniaException {
        int result = 0;
        Statement st = null;
        try {
            String sql = unnamed.F.c("") + dbField + unnamed.F.c("") + tail;
            st = connection.createStatement();
            ResultSet rs = st.executeQuery(sql);        
            if ( rs.next() ) {
                result = rs.getInt(1);
            }
        } catch (SQLException se) {
            throw new VelroniaException(se.getMessage(), se);
        } finally {
            try {
                if (st != null) {
                    st.close();
                    st = null;
                }
            } catch (SQLException e) {
                ;
            }
        }
        return result;
    }
    
    /**
     * Constructor that creates the object with a connection. The connection passed to this object
     * is NOT release (by calling 'close' ()) however, those that implement it may chose to use some
     * method to release the resources.
     */
    public SqlStatementBase (Connection con) {
        this.connection = con;
        ownsConnection = false;
        failed = false;
        exhausted = false;
    }
    
    
    /** 
     * Returns 'true' if the data retrieval was unsuccessful
     */
    public boolean isFailed () {
        return failed;
    }
    
    /** 
     * Prints current row in a system-dependent format
     */
    public abstract void printRow ();
    
}
