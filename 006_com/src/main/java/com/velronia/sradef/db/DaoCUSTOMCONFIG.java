/*
 * Maps one row of a configuration table onto the inherited fields CID, APPNAME, SITENAME, PNAME
 * and PVALUE, and moves it to and from the database through JDBC. Each SQL text is built by a
 * get...String method from StringDecoder.decode pieces and cached in a field on first use. Only an
 * instance built with a Connection can fetch, insert, post or delete; the no-argument instance is
 * read-only and those calls return false. fetchByPk or insert set CID and org_CID, post writes the
 * fields back keyed on org_CID, and delete removes the row by CID.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;


/**
 *
 * This class interfaces to the custom configuration table
 *
 */
public class DaoCUSTOMCONFIG extends VOCUSTOMCONFIG {


    /**
     * Shared by all statements; while it is null every database method returns false without doing
     * anything.
     */
    protected Connection dbConn;
    /**
     * Cached SQL texts, each filled by its get...String method the first time it is needed and
     * reused afterwards.
     */
    protected String insertSQLString = null;
    protected String updateSQLString = null;
    protected String selectSQLString = null;
    protected String deleteSQLString = null;

    /**
     * True only after the no-argument constructor; every database method checks it first.
     */
    protected boolean readOnly;
    /**
     * Set true after a successful fetch, insert or post, and false after a delete or a failed
     * fetch.
     */
    protected boolean valid;

    public boolean isValid() {
        return valid;
    }

    /**
     * Builds a read-only instance with no connection, so it can only hold values filled in by
     * other code.
     */
    public DaoCUSTOMCONFIG() {
        insertSQLString = null;
        updateSQLString = null;
        deleteSQLString = null;
        dbConn = null;
        readOnly = true;
        dirty = false;
        valid = false;
    }

    /**
     * This method manually sets the values of the properties
     *
     */
    public void fillFromResultSet(ResultSet resSet)
            throws SQLException {
        // Column names come from StringDecoder.decode; org_CID keeps the key as read so post can
        // target the stored row even if CID is changed later.
        CID = new Integer(resSet.getInt(StringDecoder.decode("")));
        org_CID = CID;
        APPNAME = resSet.getString(StringDecoder.decode(""));
        SITENAME = resSet.getString(StringDecoder.decode(""));
        PNAME = resSet.getString(StringDecoder.decode(""));
        PVALUE = resSet.getString(StringDecoder.decode(""));
    }

    /**
     * Delete binds a single integer parameter, the CID, so this text must hold exactly one
     * placeholder.
     */
    protected String getDeleteString() {
        StringBuffer sSql = new StringBuffer(512);

        sSql.append(StringDecoder.decode(""));
        sSql.append(StringDecoder.decode(""));

        return sSql.toString();
    }

    /**
     * fetchByPk binds a single integer parameter, the key, so this text must hold exactly one
     * placeholder.
     */
    protected String getSelectString() {
        StringBuffer sSql = new StringBuffer(512);

        sSql.append(StringDecoder.decode(""));
        sSql.append(StringDecoder.decode(""));
        sSql.append(StringDecoder.decode(""));

        return sSql.toString();
    }

    /**
     * This method is used to do a select on Primary Key
     *
     * @param ix1
     *                the primary key value
     * @return true, if a row was found
     */
    public boolean fetchByPk(Integer ix1) throws SQLException {
        // A read-only instance reports no row without querying.
        if (readOnly)
            return false;

        PreparedStatement stmt = null;
        ResultSet res = null;
        boolean rc = false;
        int paramPos = 0;

        if (dbConn == null)
            return false;

        if (selectSQLString == null)
            selectSQLString = getSelectString();

        try {
            stmt = dbConn.prepareStatement(selectSQLString);
            paramPos = 1;
            // A null key is bound as SQL NULL instead of raising an error, so the query still
            // runs.
            if (ix1 == null)
                stmt.setNull(paramPos++, java.sql.Types.INTEGER);
            else
                stmt.setInt(paramPos++, ix1.intValue());
            res = stmt.executeQuery();
            // Only the first matching row is loaded; rc stays false when none matches, but valid
            // is still set true below.
            if (res.next()) {
                fillFromResultSet(res);
                rc = true;
            }
        }
        catch (SQLException sqle) {
            // The flags are reset before rethrowing, so valid is false after a failed fetch.
            valid = false;
            dirty = false;
            throw sqle;
        }
        finally {
            // Close errors are swallowed so they cannot replace the query's result or its
            // exception.
            try {
                if (res != null) {
                    res.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (SQLException sqle2) {
                {}
            }
        }
        valid = true;
        dirty = false;
        return rc;
    }

    /**
     * Post binds five parameters in this order: APPNAME, SITENAME, PNAME, PVALUE, then the stored
     * key.
     */
    protected String getUpdateString() {
        StringBuffer sSql = new StringBuffer(512);
        sSql.append(StringDecoder.decode(""));
        sSql.append(StringDecoder.decode(""));
        sSql.append(StringDecoder.decode(""));
        return sSql.toString();
    }

    /**
     * This constructor sets the value of internally maintained connection
     *
     * @param _dbConn
     *                the database connection to use
     */
    public DaoCUSTOMCONFIG(Connection _dbConn) {
        // Builds a writable instance; the caller keeps ownership of the connection, which no
        // method here closes.
        insertSQLString = null;
        updateSQLString = null;
        deleteSQLString = null;
        dbConn = _dbConn;
        readOnly = false;
        dirty = false;
        valid = false;
    }

    /**
     * Inserts a row into this table using values supplied in the
     * parameters
     *
     * @param p1
     *                the application name
     * @param p2
     *                the site name
     * @param p3
     *                the property name
     * @param p4
     *                the property value
     */
    public boolean insert(String p1, String p2, String p3, String p4)
            throws SQLException {
        // Overwrites the four value fields and then runs insert(), which assigns CID from the
        // database.
        APPNAME = p1;
        SITENAME = p2;
        PNAME = p3;
        PVALUE = p4;

        return insert();
    }

    /**
     * This method deletes the current row from this table
     *
     */
    public boolean delete() throws SQLException {
        if (readOnly)
            return false;

        PreparedStatement stmt = null;
        int paramPos = 0;

        if (dbConn == null)
            return false;
        if (deleteSQLString == null)
            deleteSQLString = getDeleteString();

        try {
            stmt = dbConn.prepareStatement(deleteSQLString);

            paramPos = 1;
            if (CID == null)
                stmt.setNull(paramPos++, java.sql.Types.INTEGER);
            else
                stmt.setInt(paramPos++, CID.intValue());
            // The affected-row count is ignored, so delete returns true even when no row had this
            // CID.
            stmt.executeUpdate();
            stmt.close();
            // The fields no longer describe a stored row.
            valid = false;
        }
        catch (SQLException sqle) {
            throw sqle;
        }
        finally {
            try {
                if (stmt != null)
                    stmt.close();
            }
            catch (SQLException sqle2) {
                {
                }
            }
        }
        return true;
    }

    /**
     * Inserts a row into this table using current values (read from
     * its properties)
     *
     */
    public boolean insert() throws SQLException {
        if (readOnly)
            return false;
        PreparedStatement stmt = null;
        int paramPos = 0;

        if (dbConn == null)
            return false;
        try {
            // Autocommit is turned off so the insert and the key read-back below commit or roll
            // back together.
            dbConn.setAutoCommit(false);

            if (insertSQLString == null)
                insertSQLString = getInsertString();
            stmt = dbConn.prepareStatement(insertSQLString);

            paramPos = 1;
            if (APPNAME == null)
                stmt.setNull(paramPos++, java.sql.Types.VARCHAR);
            else
                stmt.setString(paramPos++, APPNAME);
            if (SITENAME == null)
                stmt.setNull(paramPos++, java.sql.Types.VARCHAR);
            else
                stmt.setString(paramPos++, SITENAME);
            if (PNAME == null)
                stmt.setNull(paramPos++, java.sql.Types.VARCHAR);
            else
                stmt.setString(paramPos++, PNAME);
            if (PVALUE == null)
                stmt.setNull(paramPos++, java.sql.Types.VARCHAR);
            else
                stmt.setString(paramPos++, PVALUE);

            stmt.executeUpdate();
            stmt.close();
            valid = true;
            dirty = false;

            Statement tStatement = null;
            ResultSet res = null;

            // read back the generated key of the new row
            String sqlString = StringDecoder.decode("");
            // The read-back query runs on the same connection before commit; if it returns no row,
            // CID keeps its previous value.
            tStatement = dbConn.createStatement();
            res = tStatement.executeQuery(sqlString);
            if (res.next())
                CID = new Integer(res.getInt(1));
            res.close();
            tStatement.close();
            // org_CID follows the new key so a later post updates this row.
            org_CID = CID;

            dbConn.commit();
            dbConn.setAutoCommit(true);
        }
        catch (SQLException sqle) {
            // Any failure rolls back both steps and restores autocommit before rethrowing.
            dbConn.rollback();
            dbConn.setAutoCommit(true);
            throw sqle;
        }
        finally {
            try {
                if (stmt != null)
                    stmt.close();
            }
            catch (SQLException sqle2) {
                {
                }
            }
        }
        return true;
    }

    /**
     * Insert binds four string parameters in this order: APPNAME, SITENAME, PNAME, PVALUE; the key
     * is not bound.
     */
    protected String getInsertString() {
        StringBuffer sSql = new StringBuffer(512);
        sSql.append(StringDecoder.decode(""));
        sSql.append(StringDecoder.decode(""));
        sSql.append(StringDecoder.decode(""));
        return sSql.toString();
    }

    /**
     * This method updates the current row in this table
     *
     */
    public boolean post() throws SQLException {
        if (readOnly)
            return false;
        PreparedStatement stmt = null;
        int paramPos = 0;

        if (dbConn == null)
            return false;

        if (updateSQLString == null)
            updateSQLString = getUpdateString();
        try {
            // Parameters are bound in the same order as the update text from getUpdateString.
            stmt = dbConn.prepareStatement(updateSQLString);

            paramPos = 1;
            if (APPNAME == null)
                stmt.setNull(paramPos++, java.sql.Types.VARCHAR);
            else
                stmt.setString(paramPos++, APPNAME);
            if (SITENAME == null)
                stmt.setNull(paramPos++, java.sql.Types.VARCHAR);
            else
                stmt.setString(paramPos++, SITENAME);
            if (PNAME == null)
                stmt.setNull(paramPos++, java.sql.Types.VARCHAR);
            else
                stmt.setString(paramPos++, PNAME);
            if (PVALUE == null)
                stmt.setNull(paramPos++, java.sql.Types.VARCHAR);
            else
                stmt.setString(paramPos++, PVALUE);
            // The final parameter is org_CID, the key the row was loaded or inserted with.
            if (CID == null)
                stmt.setNull(paramPos++, java.sql.Types.INTEGER);
            else
                stmt.setInt(paramPos++, org_CID.intValue());

            // The row count is ignored, so post returns true even if no row matched org_CID.
            stmt.executeUpdate();
            stmt.close();

        }
        catch (SQLException sqle) {
            throw sqle;
        }
        finally {
            try {
                if (stmt != null)
                    stmt.close();
            }
            catch (SQLException sqle2) {
                {
                }
            }
        }
        // After success the current key becomes the stored key for the next post.
        org_CID = CID;
        valid = true;
        dirty = false;
        return true;
    }

    /**
     * Reports the inherited dirty flag, which both constructors and every successful fetch, insert
     * or post clear.
     */
    @Override
    public boolean isDirty() {
        return dirty;
    }

}; // end class
