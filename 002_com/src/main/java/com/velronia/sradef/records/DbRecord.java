package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Database record
 *
 */
public class DbRecord extends BaseRecord {

    protected boolean persisted; // Indicates if a record has been saved to the database.

    protected Connection connection; // every object must be able to bind itself to a connection.  If this is null, data persistence calls will not be made

    protected String selectSql = null; // SQL to load the record by its key
    protected String insertSql; // SQL to insert the record in to the database.
    protected String updateSql; // SQL to update the record in the database.
    protected String deleteSql; // SQL to delete the matching record from the database

    protected boolean detached; // when detached, the object wont reflect any changes in the database. By default, objects are created in the detached (won't save to db) mode

    /**
     * Method to set the attributes and insert the record in one single call.
     * @return boolean is true if the record was inserted, false otherwise
     */
    public boolean initAndSave(String note, String label, Timestamp createdTime, String owner, Timestamp updatedTime,
        String status, String description, String title) throws SQLException {
        this.note= note;
        this.label= label;
        this.createdTime= createdTime;
        this.owner= owner;
        this.updatedTime= updatedTime;
        this.status= status;
        this.description= description;
        this.title= title;

        return insert();
    }

    /**
     * Default constructor
     */
    public DbRecord() {
        insertSql = null;
        updateSql = null;
        deleteSql = null;
        this.connection = null;
        detached = true;
        dirty= false;
        persisted= false;
    }

    /** Method to delete the record from the database */
    public boolean delete() throws SQLException {
        if (detached) return false;

        PreparedStatement ps= null;

        if (connection == null) return false;

        if (deleteSql == null) { deleteSql= buildDeleteSql(); }

        try {
            ps= connection.prepareStatement(deleteSql);

            if (note == null)
                ps.setNull(1, Types.VARCHAR);
            else
                ps.setString(1, note);
            ps.executeUpdate();
            ps.close();
            persisted= false;
        } catch (SQLException e) {
            throw e;
        } finally {
            try {
                if (ps != null) ps.close();
            } catch (SQLException e) {} // ignored
        }
        return true;
    }

    /**
     * Insert the record in the database.
     * @return boolean is true if the record was inserted, false otherwise
     * @throws SQLException
     */
    public boolean insert() throws SQLException {
        if (detached) return false;

        PreparedStatement ps= null;

        if (connection == null) return false;

        try {
            // create the insert statement
            if (insertSql == null) { insertSql= buildInsertSql(); }

            ps= connection.prepareStatement(insertSql);

            if (note == null)
                ps.setNull(1, Types.VARCHAR);
            else
                ps.setString(1, note);

            if (label == null)
                ps.setNull(2, Types.VARCHAR);
            else
                ps.setString(2, label);

            if (createdTime == null)
                ps.setNull(3, Types.TIMESTAMP);
            else
                ps.setTimestamp(3, createdTime);

            if (owner == null)
                ps.setNull(4, Types.CHAR);
            else
                ps.setString(4, owner);

            if (updatedTime == null)
                ps.setNull(5, Types.TIMESTAMP);
            else
                ps.setTimestamp(5, updatedTime);

            if (status == null)
                ps.setNull(6, Types.VARCHAR);
            else
                ps.setString(6, status);

            if (description == null)
                ps.setNull(7, Types.VARCHAR);
            else
                ps.setString(7, description);

            if (title == null)
                ps.setNull(8, Types.VARCHAR);
            else
                ps.setString(8, title);

            ps.executeUpdate();
            ps.close();

            // mark the record as persisted and clean
            persisted= true;
            dirty=false;
            code= note;
        } catch (SQLException e) {
            throw e;
        } finally {
            try {
                if (ps != null) ps.close();
            } catch (SQLException e) {} // ignored
        }
        return true;
    }

    /**
     * Load a record with the attributes set in the specified <code>ResultSet</code> object.
     * @param rs is the <code>ResultSet</code> object
     */
    public void loadFrom(ResultSet rs) throws SQLException {
        note= rs.getString(unnamed.StringDecoder.decode(""));
        code= note;
        label= rs.getString(unnamed.StringDecoder.decode(""));
        createdTime= rs.getTimestamp(unnamed.StringDecoder.decode(""));
        owner= rs.getString(unnamed.StringDecoder.decode(""));
        updatedTime= rs.getTimestamp(unnamed.StringDecoder.decode(""));
        status= rs.getString(unnamed.StringDecoder.decode(""));
        description= rs.getString(unnamed.StringDecoder.decode(""));
        title= rs.getString(unnamed.StringDecoder.decode(""));
    }

    /**
     * Update the record in the table.
     */
    public boolean update() throws SQLException {
        if (detached) return false;

        PreparedStatement ps= null;

        if (connection == null) return false;

        try {
            if (updateSql == null) { updateSql= buildUpdateSql(); }

            ps= connection.prepareStatement(updateSql);

            if (note == null)
                ps.setNull(1, Types.VARCHAR);
            else
                ps.setString(1, note);

            if (label == null)
                ps.setNull(2, Types.VARCHAR);
            else
                ps.setString(2, label);

            if (createdTime == null)
                ps.setNull(3, Types.TIMESTAMP);
            else
                ps.setTimestamp(3, createdTime);

            if (owner == null)
                ps.setNull(4, Types.CHAR);
            else
                ps.setString(4, owner);

            if (updatedTime == null)
                ps.setNull(5, Types.TIMESTAMP);
            else
                ps.setTimestamp(5, updatedTime);

            if (status == null)
                ps.setNull(6, Types.VARCHAR);
            else
                ps.setString(6, status);

            if (description == null)
                ps.setNull(7, Types.VARCHAR);
            else
                ps.setString(7, description);

            if (title == null)
                ps.setNull(8, Types.VARCHAR);
            else
                ps.setString(8, title);

            if (note == null)
                ps.setNull(9, Types.VARCHAR);
            else
                ps.setString(9, code);

            ps.executeUpdate();
            ps.close();

        } catch (SQLException e) {
            throw e;
        } finally {
            try {
                if (ps != null) ps.close();
            } catch (SQLException e) {} // ignored
        }
        code= note;
        persisted= true;
        dirty=false;
        return true;
    } // public boolean update() throws SQLException


    /** Method to test if this object has been saved to the database */
    public boolean isPersisted() {
        return persisted;
    }

    /**
     * Load the matching record
     * @param key is the object used to look for the matching record
     * @return boolean true if the record was found
     */
    public boolean loadByKey(String key) throws SQLException{

        if (detached) return false;

        PreparedStatement ps= null;
        ResultSet rs= null;
        boolean result= false;

        if (connection == null) return false;

        if (selectSql == null) { selectSql= buildSelectSql(); }

        try {
            ps= connection.prepareStatement(selectSql);

            if (key == null)
                ps.setNull(1, Types.VARCHAR);
            else
                ps.setString(1, key);
            rs= ps.executeQuery();

            if (rs.next()) {
                loadFrom(rs);
                result= true;
            }
        } catch (SQLException e) {
            persisted= false;
            dirty= false;
            throw e;
        } finally {
            try {
                if (rs != null) rs.close();
                if (ps != null) ps.close();
            } catch (SQLException e) {}
        }
        persisted= true;
        dirty= false;
        return result;
    }

    /**
     * Create the SQL string to insert a new record to the database
     */
    protected String buildInsertSql() {
        StringBuffer sql= new StringBuffer(512);
        sql.append(unnamed.StringDecoder.decode(""));
        sql.append(unnamed.StringDecoder.decode(""));
        sql.append(unnamed.StringDecoder.decode(""));
        return sql.toString();
    }

    /**
     * Create the SQL string to search the matching record
     * @return <code>String</code> SQL text
     */
    protected String buildSelectSql() {
        StringBuffer sql= new StringBuffer(512);

        sql.append(unnamed.StringDecoder.decode(""));
        sql.append(unnamed.StringDecoder.decode(""));
        sql.append(unnamed.StringDecoder.decode(""));

        return sql.toString();
    }

    /**
     * Create the SQL string to save
     * @return <code>String</code> SQL text
     */
    protected String buildUpdateSql() {

        StringBuffer sql= new StringBuffer(512);

        sql.append(unnamed.StringDecoder.decode(""));
        sql.append(unnamed.StringDecoder.decode(""));
        sql.append(unnamed.StringDecoder.decode(""));

        return sql.toString();
    }

    /**
     * Create the SQL string to delete the matching record
     * @return <code>String</code> SQL text
     */
    protected String buildDeleteSql() {
        StringBuffer sql= new StringBuffer(512);
        sql.append(unnamed.StringDecoder.decode(""));
        sql.append(unnamed.StringDecoder.decode(""));
        return sql.toString();
    }

    /** Constructor that accepts a connection */
    public DbRecord(Connection connection) {
        super();
        insertSql = null;
        updateSql = null;
        deleteSql = null;
        this.connection= connection;
        detached= false;
        dirty= false;
        persisted= false;
    }

    @Override
    public boolean isDirty() { return dirty; }

} // public class DbRecord
