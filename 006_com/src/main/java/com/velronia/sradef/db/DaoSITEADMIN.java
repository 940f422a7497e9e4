/*
 * Persists one site administrator record: the column fields inherited from VOSITEADMIN are bound
 * to prepared statements for update, insert, delete and primary-key lookup, and filled back from
 * result sets. SQL text comes from decoded fragments assembled by the get...String methods and
 * cached in the SQL fields on first use. An instance built without a connection is read-only, and
 * its database methods return false without running anything. After successful database calls the
 * valid and dirty flags are updated, and org_SAID records the key as last loaded or inserted,
 * which post() uses to find the row.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class DaoSITEADMIN extends VOSITEADMIN
{
    protected boolean valid;
    /**
     * Cached SQL texts, each null until its matching get...String method first builds it.
     */
    protected String updateSQLString;
    protected String insertSQLString;
    protected String deleteSQLString;
    protected Connection dbConn;
    /**
     * When true, post, fetchByPk, insert and delete return false without touching the database.
     */
    protected boolean readOnly;
    protected String selectSQLString = null;

    /**
     * Copies the five column values into the inherited fields, then runs insert(); the fields stay
     * overwritten even when insert() returns false because the object is read-only or unconnected.
     */
    public boolean insert(String SITENAME, String LOGIN, String PASSWORD, Integer ACCESSLEVEL, Timestamp CREATEDON) throws SQLException
    {
        this.SITENAME = SITENAME;
        this.LOGIN = LOGIN;
        this.PASSWORD = PASSWORD;
        this.ACCESSLEVEL = ACCESSLEVEL;
        this.CREATEDON = CREATEDON;
        return insert();
    }

    public boolean isValid()
    {
        return valid;
    }

    /**
     * Writable instance bound to the given connection; the connection is not checked until a
     * database method runs.
     */
    public DaoSITEADMIN(Connection dbConnection)
    {
        insertSQLString = null;
        updateSQLString = null;
        deleteSQLString = null;
        dbConn = dbConnection;
        readOnly = false;
        dirty = false;
        valid = false;
    }

    /**
     * Read-only instance with no connection, usable only as a value holder.
     */
    public DaoSITEADMIN()
    {
        insertSQLString = null;
        updateSQLString = null;
        deleteSQLString = null;
        dbConn = null;
        readOnly = true;
        dirty = false;
        valid = false;
    }

    /**
     * Writes the current field values to the row keyed by org_SAID and, on success, marks the
     * object valid and clean; returns false without executing when read-only or unconnected.
     */
    public boolean post() throws SQLException
    {
        PreparedStatement pstmt = null;
        if(readOnly)
            return false;
        if(dbConn == null)
            return false;
        if(updateSQLString == null)
            updateSQLString = getUpdateString();
        try
        {
            pstmt = dbConn.prepareStatement(updateSQLString);
            // The setNull type codes are java.sql.Types constants: 12 is VARCHAR, 4 is INTEGER and
            // 93 is TIMESTAMP.
            if(SITENAME == null)
                pstmt.setNull(1, 12);
            else
                pstmt.setString(1, SITENAME);
            if(LOGIN == null)
                pstmt.setNull(2, 12);
            else
                pstmt.setString(2, LOGIN);
            if(PASSWORD == null)
                pstmt.setNull(3, 12);
            else
                pstmt.setString(3, PASSWORD);
            if(ACCESSLEVEL == null)
                pstmt.setNull(4, 4);
            else
                pstmt.setInt(4, ACCESSLEVEL.intValue());
            if(CREATEDON == null)
                pstmt.setNull(5, 93);
            else
                pstmt.setTimestamp(5, CREATEDON);
            // The sixth parameter is the row key and binds org_SAID, the key recorded at the last
            // fetch, insert or post, rather than SAID.
            if(SAID == null)
                pstmt.setNull(6, 4);
            else
                pstmt.setInt(6, org_SAID.intValue());
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch(SQLException ex)
        {
            // Failures propagate with valid and dirty left unchanged, and the finally block still
            // closes the statement.
            throw ex;
        }
        finally
        {
            try
            {
                if(pstmt != null)
                    pstmt.close();
            }
            catch(SQLException sqlexception) { }
        }
        // Reached only after executeUpdate succeeds, so a thrown error never advances org_SAID.
        org_SAID = SAID;
        valid = true;
        dirty = false;
        return true;
    }

    /**
     * Update text whose parameter order must match post(): five data columns first, then the key
     * sixth.
     */
    protected String getUpdateString()
    {
        StringBuffer sb = new StringBuffer(512);
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        return sb.toString();
    }

    /**
     * Reads the row at the cursor's current position, so the caller must already have called
     * next(); getInt returns 0 for SQL NULL, so SAID and ACCESSLEVEL become 0 rather than null.
     */
    public void fillFromResultSet(ResultSet rs) throws SQLException
    {
        SAID = new Integer(rs.getInt(StringDecoder.decode("")));
        org_SAID = SAID;
        SITENAME = rs.getString(StringDecoder.decode(""));
        LOGIN = rs.getString(StringDecoder.decode(""));
        PASSWORD = rs.getString(StringDecoder.decode(""));
        ACCESSLEVEL = new Integer(rs.getInt(StringDecoder.decode("")));
        CREATEDON = rs.getTimestamp(StringDecoder.decode(""));
    }

    /**
     * Loads the row whose key equals the argument, which shadows the SAID field, and returns true
     * only if a row matched. With no match the fields keep their old values, yet valid is still
     * set true.
     */
    public boolean fetchByPk(Integer SAID) throws SQLException
    {
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        boolean found = false;
        if(readOnly)
            return false;
        if(dbConn == null)
            return false;
        if(selectSQLString == null)
            selectSQLString = getSelectString();
        try
        {
            pstmt = dbConn.prepareStatement(selectSQLString);
            if(SAID == null)
                pstmt.setNull(1, 4);
            else
                pstmt.setInt(1, SAID.intValue());
            if((rs = pstmt.executeQuery()).next())
            {
                fillFromResultSet(rs);
                found = true;
            }
        }
        catch(SQLException ex)
        {
            // A failed query marks the object invalid before rethrowing.
            valid = false;
            dirty = false;
            throw ex;
        }
        finally
        {
            try
            {
                if(rs != null)
                    rs.close();
                if(pstmt != null)
                    pstmt.close();
            }
            catch(SQLException sqlexception) { }
        }
        valid = true;
        dirty = false;
        return found;
    }

    /**
     * Select text with a single key parameter, as bound in fetchByPk.
     */
    protected String getSelectString()
    {
        StringBuffer sb = new StringBuffer(512);
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        return sb.toString();
    }

    /**
     * Insert text taking the five data columns in post()'s order; the key is left out because
     * insert() reads the generated value back afterwards.
     */
    protected String getInsertString()
    {
        StringBuffer sb = new StringBuffer(512);
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        return sb.toString();
    }

    /**
     * Runs the insert and the key read-back as one transaction: auto-commit is switched off, both
     * statements run, then the work is committed and auto-commit restored. Any SQLException rolls
     * back, restores auto-commit and is rethrown.
     */
    public boolean insert() throws SQLException
    {
        PreparedStatement pstmt = null;
        Statement stmt = null;
        if(readOnly)
            return false;
        if(dbConn == null)
            return false;
        try
        {
            dbConn.setAutoCommit(false);
            if(insertSQLString == null)
                insertSQLString = getInsertString();
            pstmt = dbConn.prepareStatement(insertSQLString);
            if(SITENAME == null)
                pstmt.setNull(1, 12);
            else
                pstmt.setString(1, SITENAME);
            if(LOGIN == null)
                pstmt.setNull(2, 12);
            else
                pstmt.setString(2, LOGIN);
            if(PASSWORD == null)
                pstmt.setNull(3, 12);
            else
                pstmt.setString(3, PASSWORD);
            if(ACCESSLEVEL == null)
                pstmt.setNull(4, 4);
            else
                pstmt.setInt(4, ACCESSLEVEL.intValue());
            if(CREATEDON == null)
                pstmt.setNull(5, 93);
            else
                pstmt.setTimestamp(5, CREATEDON);
            pstmt.executeUpdate();
            pstmt.close();
            valid = true;
            dirty = false;
            // Read back the key generated for the new row
            String identityQuery = StringDecoder.decode("");
            stmt = dbConn.createStatement();
            ResultSet identityResultSet = stmt.executeQuery(identityQuery);
            // If the identity query returns no row, SAID keeps its previous value and org_SAID is
            // set to that.
            if(identityResultSet.next())
                SAID = new Integer(identityResultSet.getInt(1));
            identityResultSet.close();
            stmt.close();
            org_SAID = SAID;
            // Committing only after the read-back keeps the generated-key query in the same
            // transaction as the insert.
            dbConn.commit();
            dbConn.setAutoCommit(true);
        }
        catch(SQLException ex)
        {
            dbConn.rollback();
            dbConn.setAutoCommit(true);
            throw ex;
        }
        finally
        {
            try
            {
                if(pstmt != null)
                    pstmt.close();
            }
            catch(SQLException sqlexception) { }
        }
        return true;
    }

    /**
     * Delete text with a single key parameter.
     */
    protected String getDeleteString()
    {
        StringBuffer sb = new StringBuffer(512);
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        return sb.toString();
    }

    /**
     * Removes the row keyed by the current SAID, not org_SAID, and marks the object invalid; the
     * field values stay in place.
     */
    public boolean delete() throws SQLException
    {
        PreparedStatement pstmt = null;
        if(readOnly)
            return false;
        if(dbConn == null)
            return false;
        if(deleteSQLString == null)
            deleteSQLString = getDeleteString();
        try
        {
            pstmt = dbConn.prepareStatement(deleteSQLString);
            if(SAID == null)
                pstmt.setNull(1, 4);
            else
                pstmt.setInt(1, SAID.intValue());
            pstmt.executeUpdate();
            pstmt.close();
            valid = false;
        }
        catch(SQLException ex)
        {
            throw ex;
        }
        finally
        {
            try
            {
                if(pstmt != null)
                    pstmt.close();
            }
            catch(SQLException sqlexception) { }
        }
        return true;
    }

    /**
     * Reports whether fields changed since the last successful database operation; post, fetchByPk
     * and insert clear the flag.
     */
    @Override
    public boolean isDirty()
    {
        return dirty;
    }
}
