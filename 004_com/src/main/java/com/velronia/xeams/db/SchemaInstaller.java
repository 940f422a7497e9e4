/*
 * Builds a database schema and its seed rows by running a fixed sequence of guarded SQL statements
 * over pooled connections. createSchema calls the private builders in order. Each builder
 * assembles its statement text in a StringBuffer, joining fragments with CRLF, then passes a probe
 * query and the statement to one of two public helpers. runIfNoRows runs the statement only when
 * the probe returns no row, while runQueryOrUpdate runs it only when the probe throws an
 * SQLException. Both helpers take a connection per call, release it in a finally block, and report
 * whether the statement ran, which some builders use to decide whether to run further seed
 * statements.
 */
package com.velronia.xeams.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.pool.ConnectionPool;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SchemaInstaller {

    
    /**
     * Assembles a twelve-fragment statement and runs it behind a row probe; the boolean result is
     * ignored, so nothing after this depends on whether it ran.
     */
    private void createAuditTables () throws VelroniaException {
        // The StringBuffer capacity is only an initial size hint; appending more text grows the
        // buffer, so the number need not match the final length.
        StringBuffer sb = new StringBuffer (292);
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append ("");
        String sql = sb.toString ();
        runIfNoRows(StringDecoder.decode (""), sql);
    }
    
    
    /**
     * Same guarded pattern with eight CRLF-terminated fragments; the result of runIfNoRows is not
     * used.
     */
    private void createMailTables () throws VelroniaException {
        StringBuffer sb = new StringBuffer (221);
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append ("");
        String sql = sb.toString ();
        runIfNoRows(StringDecoder.decode (""), sql);
    }
    
    
    private void createUserTables () throws VelroniaException {
        StringBuffer sb = new StringBuffer (222);
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append ("");
        String sql = sb.toString ();
        // The three follow-up statements run only when the main statement ran, that is, when its
        // probe returned no row; each follow-up still has its own probe, so a later call skips any
        // that already finds a row.
        if ( runIfNoRows(StringDecoder.decode (""), sql)) {
            // setLength(0) empties the buffer so each follow-up statement is built without
            // leftover text from the previous one.
            sb.setLength (0);
            sb.append (StringDecoder.decode (""));
            String defaultAccount = sb.toString ();
            runIfNoRows(StringDecoder.decode (""), defaultAccount);
            sb.setLength (0);
            sb.append (StringDecoder.decode (""));
            defaultAccount = sb.toString ();
            runIfNoRows(StringDecoder.decode (""), defaultAccount);
            sb.setLength (0);
            sb.append (StringDecoder.decode (""));
            defaultAccount = sb.toString ();
            runIfNoRows(StringDecoder.decode (""), defaultAccount);
        }
    }
    /**
     * Runs the builders one after another, each helper call on its own pooled connection; a
     * VelroniaException from any builder propagates at once, and the builders after it are not
     * called.
     */
    public void createSchema () throws VelroniaException {
        createCoreTables();
        createSettingsTables();
        createMailTables();
        createAuditTables();
        createIndexes();
        createDefaultRows();
        createLogTables();
    }
    
    
    /**
     * Uses runQueryOrUpdate, so this statement runs only when the probe query fails with an
     * SQLException; a probe that succeeds, even with zero rows, leaves the statement unrun.
     */
    private void createIndexes () throws VelroniaException {
        StringBuffer sb = new StringBuffer (192);
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        // The last fragment gets no CRLF after it, so the text ends without a trailing line break.
        sb.append (StringDecoder.decode (""));
        String sql = sb.toString ();
        runQueryOrUpdate(StringDecoder.decode (""), sql);
    }
    
    
    private void createDefaultRows () throws VelroniaException {
        StringBuffer sb = new StringBuffer (172);
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append ("");
        String sql = sb.toString ();
        // The second seed statement is attempted only when the first one ran; for example, on a
        // repeat call the first probe finds a row, runIfNoRows returns false, and neither
        // statement runs.
        if ( runIfNoRows(StringDecoder.decode (""), sql )) {
            sb.setLength (0);
            sb.append (StringDecoder.decode (""));
            runIfNoRows(StringDecoder.decode (""), sb.toString ());
        }
    }
    private void createCoreTables () throws VelroniaException {
        StringBuffer sb = new StringBuffer (275);
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append ("");
        String sql = sb.toString ();
        // Two follow-up statements run only after the main statement ran, each still behind its
        // own probe.
        if ( runIfNoRows(StringDecoder.decode (""), sql) ) {
            sb.setLength (0);
            sb.append (StringDecoder.decode (""));
            runIfNoRows(StringDecoder.decode (""), sb.toString ());
            sb.setLength (0);
            sb.append (StringDecoder.decode (""));
            runIfNoRows(StringDecoder.decode (""), sb.toString ());
        }
    }
    
    
    /**
     * Same guarded pattern with five fragments, the last one without a trailing CRLF; the boolean
     * result is ignored.
     */
    private void createReportTables () throws VelroniaException {
        StringBuffer sb = new StringBuffer (161);
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode (""));
        String sql = sb.toString ();
        runIfNoRows(StringDecoder.decode (""), sql);
    }
    
    
    /**
     * Same guarded pattern with five fragments; the result is ignored.
     */
    private void createLogTables () throws VelroniaException {
        StringBuffer sb = new StringBuffer (235);
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode (""));
        String sql = sb.toString ();
        runIfNoRows(StringDecoder.decode (""), sql);
    }
    
    /**
     * Runs the query; if it fails, runs the update instead.
     * Returns true when the update was run.
     */
    public boolean runQueryOrUpdate (String query, String update) throws VelroniaException {
        Connection con;
        try {
            // The connection is fetched outside the main try so that a pool failure is wrapped and
            // thrown before the finally block, which would otherwise try to release a connection
            // that was never obtained.
            con = ConnectionPool.getInstance().getConnection ();
        } catch (SQLException e) {
            throw new VelroniaException (StringDecoder.decode (""), e);
        }
        
        boolean updateDone = false;
        try {
            Statement stmt = con.createStatement ();
            try {
                // The result set is closed unread: only whether executeQuery throws matters, not
                // what it returns.
                ResultSet rs = stmt.executeQuery (query);
                rs.close ();
            } catch (SQLException ee) {
                // Any SQLException from the probe, whatever its cause, triggers the update; if the
                // update itself throws, the outer catch wraps that exception in a
                // VelroniaException.
                stmt.executeUpdate (update);
                updateDone = true;
            }
            stmt.close ();
        } catch (SQLException e) {
            throw new VelroniaException (StringDecoder.decode (""),  e);
        } finally {
            // Returns the connection to the pool on success and on every SQLException path after
            // it was obtained.
            ConnectionPool.getInstance().release(con);
        }
        
        // For example, a probe that succeeds gives false, and a probe that throws followed by a
        // successful update gives true.
        return updateDone;
    }
    
    private void createSettingsTables () throws VelroniaException {
        StringBuffer sb = new StringBuffer (177);
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append (StringDecoder.decode ("")).append ("\r\n");
        sb.append ("");
        String sql = sb.toString ();
        runIfNoRows(StringDecoder.decode (""), sql);
    }
    
    /**
     * Wraps the query and runs it; if it returns no row, runs the update.
     * Returns true when the update was run.
     */
    public boolean runIfNoRows (String query, String update) throws VelroniaException {
        Connection con;
        try {
            // Pool failures are wrapped before the try, so release below only ever sees a
            // connection that was actually obtained.
            con = ConnectionPool.getInstance().getConnection ();
        } catch (SQLException e) {
            throw new VelroniaException (StringDecoder.decode (""), e);
        }
        boolean hasRows = false;
        try {
            // The parameter is reassigned, so from here on query holds the combined text that
            // actually reaches executeQuery.
            query = StringDecoder.decode ("") + query + StringDecoder.decode ("");
            Statement stmt = con.createStatement ();
            ResultSet rs = stmt.executeQuery (query);
            // Only the first row is checked with next(); a probe returning one row or a thousand
            // gives the same outcome.
            if (rs.next() ) {
                rs.close ();
                stmt.close ();
                hasRows = true;
            } else {
                rs.close ();
                // The same Statement runs the update after the result set is closed; an
                // SQLException here goes to the catch, so the method throws instead of returning.
                stmt.executeUpdate (update);
                stmt.close ();
            }
        } catch (SQLException e) {
            throw new VelroniaException (StringDecoder.decode (""),  e);
        } finally {
            ConnectionPool.getInstance().release(con);
        }
        // Inverts hasRows: a probe with zero rows leaves hasRows false, the update runs, and the
        // method returns true; a probe with any row returns false.
        return hasRows == false;
    }
}
