package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

/***
 * This is the object that operates on the SITE table
 */

public class DaoSITE extends VOSITE {

	protected String updateSQLString; 
	protected String deleteSQLString;
	protected String insertSQLString;
	protected boolean   valid;
	protected boolean readOnly;	// Only allow objects to fetch data from database. Don't allow clients to manipulate database
	protected Connection dbConn = null;

	protected String selectSQLString = null;
	protected String getDeleteString (){
	   StringBuffer sql = new StringBuffer(512);
	   sql.append(StringDecoder.decode(""));
	   sql.append(StringDecoder.decode(""));
	   return sql.toString();
	}
	
	protected String getSelectString (){
	   StringBuffer sql = new StringBuffer(512);
	   sql.append(StringDecoder.decode(""));
	   sql.append(StringDecoder.decode(""));
	   sql.append(StringDecoder.decode(""));
	   return sql.toString();
	}
	
	protected String getInsertString (){
	   StringBuffer sql = new StringBuffer(512);
	   sql.append(StringDecoder.decode(""));
	   sql.append(StringDecoder.decode(""));
	   sql.append(StringDecoder.decode(""));
	   return sql.toString();
	}
	
	protected String getUpdateString (){
	   StringBuffer sql = new StringBuffer(512);
	   sql.append(StringDecoder.decode(""));
	   sql.append(StringDecoder.decode(""));
	   sql.append(StringDecoder.decode(""));
	   return sql.toString();
    }

	/*************************************************
     * Constructor. 
     * Creates a read-only object without a database connection.
     */
    public DaoSITE () {
      super ();
      insertSQLString = null;
      updateSQLString = null;
      deleteSQLString = null;
      dbConn = null;
      readOnly = true;
      dirty = false; valid = false;
    }
    
	/***************************************************
     * Accepts a connection to a database
	 * @param c Connection Connection to a database
	 */
	public DaoSITE ( Connection c) {
        super ();	                            
        insertSQLString = null;
	    updateSQLString = null;
	    deleteSQLString = null;
	    dbConn = c;
	    readOnly = false;
	    dirty = false; valid = false;
	}
	
    /***********************************************************
	* Get our object data from DB
 	* @param pSITENAME Object's Primary key
	* @return true if a record was found, false if not found
	* @throws SQLException
	*/  
	public boolean fetchByPk (String pSITENAME) throws SQLException { 
	   boolean ret = false;

			if (readOnly) return false;		// if read-only , then do nothing
			PreparedStatement pst = null;
			ResultSet rs = null;
			if (dbConn == null) return false;
			if (selectSQLString == null)
				selectSQLString = getSelectString ();		// was this instantiated by a subclass?
			try {
				pst = dbConn.prepareStatement(selectSQLString);

			   if (pSITENAME==null) pst.setNull(1, java.sql.Types.VARCHAR); else pst.setString(1,  pSITENAME);
			   rs = pst.executeQuery();
			   if (rs.next()) {
				   fillFromResultSet (rs);
				   ret = true;
			   }
			} catch (SQLException e) {
				valid = false; dirty = false;
				throw e;	// pass exception to caller
			} finally  {
     		    try  { if (rs  != null) rs.close(); } catch  (SQLException perr) { }
				try  { if (pst != null) pst.close(); } catch  (SQLException perr) { }
      	   }
			valid = true; dirty = false;
		return ret;
	}
	
	/***********************************************************
 	* Delete this record.  This method should be called after fetchByPK()
	* has been called.
    * This method will not commit the data. Caller is responsible for doing
 	* the commit explicitly.
    * @return true on success. THen the object is no longer usable, and isValid() will return false 
	* @throws SQLException
	*/
	public boolean delete () throws SQLException {
		if (readOnly) return false;		// read-only objects are not allowed to delete a record
		PreparedStatement pst = null;
		if (dbConn == null) return false;
		if (deleteSQLString == null) deleteSQLString = getDeleteString ();		// was this instantiated by a subclass?
        try {
           pst = dbConn.prepareStatement(deleteSQLString);
		   if (SITENAME==null) pst.setNull(1, java.sql.Types.VARCHAR); else pst.setString(1,  SITENAME);
		   pst.executeUpdate();
		   pst.close();
		   valid = false;
		} catch (SQLException e) {
			throw e;
		} finally  {
 		    try  { if (pst  != null) pst.close(); } catch  (SQLException perr) { }
 	    }
	    return true;
	}

    /***********************************************************
	* Save this record back into the Database.	This method should be called after fetchByPK()
	* has been called.  This is an update operation.
	* This method will not commit the data. Caller is responsible for doing
	* the commit explicitly.
	* @return true if operation is successful
	* @throws SQLException
	*/
	public boolean post () throws SQLException {
		if (readOnly) return false;		// read-only objects are not allowed to post a record
		PreparedStatement pst = null;
		if (dbConn == null) return false;
		if (updateSQLString == null) updateSQLString = getUpdateString ();		// was this instantiated by a subclass?
        try {
           pst = dbConn.prepareStatement(updateSQLString);
		   if (SITENAME==null) pst.setNull(1, java.sql.Types.VARCHAR); else pst.setString(1,  SITENAME);
		   if (DIRNAME==null) pst.setNull(2, java.sql.Types.VARCHAR); else pst.setString(2,  DIRNAME);
		   if (CREATEDON==null) pst.setNull(3, java.sql.Types.TIMESTAMP); else pst.setTimestamp(3,  CREATEDON);
		   if (STATUS==null) pst.setNull(4, java.sql.Types.CHAR); else pst.setString(4,  STATUS);
		   if (EXPDATE==null) pst.setNull(5, java.sql.Types.TIMESTAMP); else pst.setTimestamp(5,  EXPDATE);
		   if (SITECATEGORY==null) pst.setNull(6, java.sql.Types.VARCHAR); else pst.setString(6,  SITECATEGORY);
		   if (METADESC==null) pst.setNull(7, java.sql.Types.VARCHAR); else pst.setString(7,  METADESC);
		   if (METAKEYWORDSC==null) pst.setNull(8, java.sql.Types.VARCHAR); else pst.setString(8,  METAKEYWORDSC);
		   if (SITENAME==null) pst.setNull(9, java.sql.Types.VARCHAR); else pst.setString(9, org_SITENAME);
		   pst.executeUpdate();
		   pst.close();
		} catch (SQLException e) {
			throw e;
		} finally  {
 		    try  { if (pst  != null) pst.close(); } catch  (SQLException perr) { }
 	    }
	    org_SITENAME = SITENAME; valid = true; dirty = false;
	    return true;
	}

	/***********************************************************
	* Inserts a new record into the table. It is assumed that all the fields are initialize prior to calling
	* this method.
	* This method will not commit the data. Caller is responsible for doing
	* the commit explicitly.
	* @return true if insert is successful
 	* @throws SQLException
	*/
	public boolean insert () throws SQLException  {
		if (readOnly) return false;		// read-only objects are not allowed to insert a record
		PreparedStatement pst = null;
		if (dbConn == null) return false;
        try {
			if (insertSQLString == null) insertSQLString = getInsertString ();	// was this instantiated by a subclass?
			pst = dbConn.prepareStatement(insertSQLString);
            if (SITENAME==null) pst.setNull(1, java.sql.Types.VARCHAR); else pst.setString(1,  SITENAME);
            if (DIRNAME==null) pst.setNull(2, java.sql.Types.VARCHAR); else pst.setString(2,  DIRNAME);
            if (CREATEDON==null) pst.setNull(3, java.sql.Types.TIMESTAMP); else pst.setTimestamp(3,  CREATEDON);
            if (STATUS==null) pst.setNull(4, java.sql.Types.CHAR); else pst.setString(4,  STATUS);
            if (EXPDATE==null) pst.setNull(5, java.sql.Types.TIMESTAMP); else pst.setTimestamp(5,  EXPDATE);
            if (SITECATEGORY==null) pst.setNull(6, java.sql.Types.VARCHAR); else pst.setString(6,  SITECATEGORY);
            if (METADESC==null) pst.setNull(7, java.sql.Types.VARCHAR); else pst.setString(7,  METADESC);
            if (METAKEYWORDSC==null) pst.setNull(8, java.sql.Types.VARCHAR); else pst.setString(8,  METAKEYWORDSC);
 		    pst.executeUpdate();
 			pst.close();
			valid = true; dirty = false;
	        org_SITENAME = SITENAME;
		} catch (SQLException e) {
			throw e;
		} finally  {
 		    try  { if (pst  != null) pst.close(); } catch  (SQLException perr) { }
        }
		return true;
	}
		/*** Convenience method when all parameters are key parameters.
		 */
		public boolean insert (String pSITENAME, String pDIRNAME, Timestamp pCREATEDON, String pSTATUS, Timestamp pEXPDATE, String pSITECATEGORY, String pMETADESC, String pMETAKEYWORDSC) throws SQLException {
			this.SITENAME = pSITENAME;
			this.DIRNAME = pDIRNAME;
			this.CREATEDON = pCREATEDON;
			this.STATUS = pSTATUS;
			this.EXPDATE = pEXPDATE;
			this.SITECATEGORY = pSITECATEGORY;
			this.METADESC = pMETADESC;
			this.METAKEYWORDSC = pMETAKEYWORDSC;
			return insert ();
		}
	/*************************************************************
	* Indicates that the object's content is valid and can be used
    * @return true if this object is valid
	*/
	public boolean isValid () { 
		return valid;
	}

    @Override
    public boolean isDirty () { 
	   return dirty;
	}

	/*************************************************************
	* Fill the object from result Set
	* @param rs ResultSet class
	* @throws SQLException
	*/		
	public void fillFromResultSet (ResultSet rs) throws SQLException {
	   SITENAME = rs.getString(StringDecoder.decode(""));
	   org_SITENAME = SITENAME;
	   DIRNAME = rs.getString(StringDecoder.decode(""));
	   CREATEDON = rs.getTimestamp(StringDecoder.decode(""));
	   STATUS = rs.getString(StringDecoder.decode(""));
	   EXPDATE = rs.getTimestamp(StringDecoder.decode(""));
	   SITECATEGORY = rs.getString(StringDecoder.decode(""));
	   METADESC = rs.getString(StringDecoder.decode(""));
	   METAKEYWORDSC = rs.getString(StringDecoder.decode(""));
    }	
}
