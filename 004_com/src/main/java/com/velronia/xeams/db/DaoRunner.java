/*
 * Runs one SQL update keyed by an integer id on the inherited connection and returns the affected
 * row count, or -1 when no connection exists or the update fails.
 */
package com.velronia.xeams.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DaoRunner extends RecordList {

    public DaoRunner(Connection conn) {
        super(conn);
    }

    public int executeUpdateFor(int id) throws VelroniaException {
        Statement stmt = null;
        if (connection == null)
            return (-1);
        int rowsAffected;
        // The id is appended as text to a decoded prefix, so id 42 ends the statement with "42".
        String sql = unnamed.StringDecoder.decode("") + id;
        try {
            stmt = connection.createStatement();
            rowsAffected = stmt.executeUpdate(sql);
            stmt.close();
            return rowsAffected;
        } catch (SQLException e) {
            LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + id);
            return -1;
        } finally {
            try {
                if (stmt != null) stmt.close();
            } catch (java.sql.SQLException err) {
            }
        }
    }
}
