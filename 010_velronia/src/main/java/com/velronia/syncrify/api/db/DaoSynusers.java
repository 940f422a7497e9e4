package com.velronia.syncrify.api.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

/**
 * Data Object class for the users table
 */
public class DaoSynusers extends VOSynusers {
    
    /**
     * Represents a SQL statement to insert a record in the users table
     */
    protected String insertSQLString = null;
    
    /**
     * Represents a SQL statement to update a record in the users table
     */
    protected String updateSQLString = null;
    
    /**
     * Represents a SQL statement to delete a record in the users table
     */
    protected String deleteSQLString = null;
    
    /**
     * Represents a SQL statement to select a record from the users table
     */
    protected String selectSQLString = null;
    
    /**
     * Flag; that indicates whether the users table has the additional fields
     */
    protected boolean alteredFieldExists = false;
    
    /**
     * Database connection
     */
    protected Connection dbConn = null;
    
    /**
     * Flag; that indicates if this object can be saved back. 
     */
    protected boolean readOnly;
    
    /**
     * Flag; that indicates if this object is synchronized with the database.
     */
    protected boolean valid;
    
    /**
     * Constructor
     */
    public DaoSynusers() {
        super();
        dbConn = null;
        readOnly = true;
        
        // Initialize the valid and dirty flag
        valid = dirty = false;
    }
    
    /**
     * Constructor
     * @param conn - Database connection object
     */
    public DaoSynusers(Connection conn) {
        super();
        
        // Store the connection object
        dbConn = conn;
        
        // This object is editable
        readOnly = false;
        
        // Initialize the valid and dirty flag
        dirty = valid = false;

    	// Does the users table have the additional fields?
    	alteredFieldExists = fieldExists(StringDecoder.decode(""));
    }
    
    /**
     * @return true if the object has changed
     */
    public boolean isDirty() {
        return dirty;
    }

	/**
	 * Removes from the database the record matching the fields in this object. 
	 * @return true, if successful
	 * @throws SQLException - If there's any problem deleting this object
	 */
    public boolean delete() throws SQLException {
    	if (readOnly) {
    	    return false;
    	}
    	    
        PreparedStatement ps = null;
        
        if (dbConn == null) {
            return false;
        }
        
        // Prepare the DELETE statement
        if (deleteSQLString == null) {
            deleteSQLString = getDeleteString();
        }
        
        // Try deleting the record from the database
        try {
            
            ps = dbConn.prepareStatement(deleteSQLString);
            if (LOGINEMAIL == null) {
                ps.setNull(1, java.sql.Types.VARCHAR);
            } else {
                ps.setString(1, LOGINEMAIL);
            }
            ps.executeUpdate();
            ps.close();
            
            // Mark this object invalid
            valid = false;
            
            return true;
        } catch (SQLException sqlExcp) {
            throw sqlExcp;
        } finally {
            
            // Free up the statement object
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException sqlExcp) {
                // sink it
            }
        }
    }

    /**
     * Gets the 'create delete statement' string.
     *
     * @return the delete string
     */
    protected String getDeleteString() {
        StringBuffer sql = new StringBuffer(512);
        
        // Form the SQL statement
        sql.append(StringDecoder.decode("")).append(getTableName());
        sql.append(StringDecoder.decode(""));
        
        return sql.toString();
    }
    /**
     * Fetch the record from the database
     * @param keyValue - The first argument of the primary key
     * @return true, if record exists
     * @throws SQLException - if there's any problem fetching this object
     */
    public boolean fetchByPk(String keyValue) throws SQLException {
    	if (readOnly) {
    	    return false;
    	}

    	PreparedStatement ps = null;
        ResultSet rs = null;
        boolean success = false;
        
        if (dbConn == null) {
            return false;
        }
        
        // Prepare the SELECT statement to fetch from the database
        if (selectSQLString == null) {
            selectSQLString = getSelectString();
        }
        
        // Try fetching the record from the database
        try {
            
            ps = dbConn.prepareStatement(selectSQLString);
            if (keyValue == null) {
                ps.setNull(1, java.sql.Types.VARCHAR);
            } else {
                ps.setString(1, keyValue);
            }
            rs = ps.executeQuery();
            if (rs.next()) {
                success = true;
                fillFromResultSet(rs);
            }
        } catch (SQLException sqlExcp) {
            valid = dirty = false;
            throw sqlExcp;
        } finally {
            
            // Free up the resultset object first
            try {
                if ( null != rs ) { 
                    rs.close();
                }            
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException sqlExcp) {
                // sink it
            }
        }
        
        // Since we are here, initialize the valid and dirty flag, which means, it
        // has been synchronized with the database.
        valid = true;
        dirty = false;
        return success;
    }

    /**
     * Gets the select string for the users table.
     * 
     * @return the select string
     */
    protected String getSelectString() {
        StringBuffer sql = new StringBuffer(512);
        
        // Form the SQL statement
        sql.append(StringDecoder.decode(""));
        if (alteredFieldExists) {
            sql.append(StringDecoder.decode(""));
        }
        sql.append(StringDecoder.decode("")).append(getTableName());
        sql.append(StringDecoder.decode(""));
        return sql.toString();
    }

    /**
     * Gets the insert string for the users table.
     * 
     * @return the insert string
     */
    protected String getInsertString() {
        StringBuffer sql = new StringBuffer(512);
        
        // Form the SQL statement
        sql.append(StringDecoder.decode("")).append(getTableName()).append(" ");
        if (alteredFieldExists) {
            sql.append(StringDecoder.decode(""));
            sql.append(StringDecoder.decode(""));
        } else {
            sql.append(StringDecoder.decode(""));
            sql.append(StringDecoder.decode(""));
        }
        return sql.toString();
    }

    /**
     * Gets the update string for the users table.
     * 
     * @return the update string
     */
    protected String getUpdateString() {
        StringBuffer sql = new StringBuffer(512);
        
        // Form the SQL statement
        sql.append(StringDecoder.decode("")).append(getTableName()).append(" ");
        if (alteredFieldExists) {
            sql.append(StringDecoder.decode(""));
        } else {
            sql.append(StringDecoder.decode(""));
        }
        sql.append(StringDecoder.decode(""));
        return sql.toString();
    }

    /**
     * Gets the name of the database table.
     *
     * @return the table name.
     */
    public String getTableName() {
        AppConfig appConfig = AppConfig.getInstance ();
        return appConfig.getStringValue(StringDecoder.decode(""), StringDecoder.decode(""));
    }
    
    /**
     * Checks whether the table has a column with the given name.
     *
     * @param fieldName the column name
     * @return true if the column exists
     */
    protected boolean fieldExists(String fieldName) {
        if (dbConn == null) {
            return false;
        }
        try {
            ResultSet rs = dbConn.getMetaData().getColumns(null, null, getTableName(), fieldName);
            if (rs.next()) {
                rs.close();
                return true;
            }
            rs.close();
            return false;
        } catch (SQLException sqlExcp) {
            LoggingFW.log(40000, this, sqlExcp.getMessage(), sqlExcp);
            return false;
        }
    }
    
    /**
     * Fill from result set.
     *
     * @param rs the result set
     * @throws SQLException the sQL exception
     */
    public void fillFromResultSet(ResultSet rs) throws SQLException {
        
        LOGINEMAIL = rs.getString(StringDecoder.decode(""));
        org_LOGINEMAIL = LOGINEMAIL;
        PASSWORD = rs.getString(StringDecoder.decode(""));
        FULLNAME = rs.getString(StringDecoder.decode(""));
        REPPATH = rs.getString(StringDecoder.decode(""));
        ALLOWEDIP = rs.getString(StringDecoder.decode(""));
        DISKQUOTA = rs.getString(StringDecoder.decode(""));
        NUMVER = new Integer(rs.getInt(StringDecoder.decode("")));
        DRDAYS = new Integer(rs.getInt(StringDecoder.decode("")));
        CREATEDON = rs.getTimestamp(StringDecoder.decode(""));
        
        if (PASSWORD != null) {
            PASSWORD = PasswordCipher.getInstance().decrypt(PASSWORD);
        }

        if (alteredFieldExists) {
            ISACTIVE = rs.getString(StringDecoder.decode(""));
            SELFILTER = rs.getString(StringDecoder.decode(""));
            BANDWIDTH = new Integer(rs.getInt(StringDecoder.decode("")));
            DISKUSED = new Long(rs.getLong(StringDecoder.decode("")));
            REPORTRECIPIENT = rs.getString(StringDecoder.decode(""));
            GROUPID = rs.getInt(StringDecoder.decode(""));
        } else {
            ISACTIVE = "";
            SELFILTER = "";
            BANDWIDTH = new Integer(0);
        }
    }
    
    /**
     * @return true if the object is Valid
     */
    public boolean isValid() {
        return valid;
    }
    
    /**
     * Check if the users table has the additional fields.
     *
     * @return true if the fields exist.
     */
    public boolean doesAlteredFieldExist() {
        return alteredFieldExists;
    }
    
    /**
     * Updates the matching record in the database with the values of this pojo.
     * @return true if the record is successfully updated in the database
     * @throws SQLException Incase of any error while performin database operations
     */
    public boolean post() throws SQLException {
    	if (readOnly) {
    	    return false;
    	}

    	PreparedStatement ps = null;
        
        if (dbConn == null) {
            return false;
        }
        
        // Prepare the UPDATE statement to update this object in the database
        if (updateSQLString == null) {
            updateSQLString = getUpdateString();
        }
        
        // Try updating the record in the database
        try {
            
            ps = dbConn.prepareStatement(updateSQLString);
            
            // Depending upon the parameter type, set the parameter.
	        if (LOGINEMAIL == null) {
	            ps.setNull(1, java.sql.Types.VARCHAR);
	        } else {
	            ps.setString(1, LOGINEMAIL);
	        }
	        if (PASSWORD == null) {
	            ps.setNull(2, java.sql.Types.VARCHAR);
	        } else {
	            ps.setString(2, PasswordCipher.getInstance().encrypt(PASSWORD));
	        }
	        if (FULLNAME == null) {
	            ps.setNull(3, java.sql.Types.VARCHAR);
	        } else {
	            ps.setString(3, FULLNAME);
	        }
	        if (REPPATH == null) {
	            ps.setNull(4, java.sql.Types.VARCHAR);
	        } else {
	            ps.setString(4, REPPATH);
	        }
	        if (ALLOWEDIP == null) {
	            ps.setNull(5, java.sql.Types.VARCHAR);
	        } else {
	            ps.setString(5, ALLOWEDIP);
	        }
	        if (DISKQUOTA == null) {
	            ps.setNull(6, java.sql.Types.VARCHAR);
	        } else {
	            ps.setString(6, DISKQUOTA);
	        }
	        if (NUMVER == null) {
	            ps.setNull(7, java.sql.Types.INTEGER);
	        } else {
	            ps.setInt(7, NUMVER.intValue());
	        }
	        if (DRDAYS == null) {
	            ps.setNull(8, java.sql.Types.INTEGER);
	        } else {
	            ps.setInt(8, DRDAYS.intValue());
	        }
	        if (CREATEDON == null) {
	            ps.setNull(9, java.sql.Types.TIMESTAMP);
	        } else {
	            ps.setTimestamp(9, CREATEDON);
	        }
	        if (alteredFieldExists) {
		        if (ISACTIVE == null) {
		            ps.setString(10, "");
		        } else {
		            ps.setString(10, ISACTIVE);
		        }
		        if (SELFILTER == null) {
		            ps.setString(11, "");
		        } else {
		            ps.setString(11, SELFILTER);
		        }
		        if (BANDWIDTH == null) {
		            ps.setInt(12, 0);
		        } else {
		            ps.setInt(12, BANDWIDTH.intValue());
		        }
		        if (DISKUSED == null) {
		            ps.setLong(13, 0);
		        } else {
		            ps.setLong(13, DISKUSED.longValue());
		        }
		        if (REPORTRECIPIENT == null) {
		            ps.setNull(14, java.sql.Types.VARCHAR);
		        } else {
		            ps.setString(14, REPORTRECIPIENT);
		        }
		        if (GROUPID == null) {
		            ps.setInt(15, 0);
		        } else {
		            ps.setInt(15, GROUPID.intValue());
		        }
		        if (LOGINEMAIL == null) {
		            ps.setNull(16, java.sql.Types.VARCHAR);
		        } else {
		            ps.setString(16, org_LOGINEMAIL);
		        }
	        } else {
		        if (LOGINEMAIL == null) {
		            ps.setNull(10, java.sql.Types.VARCHAR);
		        } else {
		            ps.setString(10, org_LOGINEMAIL);
		        }
	        }
	        
            ps.executeUpdate();
            ps.close();
        } catch (SQLException sqlExcp) {
            throw sqlExcp;
        } finally {
            
            // Free up the statement object
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException sqlExcp) {
                // sink it
            }
        }
        
        // Incase the key is modified, this means the new row is updated in the database
        org_LOGINEMAIL = LOGINEMAIL;

        valid = true;
        dirty = false;
        
        return true;
    }
    
    /**
     * Add a record in the users table using data in DaoSynusers object
     *
     * @return true, if successful
     * @throws SQLException the sQL exception
     */
    public boolean insert() throws SQLException {
    	if (readOnly) {
    	    return false;
    	}
        PreparedStatement ps = null;
        
        if (dbConn == null) {
            return false;
        }
        
        // Try inserting the record into the database
        try {
            
            // Prepare the INSERT statement to insert this object in the database
            if (insertSQLString == null) {
                insertSQLString = getInsertString();
            }
            ps = dbConn.prepareStatement(insertSQLString);
            
            // Depending upon the parameter type, set the parameter.
	        if (LOGINEMAIL == null) {
	            ps.setNull(1, java.sql.Types.VARCHAR);
	        } else {
	            ps.setString(1, LOGINEMAIL);
	        }
	        if (PASSWORD == null) {
	            ps.setNull(2, java.sql.Types.VARCHAR);
	        } else {
	            ps.setString(2, PasswordCipher.getInstance().encrypt(PASSWORD));
	        }
	        if (FULLNAME == null) {
	            ps.setNull(3, java.sql.Types.VARCHAR);
	        } else {
	            ps.setString(3, FULLNAME);
	        }
	        if (REPPATH == null) {
	            ps.setNull(4, java.sql.Types.VARCHAR);
	        } else {
	            ps.setString(4, REPPATH);
	        }
	        if (ALLOWEDIP == null) {
	            ps.setNull(5, java.sql.Types.VARCHAR);
	        } else {
	            ps.setString(5, ALLOWEDIP);
	        }
	        if (DISKQUOTA == null) {
	            ps.setNull(6, java.sql.Types.VARCHAR);
	        } else {
	            ps.setString(6, DISKQUOTA);
	        }
	        if (NUMVER == null) {
	            ps.setNull(7, java.sql.Types.INTEGER);
	        } else {
	            ps.setInt(7, NUMVER.intValue());
	        }
	        if (DRDAYS == null) {
	            ps.setNull(8, java.sql.Types.INTEGER);
	        } else {
	            ps.setInt(8, DRDAYS.intValue());
	        }
	        if (CREATEDON == null) {
	            ps.setNull(9, java.sql.Types.TIMESTAMP);
	        } else {
	            ps.setTimestamp(9, CREATEDON);
	        }
	        if (alteredFieldExists) {
		        if (ISACTIVE == null) {
		            ps.setString(10, "");
		        } else {
		            ps.setString(10, ISACTIVE);
		        }
		        if (SELFILTER == null) {
		            ps.setString(11, "");
		        } else {
		            ps.setString(11, SELFILTER);
		        }
		        if (BANDWIDTH == null) {
		            ps.setInt(12, 0);
		        } else {
		            ps.setInt(12, BANDWIDTH.intValue());
		        }
		        if (DISKUSED == null) {
		            ps.setLong(13, 0);
		        } else {
		            ps.setLong(13, DISKUSED.longValue());
		        }
		        if (REPORTRECIPIENT == null) {
		            ps.setNull(14, java.sql.Types.VARCHAR);
		        } else {
		            ps.setString(14, REPORTRECIPIENT);
		        }
		        if (GROUPID == null) {
		            ps.setInt(15, 0);
		        } else {
		            ps.setInt(15, GROUPID.intValue());
		        }
	        }
	        
            ps.executeUpdate();
            ps.close();
        } catch (SQLException sqlExcp) {
            throw sqlExcp;
        } finally {
            
            // Free up the statement object
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException sqlExcp) {
                // sink it
            }
        }
        
        // Mark this object a valid and initialize the dirty flag, which means, it
        // has been synchronized with the database.
        valid = true;
        dirty = false;
        
        // The current key is copied into the shadow property so that 'post'
        // can locate the row even if the key is changed later
        org_LOGINEMAIL = LOGINEMAIL;
        
        return true;
    }
    
    /**
     * Insert a record in the users table using the given values.
     * @param lOGINEMAIL lOGINEMAIL
     * @param pASSWORD pASSWORD
     * @param fULLNAME fULLNAME
     * @param rEPPATH rEPPATH
     * @param aLLOWEDIP aLLOWEDIP
     * @param dISKQUOTA dISKQUOTA
     * @param nUMVER nUMVER
     * @param dRDAYS dRDAYS
     * @param cREATEDON cREATEDON
     * @param iSACTIVE iSACTIVE
     * @param sELFILTER sELFILTER
     * @param bANDWIDTH bANDWIDTH
     * @param dISKUSED dISKUSED
     * @param rEPORTRECIPIENT rEPORTRECIPIENT
     * @param gROUPID gROUPID
     * @return true, if successful
     * @throws SQLException the sQL exception
     */
    public boolean insert(String lOGINEMAIL, String pASSWORD, String fULLNAME, String rEPPATH, String aLLOWEDIP, String dISKQUOTA, Integer nUMVER, 
    		Integer dRDAYS, Timestamp cREATEDON, String iSACTIVE, String sELFILTER, Integer bANDWIDTH, Long dISKUSED, String rEPORTRECIPIENT, Integer gROUPID) throws SQLException {
        
    	LOGINEMAIL = lOGINEMAIL;
    	PASSWORD = pASSWORD;
    	FULLNAME = fULLNAME;
    	REPPATH = rEPPATH;
    	ALLOWEDIP = aLLOWEDIP;
    	DISKQUOTA = dISKQUOTA;
    	NUMVER = nUMVER;
    	DRDAYS = dRDAYS;
    	CREATEDON = cREATEDON;
    	ISACTIVE = iSACTIVE;
    	SELFILTER = sELFILTER;
    	BANDWIDTH = (bANDWIDTH == null ? 0 : bANDWIDTH.intValue());
    	DISKUSED = dISKUSED;
    	REPORTRECIPIENT = rEPORTRECIPIENT;
    	GROUPID = (gROUPID == null ? 0 : gROUPID.intValue());
        
        return insert();
    }
}
