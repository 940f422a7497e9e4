/*
 * Maps one MAPCATEGORY row onto the inherited value fields and moves it to and from the database
 * through a JDBC Connection. Each operation first returns false when the object is read-only or
 * has no connection. It then builds its SQL text once and caches it in a field, binds the fields
 * as parameters in a fixed order, and updates the valid and dirty flags. insert runs the row
 * insert and an identity lookup in one transaction so ID comes from the database. post binds
 * org_ID, the key last loaded or stored, as its final parameter.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

/**
 * Data access object for table MAPCATEGORY.
 */
public class DaoMAPCATEGORY extends VOMAPCATEGORY {

    /**
     * SQL SELECT statement for MAPCATEGORY table.
     */
    protected String selectSQLString;

    /**
     * SQL UPDATE statement for MAPCATEGORY table.
     */
    protected String updateSQLString;

    /**
     * SQL DELETE statement for MAPCATEGORY table.
     */
    protected String deleteSQLString;

    /**
     * SQLCONNECTION for database access.
     */

    protected Connection dbConn;

    /**
     * SQL INSERT statement for MAPCATEGORY table.
     */

    protected String insertSQLString;

    /**
     * Set when no connection was given; all operations are then refused.
     */

    protected boolean readOnly;

    /**
     * Set to true by a successful insert, post or fetchByPk, and set to false by delete or by a
     * failed fetch.
     */
    protected boolean valid;

    /**
     * Without a connection, readOnly is set, so delete, insert, fetchByPk and post all return
     * false.
     */
    public DaoMAPCATEGORY() {
        selectSQLString = null;
        updateSQLString = null;
        insertSQLString = null;
        deleteSQLString = null;
        dbConn = null;
        readOnly = true;
        dirty = false;
        valid = false;
    }

    /**
     * A null conn leaves readOnly false, but each operation still returns false at its dbConn
     * check.
     */
    public DaoMAPCATEGORY(Connection conn) {
        selectSQLString = null;
        updateSQLString = null;
        insertSQLString = null;
        deleteSQLString = null;
        dbConn = conn;
        readOnly = false;
        dirty = false;
        valid = false;
    }

    /**
     * Binds ID as the single parameter, or SQL NULL of java.sql.Types.INTEGER (4) when ID is null.
     * It returns true once the statement runs, however many rows were affected, and marks the
     * object invalid.
     */
    public boolean delete() throws SQLException {
        if (readOnly) {
            return false;
        } else {
            PreparedStatement p = null;
            if (dbConn == null) {
                return false;
            }

            // Built on first use and reused by later calls on this instance.
            if (deleteSQLString == null) {
                deleteSQLString = getDeleteString();
            }

            try {

                if (ID == null) {
                    p = dbConn.prepareStatement(deleteSQLString);
                    p.setNull(1, 4);
                    p.executeUpdate();
                    p.close();

                    valid = false;
                } else {
                    p = dbConn.prepareStatement(deleteSQLString);
                    p.setInt(1, ID);
                    p.executeUpdate();
                    p.close();

                    valid = false;
                }
            } catch (SQLException e) {
                throw e;
            } finally { // close any diangling resources
                // On success the statement is already closed, so this close matters when
                // executeUpdate threw. A close error is swallowed so the original exception
                // propagates.
                try {
                    if (p != null) {
                        p.close();
                    }
                } catch (SQLException e) {
                }
            }
            return true;
        }

    }

    /**
     * Parameters are bound in the order SUBJECT, CATID, SHORTNAME, PARENTID, CATDESC, CATTREE.
     * Null fields are sent as VARCHAR (12) or INTEGER (4) to match their type.
     */
    public boolean insert() throws SQLException {
        if (readOnly) {
            return false;
        } else {
            PreparedStatement p = null;
            if (dbConn == null) {
                return false;
            }

            try {

                // Auto-commit is off so the insert and the identity read commit or roll back
                // together.
                dbConn.setAutoCommit(false);

                if (insertSQLString == null) {
                    insertSQLString = getInsertString();
                }

                p = dbConn.prepareStatement(insertSQLString);

                if (SUBJECT == null) {
                    p.setNull(1, 12);
                } else {
                    p.setString(1, SUBJECT);
                }

                if (CATID == null) {
                    p.setNull(2, 4);
                } else {
                    p.setInt(2, CATID);
                }

                if (SHORTNAME == null) {
                    p.setNull(3, 12);
                } else {
                    p.setString(3, SHORTNAME);
                }

                if (PARENTID == null) {
                    p.setNull(4, 4);
                } else {
                    p.setInt(4, PARENTID);
                }

                if (CATDESC == null) {
                    p.setNull(5, 12);
                } else {
                    p.setString(5, CATDESC);
                }

                if (CATTREE == null) {
                    p.setNull(6, 12);
                } else {
                    p.setString(6, CATTREE);
                }

                p.executeUpdate();
                p.close();

                valid = true;
                dirty = false;

                // The identity query runs on the same connection before commit. The first column
                // of its first row becomes ID; if it returns no row, ID keeps its previous value.
                String sqlGetIdentity = StringDecoder.d("");
                Statement stGetIdentity = dbConn.createStatement();
                ResultSet resultGetIdentity = stGetIdentity
                        .executeQuery(sqlGetIdentity);

                if (resultGetIdentity.next()) {
                    ID = new Integer(resultGetIdentity.getInt(1));
                }

                resultGetIdentity.close();
                stGetIdentity.close();

                // Keeps org_ID in step with the new key, so a following post binds this row's key.
                org_ID = ID;

                dbConn.commit();
                dbConn.setAutoCommit(true);

            } catch (SQLException e) {
                // Rolls back both steps and restores auto-commit before rethrowing, leaving the
                // connection in its usual mode.
                dbConn.rollback();
                dbConn.setAutoCommit(true);
                throw e;
            } finally { // close any diangling resources
                try {
                    if (p != null) {
                        p.close();
                    }
                } catch (SQLException e) {
                }
            }
            return true;
        }
    }

    /**
     * Returns true only when a row matched pk; a null pk is bound as SQL NULL.
     */
    public boolean fetchByPk(Integer pk) throws SQLException {
        if (readOnly) {
            return false;
        } else {
            PreparedStatement p = null;
            ResultSet result = null;
            boolean retVal = false;

            if (dbConn == null) {
                return false;
            }

            if (selectSQLString == null) {
                selectSQLString = getSelectString();
            }

            try {

                p = dbConn.prepareStatement(selectSQLString);
                if (pk == null) {
                    p.setNull(1, 4);
                } else {
                    p.setInt(1, pk);
                }
                result = p.executeQuery();

                if (result.next()) {
                    fillFromResultSet(result);
                    retVal = true;
                }

            } catch (SQLException e) {
                // Clears the flags before rethrowing, so isValid reports false after a failed
                // query.
                valid = false;
                dirty = false;
                throw e;
            } finally { // close any diangling resources
                try {
                    if (result != null) {
                        result.close();
                    }
                    if (p != null) {
                        p.close();
                    }
                } catch (SQLException e) {
                }
            }

            // Reached with or without a match, so valid is true even when retVal is false; the
            // return value tells whether the fields were loaded.
            valid = true;
            dirty = false;
            return retVal;
        }
    }

    /**
     * Builds the DELETE text; delete binds exactly one parameter to it.
     */
    protected String getDeleteString() {

        StringBuffer buf = new StringBuffer(512);

        buf.append(StringDecoder.d(""));

        buf.append(StringDecoder.d(""));

        return buf.toString();
    }

    /**
     * Builds the INSERT text; insert binds six parameters to it.
     */
    protected String getInsertString() {

        StringBuffer buf = new StringBuffer(512);

        buf.append(StringDecoder.d(""));

        buf.append(StringDecoder.d(""));

        buf.append(StringDecoder.d(""));

        return buf.toString();
    }

    /**
     * Builds the SELECT text; fetchByPk binds one key and reads columns by name via
     * fillFromResultSet.
     */
    protected String getSelectString() {

        StringBuffer buf = new StringBuffer(512);

        buf.append(StringDecoder
                .d(""));

        buf.append(StringDecoder.d(""));

        buf.append(StringDecoder.d(""));

        return buf.toString();
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Builds the UPDATE text; post binds six data parameters, then the key at position 7.
     */
    protected String getUpdateString() {

        StringBuffer buf = new StringBuffer(512);

        buf.append(StringDecoder.d(""));

        buf.append(StringDecoder.d(""));

        buf.append(StringDecoder.d(""));

        return buf.toString();
    }

    /**
     * getInt returns 0 for SQL NULL, so ID, CATID and PARENTID become 0 rather than null, while
     * the string fields can be null. The flags are left unchanged; fetchByPk sets them.
     */
    public void fillFromResultSet(ResultSet rs) throws SQLException {

        ID = new Integer(rs.getInt(StringDecoder.d("")));

        org_ID = ID;

        SUBJECT = rs.getString(StringDecoder.d(""));

        CATID = new Integer(rs.getInt(StringDecoder.d("")));

        SHORTNAME = rs.getString(StringDecoder.d(""));

        PARENTID = new Integer(rs.getInt(StringDecoder.d("")));

        CATDESC = rs.getString(StringDecoder.d(""));

        CATTREE = rs.getString(StringDecoder.d(""));
    }

    /**
     * No transaction is opened here, unlike insert, so the update runs under the connection's
     * current auto-commit setting. It returns true whatever the matched row count.
     */
    public boolean post() throws SQLException {
        if (readOnly) {
            return false;
        } else {
            PreparedStatement p = null;
            if (dbConn == null) {
                return false;
            }

            if (updateSQLString == null) {
                updateSQLString = getUpdateString();
            }

            try {

                p = dbConn.prepareStatement(updateSQLString);

                if (SUBJECT == null) {
                    p.setNull(1, 12);
                } else {
                    p.setString(1, SUBJECT);
                }

                if (CATID == null) {
                    p.setNull(2, 4);
                } else {
                    p.setInt(2, CATID);
                }

                if (SHORTNAME == null) {
                    p.setNull(3, 12);
                } else {
                    p.setString(3, SHORTNAME);
                }

                if (PARENTID == null) {
                    p.setNull(4, 4);
                } else {
                    p.setInt(4, PARENTID);
                }

                if (CATDESC == null) {
                    p.setNull(5, 12);
                } else {
                    p.setString(5, CATDESC);
                }

                if (CATTREE == null) {
                    p.setNull(6, 12);
                } else {
                    p.setString(6, CATTREE);
                }

                // A non-null ID binds org_ID, not the current ID. For example, after loading ID 5
                // and setting ID to 9, parameter 7 is still 5.
                if (ID == null) {
                    p.setNull(7, 4);
                } else {
                    p.setInt(7, org_ID);
                }

                p.executeUpdate();
                p.close();

            } catch (SQLException e) {
                throw e;
            } finally { // close any diangling resources
                try {
                    if (p != null) {
                        p.close();
                    }
                } catch (SQLException e) {
                }
            }

            // After the write, the current ID becomes the key bound by the next post.
            org_ID = ID;

            valid = true;
            dirty = false;

            return true;
        }
    }

    /**
     * Overwrites all six data fields, then delegates to insert(), which fills ID from the identity
     * query.
     */
    public boolean insert(String subject, Integer catid, String shortname,
            Integer parentid, String catdesc, String cattree)
            throws SQLException {
        SUBJECT = subject;
        CATID = catid;
        SHORTNAME = shortname;
        PARENTID = parentid;
        CATDESC = catdesc;
        CATTREE = cattree;

        return insert();
    }
}
