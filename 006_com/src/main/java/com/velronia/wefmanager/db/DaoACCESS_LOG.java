/*
 * Maps one access-log row between a database table and the inherited value fields, through a JDBC
 * connection given at construction. Each operation builds its SQL text once through a protected
 * get...String method and caches it in a field. It then binds fields by position and runs the
 * statement. fetchByPk and fillFromResultSet load the fields from a row, and insert writes them
 * and reads back the new key. post updates the row addressed by org_ID, and delete removes the row
 * addressed by ID; between them the operations keep ID, org_ID, dirty and valid in step, while an
 * instance built without a connection refuses all database work.
 */
package com.velronia.wefmanager.db;

import java.sql.Connection;

import unnamed.StringDecoder;

public class DaoACCESS_LOG extends VOACCESS_LOG {
    /**
     * Null only through the no-argument constructor, which also sets readOnly, so insert, post,
     * delete and fetchByPk return false before this is used.
     */
    protected Connection dbConn;
    /**
     * The four SQL texts are built on first use by the matching get...String method and reused by
     * later calls on this instance.
     */
    protected String selectSQLString = null;
    protected String insertSQLString = null;
    protected String updateSQLString = null;
    protected String deleteSQLString = null;
    /**
     * When true, insert, post, delete and fetchByPk return false before any database work; only
     * the constructors set it.
     */
    protected boolean readOnly;
    /**
     * Set by a completed insert, post or fetchByPk, and cleared by delete or by a fetch that
     * throws.
     */
    protected boolean valid;
    
    public boolean isValid() {
        return valid;
    }
    
    protected String getDeleteString() {
        // Joins decoded SQL fragments into a statement with one parameter, which delete binds to
        // ID.
        StringBuffer strbSQL = new StringBuffer(512);
        strbSQL.append(StringDecoder.decode(""));
        strbSQL.append(StringDecoder.decode(""));
        return strbSQL.toString();
    }
    
    public void fillFromResultSet(java.sql.ResultSet rs) throws java.sql.SQLException {
        // JDBC getInt yields 0 for SQL NULL, so ID, VER, SRC_HASH and DEST_HASH come back as 0
        // rather than null, while string and timestamp columns keep null.
        ID = new Integer(rs.getInt(StringDecoder.decode("")));
        // org_ID records the key as loaded, so post can still address this row if ID is changed
        // later.
        org_ID = ID;
        VER = new Integer(rs.getInt(StringDecoder.decode("")));
        DATE_ADDED = rs.getTimestamp(StringDecoder.decode(""));
        FILE_TYPE = rs.getString(StringDecoder.decode(""));
        TLF = rs.getString(StringDecoder.decode(""));
        EVENT_STR = rs.getString(StringDecoder.decode(""));
        USER_ID = rs.getString(StringDecoder.decode(""));
        IP_ADDRESS = rs.getString(StringDecoder.decode(""));
        SOURCE = rs.getString(StringDecoder.decode(""));
        SRC_FILE_PATH = rs.getString(StringDecoder.decode(""));
        SRC_FILE_NAME = rs.getString(StringDecoder.decode(""));
        SRC_FILE_PATH_LC = rs.getString(StringDecoder.decode(""));
        SRC_FILE_NAME_LC = rs.getString(StringDecoder.decode(""));
        SRC_HASH = new Integer(rs.getInt(StringDecoder.decode("")));
        DEST_FILE_PATH = rs.getString(StringDecoder.decode(""));
        DEST_FILE_NAME = rs.getString(StringDecoder.decode(""));
        DEST_FILE_PATH_LC = rs.getString(StringDecoder.decode(""));
        DEST_FILE_NAME_LC = rs.getString(StringDecoder.decode(""));
        DEST_HASH = new Integer(rs.getInt(StringDecoder.decode("")));
        DESCRIP = rs.getString(StringDecoder.decode(""));
    }
    
    /**
     * Writes the 19 non-key fields as a new row, then reads the generated key in the same
     * transaction and stores it in ID and org_ID. Returns false only for a read-only or
     * unconnected instance; database errors roll back and propagate to the caller.
     */
    public boolean insert() throws java.sql.SQLException {
        if (readOnly) {
            return false;
        }
        java.sql.PreparedStatement ps = null;
        if (dbConn == null) {
            return false;
        }
        try {
            // Autocommit is off so the insert and the key query commit or roll back together; both
            // exit paths switch it back on, restoring the shared connection for later calls.
            dbConn.setAutoCommit(false);
            if (insertSQLString == null) {
            	insertSQLString = getInsertString();
            }
            // A fresh PreparedStatement is prepared on each call from the cached text.
            ps = dbConn.prepareStatement(insertSQLString);
            // Positions 1 to 19 follow the field order VER through DESCRIP and must match the
            // parameter order of the insert text; ID is not bound, because its value is read back
            // after the insert.
            if (VER == null) {
                ps.setNull(1, java.sql.Types.INTEGER);
            } else {
                ps.setInt(1, VER.intValue());
            }
            if (DATE_ADDED == null) {
                ps.setNull(2, java.sql.Types.TIMESTAMP);
            } else {
                ps.setTimestamp(2, DATE_ADDED);
            }
            if (FILE_TYPE == null) {
                ps.setNull(3, java.sql.Types.CHAR);
            } else {
                ps.setString(3, FILE_TYPE);
            }
            if (TLF == null) {
                ps.setNull(4, java.sql.Types.VARCHAR);
            } else {
                ps.setString(4, TLF);
            }
            if (EVENT_STR == null) {
                ps.setNull(5, java.sql.Types.CHAR);
            } else {
                ps.setString(5, EVENT_STR);
            }
            if (USER_ID == null) {
                ps.setNull(6, java.sql.Types.VARCHAR);
            } else {
                ps.setString(6, USER_ID);
            }
            if (IP_ADDRESS == null) {
                ps.setNull(7, java.sql.Types.VARCHAR);
            } else {
                ps.setString(7, IP_ADDRESS);
            }
            if (SOURCE == null) {
                ps.setNull(8, java.sql.Types.VARCHAR);
            } else {
                ps.setString(8, SOURCE);
            }
            if (SRC_FILE_PATH == null) {
                ps.setNull(9, java.sql.Types.VARCHAR);
            } else {
                ps.setString(9, SRC_FILE_PATH);
            }
            if (SRC_FILE_NAME == null) {
                ps.setNull(10, java.sql.Types.VARCHAR);
            } else {
                ps.setString(10, SRC_FILE_NAME);
            }
            if (SRC_FILE_PATH_LC == null) {
                ps.setNull(11, java.sql.Types.VARCHAR);
            } else {
                ps.setString(11, SRC_FILE_PATH_LC);
            }
            if (SRC_FILE_NAME_LC == null) {
                ps.setNull(12, java.sql.Types.VARCHAR);
            } else {
                ps.setString(12, SRC_FILE_NAME_LC);
            }
            if (SRC_HASH == null) {
                ps.setNull(13, java.sql.Types.INTEGER);
            } else {
                ps.setInt(13, SRC_HASH.intValue());
            }
            if (DEST_FILE_PATH == null) {
                ps.setNull(14, java.sql.Types.VARCHAR);
            } else {
                ps.setString(14, DEST_FILE_PATH);
            }
            if (DEST_FILE_NAME == null) {
                ps.setNull(15, java.sql.Types.VARCHAR);
            } else {
                ps.setString(15, DEST_FILE_NAME);
            }
            if (DEST_FILE_PATH_LC == null) {
                ps.setNull(16, java.sql.Types.VARCHAR);
            } else {
                ps.setString(16, DEST_FILE_PATH_LC);
            }
            if (DEST_FILE_NAME_LC == null) {
                ps.setNull(17, java.sql.Types.VARCHAR);
            } else {
                ps.setString(17, DEST_FILE_NAME_LC);
            }
            if (DEST_HASH == null) {
                ps.setNull(18, java.sql.Types.INTEGER);
            } else {
                ps.setInt(18, DEST_HASH.intValue());
            }
            if (DESCRIP == null) {
                ps.setNull(19, java.sql.Types.VARCHAR);
            } else {
                ps.setString(19, DESCRIP);
            }
            ps.executeUpdate();
            ps.close();
            valid = true;
            dirty = false;
            // read back the generated key of the new row
            String strQRY = StringDecoder.decode("");
            // The key query runs on the same connection inside the still-open transaction, so it
            // sees the row just written.
            java.sql.Statement stmt = dbConn.createStatement();
            java.sql.ResultSet rs = stmt.executeQuery(strQRY);
            // If the key query returns no row, ID keeps its previous value and org_ID copies that.
            if (rs.next()) {
                ID = new Integer(rs.getInt(1));
            }
            rs.close();
            stmt.close();
            org_ID = ID;
            dbConn.commit();
            dbConn.setAutoCommit(true);
        } catch (java.sql.SQLException ex) {
            // Undoes the insert, and the key read if it ran, before the exception is passed on.
            dbConn.rollback();
            dbConn.setAutoCommit(true);
            throw ex;
        } finally {
            try {
                // On the success path ps is already closed; this close covers paths where an
                // exception skipped that earlier close, and any error from it is ignored.
                if (ps != null) {
                    ps.close();
                }
            } catch (java.sql.SQLException ex) {
            }
        }
        return true;
    }
    
    /**
     * Update text with 20 parameters: the 19 non-key fields in insert order, then the key that
     * selects the row.
     */
    protected String getUpdateString() {
        StringBuffer strbSQL = new StringBuffer(512);
        strbSQL.append(StringDecoder.decode(""));
        strbSQL.append(StringDecoder.decode(""));
        strbSQL.append(StringDecoder.decode(""));
        return strbSQL.toString();
    }
    
    /**
     * Select text with one parameter, the key; its result columns are the ones fillFromResultSet
     * reads by name.
     */
    protected String getSelectString() {
        StringBuffer strbSQL = new StringBuffer(512);
        strbSQL.append(StringDecoder.decode(""));
        strbSQL.append(StringDecoder.decode(""));
        strbSQL.append(StringDecoder.decode(""));
        return strbSQL.toString();
    }
    
    /**
     * Connected, writable instance; valid stays false until a fetch, insert or post completes.
     */
    public DaoACCESS_LOG(java.sql.Connection conn) {
        dbConn = conn;
        readOnly = false;
        dirty = false;
        valid = false;
    }
    
    /**
     * Removes the row whose key equals the current ID, with a null ID bound as SQL NULL. It runs
     * in whatever autocommit mode the connection already has, and it leaves the field values in
     * place, only clearing valid.
     */
    public boolean delete() throws java.sql.SQLException {
        if (readOnly) {
            return false;
        }
        java.sql.PreparedStatement ps = null;
        if (dbConn == null) {
            return false;
        }
        if (deleteSQLString == null) {
        	deleteSQLString = getDeleteString();
        }
        try {
            ps = dbConn.prepareStatement(deleteSQLString);
            if (ID == null) {
                ps.setNull(1, java.sql.Types.INTEGER);
            } else {
                ps.setInt(1, ID.intValue());
            }
            ps.executeUpdate();
            ps.close();
            valid = false;
        } catch (java.sql.SQLException ex) {
            throw ex;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (java.sql.SQLException ex) {
            }
        }
        return true;
    }
    
    /**
     * Insert text with 19 parameters in the order insert binds them, VER first and DESCRIP last,
     * with no parameter for ID.
     */
    protected String getInsertString() {
        StringBuffer strbSQL = new StringBuffer(512);
        strbSQL.append(StringDecoder.decode(""));
        strbSQL.append(StringDecoder.decode(""));
        strbSQL.append(StringDecoder.decode(""));
        return strbSQL.toString();
    }
    
    /**
     * Saves all 19 non-key fields to the row whose key is org_ID. For example, a record fetched
     * with ID 7 whose ID is then set to 9 still updates row 7, and afterwards org_ID becomes 9.
     * Unlike insert, it does not change the connection's autocommit mode.
     */
    public boolean post() throws java.sql.SQLException {
        if (readOnly) {
            return false;
        }
        java.sql.PreparedStatement ps = null;
        if (dbConn == null) {
            return false;
        }
        if (updateSQLString == null) {
        	updateSQLString = getUpdateString();
        }
        try {
            ps = dbConn.prepareStatement(updateSQLString);
            if (VER == null) {
                ps.setNull(1, java.sql.Types.INTEGER);
            } else {
                ps.setInt(1, VER.intValue());
            }
            if (DATE_ADDED == null) {
                ps.setNull(2, java.sql.Types.TIMESTAMP);
            } else {
                ps.setTimestamp(2, DATE_ADDED);
            }
            if (FILE_TYPE == null) {
                ps.setNull(3, java.sql.Types.CHAR);
            } else {
                ps.setString(3, FILE_TYPE);
            }
            if (TLF == null) {
                ps.setNull(4, java.sql.Types.VARCHAR);
            } else {
                ps.setString(4, TLF);
            }
            if (EVENT_STR == null) {
                ps.setNull(5, java.sql.Types.CHAR);
            } else {
                ps.setString(5, EVENT_STR);
            }
            if (USER_ID == null) {
                ps.setNull(6, java.sql.Types.VARCHAR);
            } else {
                ps.setString(6, USER_ID);
            }
            if (IP_ADDRESS == null) {
                ps.setNull(7, java.sql.Types.VARCHAR);
            } else {
                ps.setString(7, IP_ADDRESS);
            }
            if (SOURCE == null) {
                ps.setNull(8, java.sql.Types.VARCHAR);
            } else {
                ps.setString(8, SOURCE);
            }
            if (SRC_FILE_PATH == null) {
                ps.setNull(9, java.sql.Types.VARCHAR);
            } else {
                ps.setString(9, SRC_FILE_PATH);
            }
            if (SRC_FILE_NAME == null) {
                ps.setNull(10, java.sql.Types.VARCHAR);
            } else {
                ps.setString(10, SRC_FILE_NAME);
            }
            if (SRC_FILE_PATH_LC == null) {
                ps.setNull(11, java.sql.Types.VARCHAR);
            } else {
                ps.setString(11, SRC_FILE_PATH_LC);
            }
            if (SRC_FILE_NAME_LC == null) {
                ps.setNull(12, java.sql.Types.VARCHAR);
            } else {
                ps.setString(12, SRC_FILE_NAME_LC);
            }
            if (SRC_HASH == null) {
                ps.setNull(13, java.sql.Types.INTEGER);
            } else {
                ps.setInt(13, SRC_HASH.intValue());
            }
            if (DEST_FILE_PATH == null) {
                ps.setNull(14, java.sql.Types.VARCHAR);
            } else {
                ps.setString(14, DEST_FILE_PATH);
            }
            if (DEST_FILE_NAME == null) {
                ps.setNull(15, java.sql.Types.VARCHAR);
            } else {
                ps.setString(15, DEST_FILE_NAME);
            }
            if (DEST_FILE_PATH_LC == null) {
                ps.setNull(16, java.sql.Types.VARCHAR);
            } else {
                ps.setString(16, DEST_FILE_PATH_LC);
            }
            if (DEST_FILE_NAME_LC == null) {
                ps.setNull(17, java.sql.Types.VARCHAR);
            } else {
                ps.setString(17, DEST_FILE_NAME_LC);
            }
            if (DEST_HASH == null) {
                ps.setNull(18, java.sql.Types.INTEGER);
            } else {
                ps.setInt(18, DEST_HASH.intValue());
            }
            if (DESCRIP == null) {
                ps.setNull(19, java.sql.Types.VARCHAR);
            } else {
                ps.setString(19, DESCRIP);
            }
            if (ID == null) {
                ps.setNull(20, java.sql.Types.INTEGER);
            } else {
                ps.setInt(20, org_ID.intValue());
            }
            ps.executeUpdate();
            ps.close();
        } catch (java.sql.SQLException ex) {
            throw ex;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (java.sql.SQLException ex) {
            }
        }
        // Reached only when executeUpdate did not throw; from here on, the current ID is the key
        // that later posts address.
        org_ID = ID;
        valid = true;
        dirty = false;
        return true;
    }
    
    /**
     * Loads the row with the given key into the fields and returns true only when a row was found.
     * With no match, the fields keep their previous values and false is returned. A read-only
     * instance returns false without querying.
     */
    public boolean fetchByPk(java.lang.Integer ID_) throws java.sql.SQLException {
        if (readOnly) {
            return false;
        }
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        boolean bReturn = false;
        if (dbConn == null) {
            return false;
        }
        if (selectSQLString == null) {
        	selectSQLString = getSelectString();
        }
        try {
            ps = dbConn.prepareStatement(selectSQLString);
            // A null key is bound as SQL NULL rather than rejected.
            if (ID_ == null) {
                ps.setNull(1, java.sql.Types.INTEGER);
            } else {
                ps.setInt(1, ID_.intValue());
            }
            rs = ps.executeQuery();
            if (rs.next()) {
                // Only the first matching row is copied; any further rows are ignored.
                fillFromResultSet(rs);
                bReturn = true;
            }
        } catch (java.sql.SQLException ex) {
            // On a database error the object is marked neither valid nor dirty before the
            // exception propagates.
            valid = false;
            dirty = false;
            throw ex;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (java.sql.SQLException ex) {
            }
        }
        valid = true;
        dirty = false;
        return bReturn;
    }
    
    @Override
    public boolean isDirty() {
        return dirty;
    }
    
    /**
     * Read-only instance without a connection; it can still be loaded through fillFromResultSet
     * from a result set obtained elsewhere.
     */
    public DaoACCESS_LOG() {
        dbConn = null;
        readOnly = true;
        dirty = false;
        valid = false;
    }
    
    /**
     * Copies p1 to p19 into VER through DESCRIP, in the order insert binds them, and delegates to
     * insert(). On a read-only or unconnected instance the fields are still overwritten even
     * though false is returned.
     */
    public boolean insert(java.lang.Integer p1, java.sql.Timestamp p2, java.lang.String p3, java.lang.String p4, java.lang.String p5, 
                          java.lang.String p6, java.lang.String p7, java.lang.String p8, java.lang.String p9, java.lang.String p10, 
                          java.lang.String p11, java.lang.String p12, java.lang.Integer p13, java.lang.String p14, 
                          java.lang.String p15, java.lang.String p16, java.lang.String p17, java.lang.Integer p18, 
                          java.lang.String p19) throws java.sql.SQLException {
        VER = p1;
        DATE_ADDED = p2;
        FILE_TYPE = p3;
        TLF = p4;
        EVENT_STR = p5;
        USER_ID = p6;
        IP_ADDRESS = p7;
        SOURCE = p8;
        SRC_FILE_PATH = p9;
        SRC_FILE_NAME = p10;
        SRC_FILE_PATH_LC = p11;
        SRC_FILE_NAME_LC = p12;
        SRC_HASH = p13;
        DEST_FILE_PATH = p14;
        DEST_FILE_NAME = p15;
        DEST_FILE_PATH_LC = p16;
        DEST_FILE_NAME_LC = p17;
        DEST_HASH = p18;
        DESCRIP = p19;
        return insert();
    }
}
