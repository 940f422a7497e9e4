/*
 * Brings the database schema up to date through upgradeSchema, which returns at once unless
 * dynamic pages are enabled and otherwise runs eight private steps in a fixed order. Each step
 * builds statement text in a StringBuffer from decoded pieces joined by CRLF and passes it to one
 * of three helpers. insertIfMissing runs the statement when a lookup returns no row,
 * alterIfQueryFails runs it when a column probe throws, and updateIfCountZero runs it when a count
 * is zero. Each helper borrows its own connection from the shared ConnectionPool and releases it
 * in finally, so no connection is held across two helper calls.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.config.StaticConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class DatabaseSchemaUpgrader {

    /*
     * Runs a count query on the given table; if the count is zero, executes the insert query.
     * Errors while counting or inserting are only logged.
     */
    protected boolean updateIfCountZero( String queryIsOfTable, String queryInsert) throws VelroniaException{
        Connection connection;
        try{
            // The connection is fetched before the main try, so a failed fetch is thrown as
            // VelroniaException and the finally block never tries to release a connection that was
            // never obtained.
            connection = ConnectionPool.getInstance().getConnection();
        }catch( SQLException sqle){
            throw new VelroniaException(StringDecoder.decode(""),  sqle);
        }
        boolean tableUpdated = false;
        try{
            Statement stmt ;
            ResultSet resultSet;
            // Unlike the other helpers, the caller's text is upper-cased before the decoded prefix
            // is put in front of it; for example "page" is sent as "PAGE".
            queryIsOfTable = StringDecoder.decode("")+queryIsOfTable.toUpperCase()+ "";
            stmt = connection.createStatement();
            try{
                resultSet = stmt.executeQuery(queryIsOfTable);
                // The result of next() is not checked; if the query yields no row, getInt throws
                // SQLException, which the inner catch only logs, so the method returns false.
                resultSet.next();
                int count = resultSet.getInt(1);
                resultSet.close();
                stmt.close();
                // Only a count of exactly zero runs the insert. With a count of 0 the method
                // returns true; with a count of 5 it returns false and changes nothing.
                if ( count == 0){
                    // Insert values into the table
                    stmt = connection.createStatement();
                    stmt.executeUpdate(queryInsert);
                    stmt.close();
                    tableUpdated = true;
                }
            }catch(SQLException ignore){
                // Any failure while counting or inserting is logged at level 40000 and swallowed,
                // so upgradeSchema goes on to its later steps. tableUpdated stays false because it
                // is set only after executeUpdate returns.
                LoggingFW.log(40000, this, ignore.getMessage(), ignore);
            }
        }catch(SQLException se){
            // Only failures outside the inner try reach this catch, in practice createStatement;
            // they are wrapped with the driver's message appended.
            throw new VelroniaException(StringDecoder.decode("")+se.getMessage(), se);
        }finally{
            ConnectionPool.getInstance().release(connection);
        }
        return tableUpdated;
    }

    /**
     * Creates the initial table and alters its columns if needed.
     *
     * @throws VelroniaException
     */
    private void migrateTablesInitial() throws VelroniaException{
        // The capacity is only an initial size; the buffer grows if the decoded text is longer.
        StringBuffer querySB = new StringBuffer(136);
        // Each piece but the last is followed by CRLF, so the statement is sent as several lines.
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode(""));
        // The statement runs only when the lookup built from the first argument returns no row, so
        // a second run of the upgrade leaves existing data alone.
        insertIfMissing(StringDecoder.decode(""), querySB.toString());
        // Alter the table if querying the column fails
       querySB.setLength(0);
       // setLength(0) on the line above empties the buffer, so only the alter text is passed on
       // and none of the earlier statement remains.
       querySB.append(StringDecoder.decode(""));
       // Each alter runs only if selecting that column throws. A successful alter is logged at
       // level 20000; when the column already exists, nothing is logged.
       if(alterIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""),  querySB.toString()))
           LoggingFW.log(20000, this, StringDecoder.decode(""));
       querySB.setLength(0);
       querySB.append(StringDecoder.decode(""));
       if(alterIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""),  querySB.toString()))
           LoggingFW.log(20000, this, StringDecoder.decode(""));
       querySB.setLength(0);
       querySB.append(StringDecoder.decode(""));
       if(alterIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""),  querySB.toString()))
           LoggingFW.log(20000, this, StringDecoder.decode(""));
       querySB.setLength(0);
       querySB.append(StringDecoder.decode(""));
       if(alterIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""),  querySB.toString()))
           LoggingFW.log(20000, this, StringDecoder.decode(""));
    }

    /**
     * Creates the report tables; recreates them if the alter query had to run.
     *
     * @throws VelroniaException
     */
    private void createReportTables() throws VelroniaException{
        // The text built here contains blank CRLF lines between groups of lines and is kept in
        // querySB for reuse below.
        StringBuffer querySB = new StringBuffer(599);
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append("\r\n");
        querySB.append(StringDecoder.decode(""));
        // The first attempt runs the statement only when its lookup returns no row.
        insertIfMissing(StringDecoder.decode(""), querySB.toString());

        // Alter the table
       if(alterIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""),  StringDecoder.decode("")) ){
           // querySB is not cleared after the first attempt, so the same text is offered again. It
           // runs only if the lookup still returns no row after the alter.
           insertIfMissing(StringDecoder.decode(""), querySB.toString());
       }
    }

    /**
     * Creates and upgrades the database tables if needed.
     *
     * @throws VelroniaException
     */
    public void upgradeSchema() throws VelroniaException{
        // Nothing to do unless dynamic pages are enabled
        if(!StaticConfig.getInstance().isDynamicPages())
            return;

        // The steps run in this order. A VelroniaException from any of them stops the remaining
        // steps, but errors inside updateIfCountZero are only logged and do not stop them.
        migrateTablesInitial();
        migrateTablesAndIndexes();
        createLogTable();
        createSessionTable();
        createConfigTable();
        createPageTable();
        createTableAndIndex();
        createReportTables();
    }

    /** Returns true if the query built from the given text returns at least one row
     *
     * @throws VelroniaException
     */
    public boolean hasRows(String query) throws VelroniaException{
        Connection connection;
        try{
            connection = ConnectionPool.getInstance().getConnection();
        }catch( SQLException sqle){
            throw new VelroniaException(StringDecoder.decode(""),  sqle);
        }
        // The flag starts true and is cleared only when the first next() finds no row.
        boolean hasData = true;
        try{
            Statement stmt;
            ResultSet resultSet;
            // The argument sits between a decoded prefix and suffix and is not upper-cased, unlike
            // in updateIfCountZero.
            query = StringDecoder.decode("")+query + StringDecoder.decode("");
            stmt = connection.createStatement();
            resultSet = stmt.executeQuery(query);
            // One row is enough: a lookup returning three rows gives true, one returning none
            // gives false.
            if ( ! resultSet.next()){
                hasData = false;
            }
            resultSet.close();
            stmt.close();
        }catch(SQLException se){
            throw new VelroniaException(StringDecoder.decode("")+se.getMessage(), se);
        }finally{
            ConnectionPool.getInstance().release(connection);
        }
        // Any SQLException, including from a malformed query, is thrown as VelroniaException
        // rather than read as "no rows".
        return hasData;
    }
    private void createPageTable() throws VelroniaException{
        StringBuffer sb = new StringBuffer(174);
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode(""));
        // The page step runs only when its lookup returns no row.
        insertIfMissing(StringDecoder.decode(""), sb.toString());
    }

    /** Runs a query built from queryIsOfTable; if it returns no rows, executes queryInsert.
     *
     * @param queryIsOfTable The part of the lookup query that names the table
     * @param queryInsert The query to update a table
     * @return true if this method changed anything; false otherwise
     * @throws VelroniaException
     */
    protected boolean insertIfMissing( String queryIsOfTable, String queryInsert) throws VelroniaException{
        Connection connection;
        try{
            connection = ConnectionPool.getInstance().getConnection();
        }catch( SQLException sqle){
            throw new VelroniaException(StringDecoder.decode(""),  sqle);
        }
        boolean tableUpdated = false;
        try{
            Statement stmt ;
            ResultSet resultSet;
            // The lookup wraps the caller's text in a decoded prefix and suffix, so callers pass
            // only the varying part.
            queryIsOfTable = StringDecoder.decode("")+queryIsOfTable + StringDecoder.decode("");
            stmt = connection.createStatement();
            // Only whether a first row exists matters; its columns are never read.
            resultSet = stmt.executeQuery(queryIsOfTable);
            if ( ! resultSet.next()){
                // Insert values into the table
                resultSet.close();
                // The same Statement is reused for the update after its result set is closed.
                stmt.executeUpdate(queryInsert);
                // true tells callers such as migrateTablesAndIndexes that the statement ran, which
                // they use to decide whether to log.
                tableUpdated = true;
            }else{
                resultSet.close();
            }
            stmt.close();
        }catch(SQLException se){
            // A failing update is not swallowed here, unlike in updateIfCountZero; it is thrown as
            // VelroniaException with the driver's message.
            throw new VelroniaException(StringDecoder.decode("")+se.getMessage(), se);
        }finally{
            ConnectionPool.getInstance().release(connection);
        }
        return tableUpdated;
    }
    private void createSessionTable() throws VelroniaException{
        StringBuffer sb = new StringBuffer(182);
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode(""));
        // The session step follows the same pattern: the statement runs only when its lookup
        // returns no row.
        insertIfMissing(StringDecoder.decode(""), sb.toString());
    }
    private void createTableAndIndex() throws VelroniaException{
        StringBuffer sb = new StringBuffer(197);

        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode(""));
        // The create statement runs first, so the count query below runs against a table that
        // exists.
        insertIfMissing(StringDecoder.decode(""), sb.toString());
        // Runs the second statement only when the count reads zero; failures here are only logged.
        updateIfCountZero(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    /** Runs a select query on the column of a table; on failure runs queryAlter.
     *
     * @return true if the table was altered
     * @throws VelroniaException
     */
    protected boolean alterIfQueryFails( String tableName, String colName, String queryAlter) throws VelroniaException{
        Connection connection;
        try{
            connection = ConnectionPool.getInstance().getConnection();
        }catch( SQLException sqle){
            throw new VelroniaException(StringDecoder.decode(""),  sqle);
        }
        boolean tableAltered = false;
        try{
            Statement stmt;
            ResultSet resultSet;
            // The probe is assembled from decoded pieces with colName placed before tableName.
            String s = StringDecoder.decode("") + colName + StringDecoder.decode("")+ tableName+ StringDecoder.decode("");
            stmt = connection.createStatement();
            try{
                // The probe's rows are never read; only whether executeQuery throws matters.
                resultSet = stmt.executeQuery(s);
                resultSet.close();
            }catch(SQLException se){
                // Any SQLException from the probe, not only a missing column, leads to the alter.
                // If the alter itself throws, the outer catch wraps it as VelroniaException.
                stmt.executeUpdate(queryAlter);
                tableAltered = true;
            }
            stmt.close();
        }catch(SQLException se){
            throw new VelroniaException(StringDecoder.decode("")+se.getMessage(), se);
        }finally{
            ConnectionPool.getInstance().release(connection);
        }
        return tableAltered;
    }

    /**
     * Creates the table, alters its columns if needed and inserts default values.
     *
     * @throws VelroniaException
     */
    private void migrateTablesAndIndexes() throws VelroniaException{
        StringBuffer querySB = new StringBuffer(222);
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode("")).append("\r\n");
        querySB.append(StringDecoder.decode(""));
        // The first call runs the statement only when its lookup returns no row.
        insertIfMissing(StringDecoder.decode(""), querySB.toString());
        // The second call repeats the same lookup with the same text. It runs the statement and
        // logs at level 20000 only if that lookup still returns no row.
        if( insertIfMissing(StringDecoder.decode(""), querySB.toString()) ){
            LoggingFW.log(20000, this, StringDecoder.decode(""));
        }
        // Alter the table if querying the column fails
       querySB.setLength(0);
       querySB.append(StringDecoder.decode(""));
       // Each of these alters runs only when its column probe throws, and each success is logged.
       if(alterIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""),  querySB.toString()))
           LoggingFW.log(20000, this, StringDecoder.decode(""));
       querySB.setLength(0);
       querySB.append(StringDecoder.decode(""));
       if(alterIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""),  querySB.toString()))
           LoggingFW.log(20000, this, StringDecoder.decode(""));
       querySB.setLength(0);
       querySB.append(StringDecoder.decode(""));
       if(alterIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""),  querySB.toString()))
           LoggingFW.log(20000, this, StringDecoder.decode(""));
       querySB.setLength(0);
       querySB.append(StringDecoder.decode(""));
       if(alterIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""),  querySB.toString()))
           LoggingFW.log(20000, this, StringDecoder.decode(""));
       querySB.setLength(0);
       querySB.append(StringDecoder.decode(""));
       if(alterIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""),  querySB.toString()))
           LoggingFW.log(20000, this, StringDecoder.decode(""));
       querySB.setLength(0);
       querySB.append(StringDecoder.decode(""));
      // The last statement in the buffer runs only if the count query reads zero. Errors are
      // logged instead of thrown, so the later steps of upgradeSchema still run.
      updateIfCountZero(StringDecoder.decode(""), querySB.toString());
    }
    private void createConfigTable() throws VelroniaException{
        StringBuffer sb = new StringBuffer(263);
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode(""));
        // The config step runs its statement only when its lookup returns no row.
        insertIfMissing(StringDecoder.decode(""), sb.toString());
    }
    private void createLogTable() throws VelroniaException{
        StringBuffer sb = new StringBuffer(62);

        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode(""));
        // The create step runs before the probe, so the alter below only ever meets a table that
        // the lookup has already accounted for.
        insertIfMissing(StringDecoder.decode(""), sb.toString());
        sb.setLength(0);
        sb.append(StringDecoder.decode(""));
        // The log step's single alter runs only when probing its column throws, and a success is
        // logged at level 20000.
        if(alterIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""),  sb.toString()))
            LoggingFW.log(20000, this, StringDecoder.decode(""));
    }

}
