/*
 * An interactive console reads commands, runs test queries through the shared connection pool and
 * prints pool counts. loopWhileCommands calls handleCommand repeatedly, printing a line after each
 * command, until the quit command makes it return false. Each query borrows a pooled connection
 * and hands it back in a finally block.
 */
package com.velronia.sradef;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class ServerConsole {

    private void loopWhileCommands() {
        while (handleCommand()) {
            System.out.println(StringDecoder.decode(""));
        }
    }

    /**
     * If no connection can be obtained, the failure is logged and nothing is released; otherwise
     * the query runs, only the first row is read, and the connection goes back to the pool even
     * when the query throws.
     */
    private void runTestQuery() {

        Connection con = null;
        try {
            con = ConnectionPool.getInstance().getConnection();
        } catch (SQLException e1) {
            LoggingFW.log(40000, this, e1.getMessage(), e1);
            return;
        }
        try {
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(StringDecoder.decode(""));
            rs.next();
        } catch (Exception e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        } finally {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    private boolean handleCommand() {
        String cmd = FileUtils.readInput(StringDecoder.decode(""), StringDecoder.decode(""));

        // Commands are compared exactly and case-sensitively; input matching none of them prints a
        // message and the loop goes on.
        if (cmd.equals(StringDecoder.decode(""))) {
            // quit 
            return false;

        } else if (cmd.equals("")) {

            // hit the database
            runTestQuery();

        } else if (cmd.equals(StringDecoder.decode(""))) {

            // hit the database
            for (int i = 0; i < 10; i++) {
                // The repeated variants run 10, 100 or 1000 queries one after another on this
                // thread, each borrowing and releasing its own connection.
                runTestQuery();
            }

        } else if (cmd.equals(StringDecoder.decode(""))) {

            // hit the database
            for (int i = 0; i < 100; i++) {
                runTestQuery();
            }

        } else if (cmd.equals(StringDecoder.decode(""))) {

            // hit the database
            for (int i = 0; i < 1000; i++) {
                runTestQuery();
            }

        } else if (cmd.equals(StringDecoder.decode(""))) {
            // Prints the number of connections in use followed by the pool's total.
            System.out.println(new StringBuilder(StringDecoder.decode(""))
                    .append(ConnectionPool.getInstance().countInUse())
                    .append(StringDecoder.decode(""))
                    .append(ConnectionPool.getInstance().totalConnections())
                    .toString());
        } else if (cmd.equals(StringDecoder.decode(""))) {
            System.gc();
        } else if (cmd.equals(StringDecoder.decode(""))) {
            FileUtils.printFile(StringDecoder.decode(""));
        } else if (cmd.equals(StringDecoder.decode(""))) {
            // Asks the pool to evict idle connections.
            ConnectionPool.getInstance().evictIdleConnections();
        } else {
            // invalid command
            System.out.println(StringDecoder.decode(""));
        }

        // Every command except quit keeps the loop running.
        return true;
    }
}
