/*
 * Maps one table row to the inherited record fields and writes it back through JDBC: a select by
 * key, an insert that reads back the generated key, an update and a delete. The database methods
 * run only on an instance built with a connection. With the no-argument constructor, closed is
 * true and each of them returns false before touching the database. SQL text is built by the build
 * methods on first use and cached in the matching field. The key is kept in revision with a copy
 * in sequence: load and insert set both, update finds the row by sequence and then copies revision
 * into it, and delete uses revision.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class RecordDao extends DocumentInfo {
    /**
     * Each stays null until its operation first runs, then holds the built text for every later
     * call on this instance.
     */
    protected String selectSql = null;
    protected String insertSql = null;
    protected String updateSql = null;
    protected String deleteSql = null;
    protected Connection connection = null;
    /**
     * closed starts true and is cleared only by the connection constructor; loadById, insert,
     * update and delete check it first. persisted is set by a load that did not throw (even one
     * that found no row), by insert and by update, and cleared by delete.
     */
    protected boolean closed = true;
    protected boolean persisted = false;

    /**
     * Leaves connection null and closed true, so loadById, insert, update and delete all return
     * false.
     */
    public RecordDao() {
        super();
        dirty = false;
    }
    
    /**
     * A null conn still clears closed, but each operation then returns false at its connection
     * check.
     */
    public RecordDao(Connection conn) {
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
     * Copies the current row of rs into the fields by column label, so the caller must already
     * have moved rs onto a row with next(). The key goes into both revision and sequence so that a
     * later update targets this row. Because getInt yields 0 for SQL NULL, the integer fields come
     * back as 0, never null, while getString keeps null.
     */
    public void mapRow(ResultSet rs) throws SQLException {
        revision = new Integer(rs.getInt(StringDecoder.decode("")));
        sequence = revision; 
        description = rs.getString(StringDecoder.decode(""));
        ownerKey = new Integer(rs.getInt(StringDecoder.decode("")));
        location = rs.getString(StringDecoder.decode(""));
        version = new Integer(rs.getInt(StringDecoder.decode("")));
        category = rs.getString(StringDecoder.decode("")); 
        title = rs.getString(StringDecoder.decode(""));
    }
    
    /**
     * Binds _revision as the only parameter, using SQL NULL when it is null, and maps the first
     * returned row. Returns true only when a row was found, and false when none matched or the
     * instance cannot run.
     */
    public boolean loadById(Integer _revision) throws SQLException {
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
            
            if (_revision == null) {
                stmt.setNull(1, java.sql.Types.INTEGER);
            } else {            
                stmt.setInt(1, _revision.intValue());
            }
            
            rs = stmt.executeQuery();
            // Only the first row is read; any further matches are ignored.
            if (rs.next()) {
                mapRow(rs);
                rc = true;
            }
            
        } catch (SQLException ex1) {
            // The flags are reset before rethrowing, and the finally block still closes the result
            // set and statement.
            persisted = false;
            dirty = false;
            
            throw ex1;
        } finally {
            // Errors while closing are swallowed so they cannot replace the query's result or its
            // exception.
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
        
        // Reached after any query that did not throw, so persisted becomes true even when rc is
        // false.
        persisted = true;
        dirty = false;
        
        return rc;
    }
    
    /**
     * Inserts the six non-key fields, then reads the new key into revision and sequence.
     * Auto-commit is turned off first, so the insert and the key query commit or roll back
     * together. On SQLException it rolls back, restores auto-commit and rethrows. Returns true
     * after the commit.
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
            
            // Binding order 1 to 6 is description, ownerKey, location, version, category, title,
            // and must match the placeholders in the built insert text; a null value is bound as
            // typed SQL NULL.
            if (description == null) {
                stmt.setNull(1, java.sql.Types.VARCHAR);
            } else {            
                stmt.setString(1, description);
            }
            
            if (ownerKey == null) {
                stmt.setNull(2, java.sql.Types.INTEGER);
            } else {            
                stmt.setInt(2, ownerKey.intValue());
            }
            
            if (location == null) {
                stmt.setNull(3, java.sql.Types.VARCHAR);
            } else {            
                stmt.setString(3, location);
            }
            
            if (version == null) {
                stmt.setNull(4, java.sql.Types.INTEGER);
            } else {            
                stmt.setInt(4, version.intValue());
            }
            
            if (category == null) {
                stmt.setNull(5, java.sql.Types.VARCHAR);
            } else {            
                stmt.setString(5, category);
            }
            
            if (title == null) {
                stmt.setNull(6, java.sql.Types.VARCHAR);
            } else {            
                stmt.setString(6, title);
            }
            
            stmt.executeUpdate();
            // Closing here frees the statement before the key query runs; the finally block closes
            // it again, which JDBC treats as having no effect.
            stmt.close();
            
            persisted = true;
            dirty = false;
            
            Statement stmt2 = null;
            ResultSet rs = null;
            
            // Read back the key generated for the new row
            String query = StringDecoder.decode("");
            stmt2 = connection.createStatement();
            rs = stmt2.executeQuery(query);

            // If the key query returns no row, revision keeps its previous value and sequence
            // copies that.
            if (rs.next()) {
                revision = new Integer( rs.getInt(1) );
            }
            rs.close();
            stmt2.close();           
            
            sequence = revision;
            
            connection.commit();
            // Auto-commit is restored after the commit so that later users of the same connection
            // work in the usual mode.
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
     * Writes the six non-key fields to the row whose key is in sequence, then copies revision into
     * sequence. Unlike insert, it runs in the connection's current commit mode. It returns true
     * whether or not a row matched, since the update count is not read.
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
            
            if (description == null) {
                stmt.setNull(1, java.sql.Types.VARCHAR);
            } else {            
                stmt.setString(1, description);
            }
            
            if (ownerKey == null) {
                stmt.setNull(2, java.sql.Types.INTEGER);
            } else {            
                stmt.setInt(2, ownerKey.intValue());
            }
            
            if (location == null) {
                stmt.setNull(3, java.sql.Types.VARCHAR);
            } else {            
                stmt.setString(3, location);
            }
            
            if (version == null) {
                stmt.setNull(4, java.sql.Types.INTEGER);
            } else {            
                stmt.setInt(4, version.intValue());
            }
            
            if (category == null) {
                stmt.setNull(5, java.sql.Types.VARCHAR);
            } else {            
                stmt.setString(5, category);
            }
            
            if (title == null) {
                stmt.setNull(6, java.sql.Types.VARCHAR);
            } else {            
                stmt.setString(6, title);
            }
            
            // The row is matched by the key it was last loaded or saved with
            if (revision == null) {
                stmt.setNull(7, java.sql.Types.INTEGER);
            } else {            
                // Example: after loading key 5, setting revision to 9 and calling update, the row
                // with key 5 is rewritten and sequence becomes 9, so the next update targets key
                // 9.
                stmt.setInt(7, sequence.intValue());
            }
            
            stmt.executeUpdate();
            stmt.close();
            
            sequence = revision;
            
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
     * Deletes by revision (not sequence) and clears persisted. The field values and dirty are left
     * unchanged, and true is returned even when no row matched.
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
                      
            if (revision == null) {
                stmt.setNull(1, java.sql.Types.INTEGER);
            } else {            
                stmt.setInt(1, revision.intValue());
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
     * Assigns all six non-key fields and always inserts a new row rather than updating an existing
     * one. The result is insert's, so false means the instance is closed or has no connection.
     */
    public boolean save(String pdescription, Integer pownerKey, String plocation, Integer pversion, String pcategory, String ptitle) throws SQLException {
        description = pdescription;
        ownerKey = pownerKey;
        location = plocation;
        version = pversion;
        category = pcategory;
        title = ptitle;
            
        return insert();
    }
          
    /**
     * Concatenates fixed fragments in a 512-character buffer; the text must hold one placeholder,
     * the key bound by delete.
     */
    protected String buildDeleteSql() {
        StringBuffer sb = new StringBuffer(512);
        
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode("") );
        
        return sb.toString();
    }
    
    /**
     * The text must hold six placeholders in the order insert binds them.
     */
    protected String buildInsertSql() {
        StringBuffer sb = new StringBuffer(512);
        
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode("")); 
        sb.append(StringDecoder.decode(""));

        return sb.toString();
    }
    
    /**
     * The text must hold seven placeholders: the six fields in insert's order, then the key.
     */
    protected String buildUpdateSql() {
        StringBuffer sb = new StringBuffer(512);
        
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode("")); 
        sb.append(StringDecoder.decode(""));

        return sb.toString();

    }
    
    /**
     * The text must hold one key placeholder and return the column labels that mapRow reads.
     */
    protected String buildSelectSql() {
        StringBuffer sb = new StringBuffer(512);
        
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));

        return sb.toString();

    }
}
