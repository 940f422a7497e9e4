/*
 * Runs a fixed sequence of database setup statements when configuration enables dynamic pages,
 * each statement guarded by a check query. install calls eight private steps in order; each step
 * builds statement text line by line and passes it to one of three shared guards. runIfAbsent
 * executes its statement only when a check query returns no row, executeIfQueryFails only when a
 * probe query throws, and executeIfCountZero only when a count query yields zero. Every guard
 * borrows a connection from the shared pool and gives it back in a finally block, so no connection
 * is held between steps. A VelroniaException from any step ends install before the later steps
 * run.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.maintenance.ConnectionPool;
import com.velronia.sradef.config.StaticConfig;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds no fields, so instances share nothing except the pooled connections and the static
 * configuration.
 */
public class DynamicPagesInstaller {

    /**
     * Builds one multi-line statement for runIfAbsent, then four single-line statements, each
     * guarded by executeIfQueryFails and logged when it actually runs.
     */
    private void createPagesTable() throws VelroniaException {
        StringBuffer sb =
                new StringBuffer(136);
        // Lines are joined with CRLF; the last fragment gets no separator, so the text ends
        // without a trailing line break.
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode(""));

        runIfAbsent(StringDecoder.decode(""), sb.toString());

        // Clearing the buffer lets it be reused, so the next statement does not carry the text of
        // the one before it.
        sb.setLength(0);
        sb.append(StringDecoder.decode(""));
        // A true result means the probe threw and this statement then ran without error, which is
        // the only case that gets logged.
        if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
            LoggingFW.log(20000, this,  StringDecoder.decode(""));
        }

        sb.setLength(0);
        sb.append(StringDecoder.decode(""));
        if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
            LoggingFW.log(20000, this,  StringDecoder.decode(""));
        }
        sb.setLength(0);
        sb.append(StringDecoder.decode(""));
        if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
            LoggingFW.log(20000, this,  StringDecoder.decode(""));
        }
        sb.setLength(0);
        sb.append(StringDecoder.decode(""));
        if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
            LoggingFW.log(20000, this,  StringDecoder.decode(""));
        }
    }

    private void createSettingsTable() throws VelroniaException {

        // The constructor argument only sets the starting capacity; the buffer grows past it as
        // needed.
        StringBuffer sb = new StringBuffer(599);
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        
        // The bare CRLF appends add blank lines between groups of fragments.
        sb.append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append("\r\n");
        sb.append(StringDecoder.decode(""));
        
        runIfAbsent(StringDecoder.decode(""), sb.toString());
        
        // If this probe fails and its own statement runs, the same builder text is passed to
        // runIfAbsent a second time, which again runs it only if its check returns no row.
        if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""))) {
            runIfAbsent(StringDecoder.decode(""), sb.toString());
        }
        
    }

    private void createCacheTable() throws VelroniaException {

        StringBuffer sb = new StringBuffer(174);
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode(""));
        // The returned flag is ignored here, so whether the statement ran is not reported.
        runIfAbsent(StringDecoder.decode(""), sb.toString());

    }


    private void createBlogTable() throws VelroniaException {

        StringBuffer sb = new StringBuffer(197);
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode(""));
        runIfAbsent(StringDecoder.decode(""), sb.toString());
        
        // Runs its statement only when the count query returns zero; its result is not checked,
        // and query errors inside are only logged.
        executeIfCountZero(StringDecoder.decode(""), StringDecoder.decode(""));

    }

    private void createFormsTable() throws VelroniaException {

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
        runIfAbsent(StringDecoder.decode(""), sb.toString());
    }

    /** Checks if a table exists, if not, creates it.
     * @param tableCheckString
     * @param createSql
     * @throws VelroniaException
     */
    protected boolean runIfAbsent(String tableCheckString, String createSql) throws VelroniaException {

        // Returns true only when the check returned no row and the statement then ran; false when
        // at least one row came back. A failure to get a connection is thrown before the try
        // block, so the finally never returns a null connection from this path.
        Connection connection = null;
        try {
            connection = ConnectionPool.getSharedInstance().getConnection();
        } catch (SQLException e) {
            throw new VelroniaException(StringDecoder.decode(""), e);
        }

        try {
            // The caller's value is wrapped between two fixed fragments to form the full check
            // query, so callers pass only the varying part.
            tableCheckString = (StringDecoder.decode(""))
            + tableCheckString
            + (StringDecoder.decode(""));

            Statement stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery(tableCheckString);
            // Only the presence of a first row matters; its contents are never read.
            if (rs.next() ) {
                rs.close();
                stmt.close();
            } else {

                // Create table
                rs.close();
                stmt.executeUpdate(createSql);
                stmt.close();
                return true;
            }

        } catch (SQLException e) {
            // Any SQL error, from the check or from the statement, is wrapped with the driver
            // message appended, so callers see one exception type.
            throw new VelroniaException((StringDecoder.decode("")) + e.getMessage() , e);
        } finally { 
            // Runs on success, on early return and on exceptions alike, giving the connection back
            // to the pool in every case.
            ConnectionPool.getSharedInstance().returnConnection(connection);   
        }

        return false;
    }

    /**
     * Applies the same wrapped-query check as runIfAbsent but only reports the outcome: true when
     * the query returns at least one row, false when it returns none.
     */
    public boolean tableExists(String tableNameToCheck) throws VelroniaException {

        // Starts true and is cleared only when no row comes back, so a query that runs and returns
        // rows leaves it true.
        boolean tableExists = true;
        
        Connection connection = null;
        try {
            connection = ConnectionPool.getSharedInstance().getConnection();
        } catch (SQLException e) {
            throw new VelroniaException(StringDecoder.decode(""), e);
        }

        try {
            tableNameToCheck = (StringDecoder.decode(""))
            + tableNameToCheck
            + (StringDecoder.decode(""));

            Statement stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery(tableNameToCheck);
            if (!rs.next() ) {
                // Table not found
                tableExists = false;
            }
            
            rs.close();
            stmt.close();
            

        } catch (SQLException e) {
            // A failing query is thrown as an exception rather than reported as false.
            throw new VelroniaException((StringDecoder.decode("")) + e.getMessage() , e);
        } finally {
            ConnectionPool.getSharedInstance().returnConnection(connection);   
        }
        
        return tableExists;
    }

    /**
     * Does nothing unless the configuration flag is set; the steps then run in this fixed order.
     */
    public void install() throws VelroniaException {
        if (StaticConfig.getInstance().isDynamicPages()) {
            createPagesTable();
            createHitsTable();
            createNavTable();
            createStatsTable();
            createFormsTable();
            createCacheTable();
            createBlogTable();
            createSettingsTable();
        }
        
    }

    /**
     * Unlike the other steps, the hits step passes the same text to runIfAbsent twice and logs
     * only according to the second call's result, then applies five probe-guarded statements and
     * finally one count-guarded statement.
     */
    private void createHitsTable() throws VelroniaException {
        StringBuffer sb = new StringBuffer(222);
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode(""));
        runIfAbsent(StringDecoder.decode(""), sb.toString());
        if (runIfAbsent(StringDecoder.decode(""), sb.toString())) {
            LoggingFW.log(20000, this,  StringDecoder.decode(""));
        }

        // Each of the following blocks reuses the cleared buffer for one statement and logs only
        // when executeIfQueryFails reports it ran.
        sb.setLength(0);
        sb.append(StringDecoder.decode(""));
        if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
            LoggingFW.log(20000, this,  StringDecoder.decode(""));
        }

        sb.setLength(0);
        sb.append(StringDecoder.decode(""));
        if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
            LoggingFW.log(20000, this,  StringDecoder.decode(""));
        }

        sb.setLength(0);
        sb.append(StringDecoder.decode(""));
        if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
            LoggingFW.log(20000, this,  StringDecoder.decode(""));
        }

        sb.setLength(0);
        sb.append(StringDecoder.decode(""));
        if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
            LoggingFW.log(20000, this,  StringDecoder.decode(""));
        }

        sb.setLength(0);
        sb.append(StringDecoder.decode(""));
        if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
            LoggingFW.log(20000, this,  StringDecoder.decode(""));
        }

        sb.setLength(0);
        sb.append(StringDecoder.decode(""));
        // The buffer holds the statement to run if the count query reports zero entries.
        executeIfCountZero(StringDecoder.decode(""), sb.toString());
    }

    /**
     * Builds one multi-line statement and hands it to runIfAbsent; the flag it returns is ignored.
     */
    private void createStatsTable() throws VelroniaException {
        StringBuffer sb =
                new StringBuffer(182);
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode(""));
        runIfAbsent(StringDecoder.decode(""), sb.toString());
    }

    /** Checks the number of entries for a given table, if 0, run the given SQL statement
     * @param table
     * @param sql
     * @throws VelroniaException
     */
    protected boolean executeIfCountZero(String table, String sql) throws VelroniaException {

        // Returns true only when the count was zero and the statement then ran; every other
        // outcome inside the inner try returns false.
        boolean wasExecuted = false;
        Connection connection = null;
        try {
            connection = ConnectionPool.getSharedInstance().getConnection();
        } catch (SQLException e) {
            throw new VelroniaException(StringDecoder.decode(""), e);
        }
        try {
            // The table name is upper-cased before being appended to the fixed query prefix, so a
            // null name throws NullPointerException here.
            table = (StringDecoder.decode(""))
            + table.toUpperCase()
            + "";

            Statement stmt = connection.createStatement();
            try {
                ResultSet rs = stmt.executeQuery(table);
                // If the query returns no row, getInt throws; that SQLException is caught by the
                // inner handler, so the method returns false instead of failing.
                rs.next();
                int count = rs.getInt(1);
                rs.close();
                stmt.close();
                // For example, a count of 0 runs the statement and returns true, while a count of
                // 5 skips it and returns false.
                if (count == 0) {
                    // Table is Empty, run it
                    stmt = connection.createStatement();
                    stmt.executeUpdate(sql);
                    stmt.close();
                    wasExecuted = true;
                }
            } catch (SQLException e) {
                // Errors from the count query or from the statement are logged and swallowed, so
                // install continues with the next step.
                LoggingFW.log(40000, this, e.getMessage(), e);
            }

        } catch (SQLException e) {
            // Only an error while creating the first statement reaches here, as the inner handler
            // catches everything after it.
            throw new VelroniaException((StringDecoder.decode("")) + e.getMessage() , e);
        } finally { 
            ConnectionPool.getSharedInstance().returnConnection(connection);   
        }
        return wasExecuted;
    }

    /** Executes the given SQL if querying the given column of the given table fails.
     * @param column
     * @param table
     * @param sql
     * @throws VelroniaException
     */
    protected boolean executeIfQueryFails(String column, String table, String sql) throws VelroniaException {

        // Returns true only when the probe threw and the statement then ran; a probe that succeeds
        // returns false.
        boolean wasExecuted = false;
        Connection connection = null;
        try {
            connection = ConnectionPool.getSharedInstance().getConnection();
        } catch (SQLException e) {
            throw new VelroniaException(StringDecoder.decode(""), e);
        }
        try {
            // Builds the probe query from three fixed fragments with the table and column placed
            // between them.
            table = (StringDecoder.decode(""))
            + table
            + (StringDecoder.decode(""))
            + column
            + (StringDecoder.decode(""));
            Statement stmt = connection.createStatement();
            try {
                // The probe's result set is never read; only whether executeQuery throws matters.
                ResultSet rs = stmt.executeQuery(table);
                rs.close();
                stmt.close();
            } catch (SQLException e) {
                // A failing probe is treated as the trigger: the statement runs on the same
                // Statement object, and if that also throws, the outer handler wraps it in a
                // VelroniaException.
                stmt.executeUpdate(sql);
                stmt.close();
                wasExecuted = true;
            }
        } catch (SQLException e) {
            throw new VelroniaException((StringDecoder.decode("")) + e.getMessage() , e);
        } finally { 
            ConnectionPool.getSharedInstance().returnConnection(connection);   
        }
        return wasExecuted;
    }

    /**
     * Creates through runIfAbsent, then applies one probe-guarded statement and logs when it ran.
     */
    private void createNavTable() throws VelroniaException {
        StringBuffer sb = new StringBuffer(62);
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode("")).append("\r\n");
        sb.append(StringDecoder.decode(""));
        runIfAbsent(StringDecoder.decode(""), sb.toString());
        sb.setLength(0);
        sb.append(StringDecoder.decode(""));
        if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
            LoggingFW.log(20000, this,  StringDecoder.decode(""));
        }

    }


}
