package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class DaoREPORTSUMMARY extends VOREPORTSUMMARY {

    protected String selectSQLString = null;
    protected String insertSQLString = null;
    protected String updateSQLString = null;
    protected String deleteSQLString = null;
    protected Connection dbConn = null;
    protected boolean readOnly = true;
    protected boolean valid = false;

    protected String getSelectString() {
        StringBuffer sqlString = new StringBuffer(512);
        sqlString.append(unnamed.StringDecoder.decode(""));
        sqlString.append(unnamed.StringDecoder.decode(""));
        sqlString.append(unnamed.StringDecoder.decode(""));
        return sqlString.toString();
    }

    public boolean insert(Integer profileid, Integer YY, Integer MM, Integer totalgood, Integer totaljunk, Integer totalposs) throws SQLException {
        this.PROFILEID = profileid;
        this.YY = YY;
        this.MM = MM;
        this.TOTALGOOD = totalgood;
        this.TOTALJUNK = totaljunk;
        this.TOTALPOSSJUNK = totalposs;

        return insert();
    }

    protected String getInsertString() {
        StringBuffer sqlString = new StringBuffer(512);
        sqlString.append(unnamed.StringDecoder.decode(""));
        sqlString.append(unnamed.StringDecoder.decode(""));
        sqlString.append(unnamed.StringDecoder.decode(""));
        return sqlString.toString();
    }

    protected String getUpdateString() {
        StringBuffer sqlString = new StringBuffer(512);
        sqlString.append(unnamed.StringDecoder.decode(""));
        sqlString.append(unnamed.StringDecoder.decode(""));
        sqlString.append(unnamed.StringDecoder.decode(""));
        return sqlString.toString();
    }

    protected String getDeleteString() {
        StringBuffer sqlString = new StringBuffer(512);
        sqlString.append(unnamed.StringDecoder.decode(""));
        sqlString.append(unnamed.StringDecoder.decode(""));
        return sqlString.toString();
    }

    public DaoREPORTSUMMARY(Connection dbconn) {
        insertSQLString = null;
        updateSQLString = null;
        deleteSQLString = null;
        dbConn = dbconn;
        readOnly = false;
        dirty = false;
        valid = false;
    }

    public DaoREPORTSUMMARY() {
        insertSQLString = null;
        updateSQLString = null;
        deleteSQLString = null;
        dbConn = null;
        readOnly = true;
        dirty = false;
        valid = false;
    }

    /**
     * Add a new record into the database.
     * 
     * @return true if the insert is successful. false if not successful.
     * @exception java.sql.SQLException
     */
    public boolean insert() throws java.sql.SQLException {
        if (readOnly)
            return false;
        PreparedStatement pstmt = null;
        if (dbConn == null)
            return (false);

        try {
            if (insertSQLString == null)
                insertSQLString = getInsertString();
            pstmt = dbConn.prepareStatement(insertSQLString);
            if (PROFILEID == null)
                pstmt.setNull(1, Types.INTEGER);
            else
                pstmt.setInt(1, PROFILEID.intValue());
            if (YY == null)
                pstmt.setNull(2, Types.INTEGER);
            else
                pstmt.setInt(2, YY.intValue());
            if (MM == null)
                pstmt.setNull(3, Types.INTEGER);
            else
                pstmt.setInt(3, MM.intValue());
            if (TOTALGOOD == null)
                pstmt.setNull(4, Types.INTEGER);
            else
                pstmt.setInt(4, TOTALGOOD.intValue());
            if (TOTALJUNK == null)
                pstmt.setNull(5, Types.INTEGER);
            else
                pstmt.setInt(5, TOTALJUNK.intValue());
            if (TOTALPOSSJUNK == null)
                pstmt.setNull(6, Types.INTEGER);
            else
                pstmt.setInt(6, TOTALPOSSJUNK.intValue());
            pstmt.executeUpdate();
            pstmt.close();
            valid = true;
            dirty = false;
            org_PROFILEID = PROFILEID;
            org_YY = YY;
            org_MM = MM;
            return true;
        } catch (SQLException e) {
            // send error out
            throw e;
        } finally {
            try {
                if (pstmt != null)
                    pstmt.close();
            } catch (java.sql.SQLException err) {
            }
        }
    }

    /**
     * Delete the database row identified by this record's key fields.
     * 
     * @return true if delete is successful. false if not successful.
     * @exception java.sql.SQLException
     */
    public boolean delete() throws java.sql.SQLException {
        if (readOnly)
            return false;
        PreparedStatement pstmt = null;
        if (dbConn == null)
            return (false);

        try {
            if (deleteSQLString == null)
                deleteSQLString = getDeleteString();
            pstmt = dbConn.prepareStatement(deleteSQLString);
            if (PROFILEID == null)
                pstmt.setNull(1, Types.INTEGER);
            else
                pstmt.setInt(1, PROFILEID.intValue());
            if (YY == null)
                pstmt.setNull(2, Types.INTEGER);
            else
                pstmt.setInt(2, YY.intValue());
            if (MM == null)
                pstmt.setNull(3, Types.INTEGER);
            else
                pstmt.setInt(3, MM.intValue());
            pstmt.executeUpdate();
            pstmt.close();
            valid = false;
            return true;
        } catch (SQLException e) {
            // send error out
            throw e;
        } finally {
            try {
                if (pstmt != null)
                    pstmt.close();
            } catch (java.sql.SQLException err) {
            }
        }
    }

    /**
     * Update the database row identified by the original key values with this VO's fields.
     * 
     * @return true if update is successful. false if not successful.
     * @exception java.sql.SQLException
     */
    public boolean post() throws java.sql.SQLException {
        if (readOnly)
            return false;
        PreparedStatement pstmt = null;
        if (dbConn == null)
            return (false);

        try {
            if (updateSQLString == null)
                updateSQLString = getUpdateString();
            pstmt = dbConn.prepareStatement(updateSQLString);
            if (PROFILEID == null)
                pstmt.setNull(1, Types.INTEGER);
            else
                pstmt.setInt(1, PROFILEID.intValue());
            if (YY == null)
                pstmt.setNull(2, Types.INTEGER);
            else
                pstmt.setInt(2, YY.intValue());
            if (MM == null)
                pstmt.setNull(3, Types.INTEGER);
            else
                pstmt.setInt(3, MM.intValue());
            if (TOTALGOOD == null)
                pstmt.setNull(4, Types.INTEGER);
            else
                pstmt.setInt(4, TOTALGOOD.intValue());
            if (TOTALJUNK == null)
                pstmt.setNull(5, Types.INTEGER);
            else
                pstmt.setInt(5, TOTALJUNK.intValue());
            if (TOTALPOSSJUNK == null)
                pstmt.setNull(6, Types.INTEGER);
            else
                pstmt.setInt(6, TOTALPOSSJUNK.intValue());
            if (org_PROFILEID == null)
                pstmt.setNull(7, Types.INTEGER);
            else
                pstmt.setInt(7, org_PROFILEID.intValue());
            if (org_YY == null)
                pstmt.setNull(8, Types.INTEGER);
            else
                pstmt.setInt(8, org_YY.intValue());
            if (org_MM == null)
                pstmt.setNull(9, Types.INTEGER);
            else
                pstmt.setInt(9, org_MM.intValue());
            pstmt.executeUpdate();
            pstmt.close();
            org_PROFILEID = PROFILEID;
            org_YY = YY;
            org_MM = MM;
            valid = true;
            dirty = false;
            return true;
        } catch (SQLException e) {
            // send error out
            throw e;
        } finally {
            try {
                if (pstmt != null)
                    pstmt.close();
            } catch (java.sql.SQLException err) {
            }
        }
    }

    /**
     * Fetch the database record corresponding to the PK provided and populate this VO with the values
     * of the database record
     * 
     * @return true if a record was found. false if not.
     * @param profileid primary key 1
     * @param YY primary key 2
     * @param MM primary key 3
     * @exception java.sql.SQLException
     */
    public boolean fetchByPk(Integer profileid, Integer YY, Integer MM) throws java.sql.SQLException {
        if (readOnly)
            return false;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        boolean result = false;
        if (dbConn == null)
            return (false);

        try {
            if (selectSQLString == null)
                selectSQLString = getSelectString();
            pstmt = dbConn.prepareStatement(selectSQLString);
            if (profileid == null)
                pstmt.setNull(1, Types.INTEGER);
            else
                pstmt.setInt(1, profileid.intValue());
            if (YY == null)
                pstmt.setNull(2, Types.INTEGER);
            else
                pstmt.setInt(2, YY.intValue());
            if (MM == null)
                pstmt.setNull(3, Types.INTEGER);
            else
                pstmt.setInt(3, MM.intValue());
            rs = pstmt.executeQuery();
            if (rs.next()) {
                fillFromResultSet(rs);
                result = true;
            }
        } catch (SQLException e) {
            valid = false;
            dirty = false;
            // send error out
            throw e;
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (pstmt != null)
                    pstmt.close();
            } catch (java.sql.SQLException err) {
            }
        }
        valid = true;
        dirty = false;
        return result;
    }

    /**
     * Populate this instance of VO with the data from the result set corresponding to the record that
     * was fetched using select statement.
     * 
     * @param rs - the ResultSet object containing data from the select statement; must have the next()
     *        method invoked before calling this method.
     */
    public void fillFromResultSet(ResultSet rs) throws java.sql.SQLException {

        PROFILEID = new Integer(rs.getInt(unnamed.StringDecoder.decode("")));
        org_PROFILEID = PROFILEID;
        YY = new Integer(rs.getInt(unnamed.StringDecoder.decode("")));
        org_YY = YY;
        MM = new Integer(rs.getInt(unnamed.StringDecoder.decode("")));
        org_MM = MM;
        TOTALGOOD = new Integer(rs.getInt(unnamed.StringDecoder.decode("")));
        TOTALJUNK = new Integer(rs.getInt(unnamed.StringDecoder.decode("")));
        TOTALPOSSJUNK = new Integer(rs.getInt(unnamed.StringDecoder.decode("")));
    }

    /**
     * @return true if this record has changes that have not been written to the database
     */
    @Override
    public boolean isDirty() {
        return dirty;
    }

    /**
     * get the valid indicator showing that this object is a true representative of a record in the db
     * 
     * @return true after a fetch, insert or post; false after a delete or a failed fetch
     */
    public boolean isValid() {
        return valid;
    }
}
