/*
 * Loads, inserts, updates and deletes one row holding a code, a label and a timestamp through
 * JDBC, mapping it to the inherited fields. The database methods run only on an instance built
 * with a connection; otherwise closed stays true and each returns false. SQL text is built on
 * first use and cached per instance. The key lives in id with a copy in recordId: load and insert
 * set both, update matches the row by recordId and then copies id into it, and delete uses id.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class TimestampedRecordDao extends AbstractTimestampedRecord {    
    /**
     * Each is built by its operation's build method on first use and reused for the rest of this
     * instance's life.
     */
    protected String selectSql = null;
    protected String insertSql = null;
    protected String updateSql = null;
    protected String deleteSql = null;
    protected Connection connection = null;
    /**
     * closed guards all four database methods. persisted is set by any load that did not throw, by
     * insert and by update, and cleared by delete.
     */
    protected boolean closed = true;
    protected boolean persisted = false;
    
    /**
     * Without a connection, closed stays true and every database method returns false.
     */
    public TimestampedRecordDao() {
        super();
        dirty = false;
    }
    
    /**
     * A null conn clears closed, but the null-connection check then makes each operation return
     * false.
     */
    public TimestampedRecordDao(Connection conn) {
        super();
        connection = conn;
        closed = false;
        dirty = false;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }
    
    public boolean getPersisted() {
        return persisted;
    }
    
    /**
     * Reads the current row by column label, so rs must already be positioned on a row. getInt
     * returns 0 for SQL NULL, so id is never null after mapping, while code, label and timestamp
     * may be null. The key is copied to recordId so that update can find this row.
     */
    public void mapRow(ResultSet rs) throws SQLException {
        id = new Integer(rs.getInt(StringDecoder.decode("")));
        recordId = id;
        code = rs.getString(StringDecoder.decode(""));
        label = rs.getString(StringDecoder.decode(""));
        timestamp = rs.getTimestamp(StringDecoder.decode(""));

    }
    
    /**
     * Binds _id, or SQL NULL when it is null, and maps the first matching row. Returns true only
     * when a row was found.
     */
    public boolean loadById(Integer _id) throws SQLException {
        if (closed) {
            return false;
        }
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean rc = false ;
        
        if (connection == null) {
            return false;
        }
        
        if (selectSql == null) {
            selectSql = buildSelectSql();
        }
        
        try {
            stmt = connection.prepareStatement(selectSql);
            
            if (_id == null) {
                stmt.setNull(1, java.sql.Types.INTEGER);
            } else {            
                stmt.setInt(1, _id.intValue());
            }
            
            rs = stmt.executeQuery();
            if (rs.next()) {
                mapRow(rs);
                rc = true;
            }
            
        } catch (SQLException ex1) {
            // The flags are reset on failure; the finally block closes the resources before the
            // exception leaves.
            persisted = false;
            dirty = false;
            
            throw ex1;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex2) {
            }
        }
        
        // Also reached when no row matched, which leaves persisted true while rc is false.
        persisted = true;
        dirty = false;
        
        return rc;
    }
    
    /**
     * Inserts code, label and timestamp, then queries the new key into id and recordId. Both steps
     * run in one transaction with auto-commit off. An SQLException rolls back both, restores
     * auto-commit and is rethrown.
     */
    public boolean insert() throws SQLException {
        if (closed) {
            return false;
        }
        
        PreparedStatement stmt = null;
        
        if (connection == null) {
            return false;
        }
        
        try {
            connection.setAutoCommit( false );
            
            if (insertSql == null) {
                insertSql = buildInsertSql();
            }
            
            stmt = connection.prepareStatement(insertSql);
            
            // Binding order is code, label, timestamp, matching the placeholders in the insert
            // text.
            if (code == null) {
                stmt.setNull(1, java.sql.Types.VARCHAR);
            } else {            
                stmt.setString(1, code);
            }
            
            if (label == null) {
                stmt.setNull(2, java.sql.Types.VARCHAR);
            } else {            
                stmt.setString(2, label);
            }
            
            if (timestamp == null) {
                stmt.setNull(3, java.sql.Types.TIMESTAMP);
            } else {            
                stmt.setTimestamp(3, timestamp);
            }
            
            stmt.executeUpdate();
            stmt.close();
            
            persisted = true;
            dirty = false;
            
            Statement stmt2 = null;
            ResultSet rs = null;        
            // Read back the key generated for the new row
            String query = StringDecoder.decode("");
            stmt2 = connection.createStatement();
            rs = stmt2.executeQuery(query);

            // When no row comes back, id keeps its old value and recordId copies it.
            if (rs.next()) {
                id = new Integer( rs.getInt(1) );
            }
            rs.close();
            stmt2.close();           
            
            recordId = id;
            
            connection.commit();
            // Restoring auto-commit returns the shared connection to its usual mode after this
            // transaction.
            connection.setAutoCommit(true);

        } catch (SQLException ex1) {
            connection.rollback(); 
            connection.setAutoCommit(true);
            
            throw ex1;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex2) {
            }
        }
        return true;
    }
    
    /**
     * Writes code, label and timestamp to the row keyed by recordId. It returns true without
     * checking how many rows changed, and runs in whatever commit mode the connection has.
     */
    public boolean update() throws SQLException {
        if (closed) {
            return false;
        }
        
        PreparedStatement stmt = null;
        
        if (connection == null) {
            return false;
        }
        
        if (updateSql == null) {
            updateSql = buildUpdateSql();
        }
        
        try {
            stmt = connection.prepareStatement(updateSql);
            
            if (code == null) {
                stmt.setNull(1, java.sql.Types.VARCHAR);
            } else {            
                stmt.setString(1, code);
            }
            
            if (label == null) {
                stmt.setNull(2, java.sql.Types.VARCHAR);
            } else {            
                stmt.setString(2, label);
            }
            
            if (timestamp == null) {
                stmt.setNull(3, java.sql.Types.TIMESTAMP);
            } else {            
                stmt.setTimestamp(3, timestamp);
            }
            
            // The row is matched by the key it was last loaded or saved with
            if (id == null) {
                stmt.setNull(4, java.sql.Types.INTEGER);
            } else {            
                // Example: after loading id 3 and then setting id to 8, update rewrites row 3 and
                // sets recordId to 8, so the next update targets row 8.
                stmt.setInt(4, recordId.intValue());
            }
            
            stmt.executeUpdate();
            stmt.close();
            
            recordId = id;
            
            persisted = true;
            dirty = false;

        } catch (SQLException ex1) {
            throw ex1;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex2) {
            }
        }
        return true;
    }
    
    /**
     * Deletes by id (not recordId) and clears persisted. Fields and dirty keep their values, and
     * true is returned even when no row matched.
     */
    public boolean delete() throws SQLException {
        if (closed) {
            return false;
        }
        
        PreparedStatement stmt = null;
        
        if (connection == null) {
            return false;
        }
        
        if (deleteSql == null) {
            deleteSql = buildDeleteSql();
        }
        
        try {
            stmt = connection.prepareStatement(deleteSql);
            
            if (id == null) {
                stmt.setNull(1, java.sql.Types.INTEGER);
            } else {            
                stmt.setInt(1, id.intValue());
            }
            
            stmt.executeUpdate();
            stmt.close();
            
            persisted = false;

        } catch (SQLException ex1) {
            throw ex1;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex2) {
            }
        }
        return true;
    }
    
    /**
     * Sets the three fields and always inserts a new row; it never calls update.
     */
    public boolean save(String pcode, String plabel, Timestamp ptimestamp) throws SQLException {
        code = pcode;
        label = plabel;
        timestamp = ptimestamp;
        
        return insert();
    }
    
    /**
     * The text must hold one placeholder, the key that delete binds.
     */
    protected String buildDeleteSql() {
        StringBuffer sb = new StringBuffer(512);
        
            sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));


        return sb.toString();

    }
    
    /**
     * The text must hold three placeholders in insert's binding order.
     */
    protected String buildInsertSql() {
        StringBuffer sb = new StringBuffer(512);
        
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode("")); 

        return sb.toString();
    }
    
    /**
     * The text must hold four placeholders: the three fields, then the key.
     */
    protected String buildUpdateSql() {
        StringBuffer sb = new StringBuffer(512);
        
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));

        return sb.toString();
    }
    
    /**
     * The text must hold one key placeholder and select the column labels that mapRow reads.
     */
    protected String buildSelectSql() {
        StringBuffer sb = new StringBuffer(512);
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode("")) ;

        return sb.toString();
    }
}
