/*
 * Persists one SITE record through JDBC. The inherited fields are bound in a fixed order to
 * insert, update, select and delete statements, and fillFromResultSet copies a fetched row back
 * into those fields. Each database method returns false without running SQL when the object is
 * read-only or has no connection. Otherwise it builds its statement text on first use and caches
 * it in a field. The valid and dirty flags track whether the fields mirror a stored row, and
 * org_SITENAME keeps the key as last read or written, so post() can bind it apart from an edited
 * SITENAME.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

/**
 * Reads and writes SITENAME through METAKEYWORDSC, org_SITENAME and dirty from VOSITE; the four
 * SQL strings start null and are each filled at most once per instance.
 */
public class  DaoSITE extends VOSITE
{
  protected String insertSQLString;
  protected String selectSQLString = null;
  protected String updateSQLString;
  protected String deleteSQLString;
  /**
   * The connection is only borrowed: no method here closes it or ends a transaction, so the caller
   * owns commit and close.
   */
  protected Connection dbConn;
  protected boolean valid;
  /**
   * When true, every database method returns false before touching the connection.
   */
  protected boolean readOnly;
  
  /**
   * Leaves the instance read-only with no connection, so it can serve only as a value holder.
   */
  public DaoSITE()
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
   * A null dbc still makes each database method return false through its dbConn check.
   */
  public DaoSITE(Connection dbc)
  {
	dbConn = dbc;
	insertSQLString = null;
	updateSQLString = null;
	deleteSQLString = null;
	readOnly = false;
	dirty = false;
	valid = false;
  }

  /**
   * Binds pk as the single parameter, using SQL NULL when pk is null. Returns true only if the
   * query yields a row, which is copied into the fields; any later rows are ignored. On a SQL
   * failure valid and dirty are cleared before the exception propagates.
   */
  public boolean fetchByPk(String pk) throws SQLException
  {
	if (readOnly)
	{
	   return false;
	}
	boolean result = false;
	if (dbConn == null)
	{
	   return false;
	}
	if (selectSQLString == null)
	{
	   selectSQLString = getSelectString();
	}
	PreparedStatement stmt = null;
	ResultSet rslt = null;
	try
	{
	   stmt = dbConn.prepareStatement(selectSQLString);
	   if (pk == null)
	   {
		  stmt.setNull(1, java.sql.Types.VARCHAR);
	   }
	   else
	   {
		  stmt.setString(1, pk);
	   }
	   rslt = stmt.executeQuery();
	   if (rslt.next())
	   {
		  //
		  // Lets fill using the result set now
		  // 
		  fillFromResultSet(rslt);
		  result = true;
	   }
	}
	catch (SQLException e)
	{
	   valid = false;
	   dirty = false;
	   throw e;
	}
	finally
	{
	   // Close failures are swallowed so they cannot replace the result or an exception already in
	   // flight.
	   try
	   {
		  if (rslt != null)
		  {
			 rslt.close();
		  }
		  if (stmt != null)
		  {
			 stmt.close();
		  }
	   }
	   catch (SQLException e)
	   {}
	}
	valid=true;
	dirty=false;
	
	return result;
  }
  /**
   * Binds the current SITENAME, not org_SITENAME, as the only parameter. It returns true whenever
   * the statement runs, because the affected row count is not checked, and it marks the object
   * invalid.
   */
  public boolean delete() throws SQLException
  {
	if (readOnly)
	{
	   return false;
	}
	PreparedStatement pstmt = null;
	if (dbConn == null)
	{
	   return false;
	}
	if (deleteSQLString == null)
	{
	   deleteSQLString = getDeleteString();
	}
	try
	{
	   pstmt = dbConn.prepareStatement(deleteSQLString);

	   if (this.SITENAME == null)
	   {
		  pstmt.setNull(1, java.sql.Types.VARCHAR);
	   }
	   else
	   {
		  pstmt.setString(1, this.SITENAME);
	   }
	   pstmt.executeUpdate();
	   pstmt.close();
	   valid = false;

	}
	catch (SQLException e)
	{
	   throw e;
	}
	finally
	{
	   try
	   {
		  if (pstmt != null)
		  {
			 pstmt.close();
		  }
	   }
	   catch (SQLException e)
	   {}
	}
	
	return true;
  }
  /**
   * Copies the eight arguments into the fields in the order insert() binds them, then delegates;
   * the fields stay overwritten even if insert() returns false or throws.
   */
  public boolean insert(String insSITENAME,String insDIRNAME,java.sql.Timestamp insCREATEDON,String insSTATUS,java.sql.Timestamp insEXPDATE,String insSITECATEGORY,String insMETADESC,String insMETAKEYWORDSC) throws SQLException
  {
            
         this.SITENAME = insSITENAME;
         this.DIRNAME = insDIRNAME;
         this.CREATEDON = insCREATEDON;
         this.STATUS = insSTATUS;
         this.EXPDATE = insEXPDATE;
         this.SITECATEGORY = insSITECATEGORY;
         this.METADESC = insMETADESC;
         this.METAKEYWORDSC = insMETAKEYWORDSC;
 

	if (insert())
	{
	   return true;
	}
	return false;
  }
  /**
   * Binds the eight fields to parameters 1 to 8, calling setNull with the column's JDBC type for
   * each null value. After a successful run it records SITENAME as org_SITENAME, so a later post()
   * binds the stored key.
   */
  public boolean insert() throws SQLException
  {
	if (readOnly)
	{
	   return false;
	}
	PreparedStatement pstmt = null;
	if (dbConn == null)
	{
	   return false;
	}
	try
	{
	   if (insertSQLString == null)
	   {
		  insertSQLString = getInsertString();
	   }
	   pstmt = dbConn.prepareStatement(insertSQLString);

           if (this.SITENAME == null) {
            pstmt.setNull(1, java.sql.Types.VARCHAR);
           }
           else {
            pstmt.setString(1, this.SITENAME);
           }
           if (this.DIRNAME == null) {
            pstmt.setNull(2, java.sql.Types.VARCHAR);
           }
           else {
            pstmt.setString(2, this.DIRNAME);
           }
           if (this.CREATEDON == null) {
            pstmt.setNull(3, java.sql.Types.TIMESTAMP);
           }
           else {
            pstmt.setTimestamp(3, this.CREATEDON);
           }
           // STATUS is the only field bound with Types.CHAR; the other strings use VARCHAR and the
           // two timestamps use TIMESTAMP.
           if (this.STATUS == null) {
            pstmt.setNull(4, java.sql.Types.CHAR);
           }
           else {
            pstmt.setString(4, this.STATUS);
           }
           if (this.EXPDATE == null) {
            pstmt.setNull(5, java.sql.Types.TIMESTAMP);
           }
           else {
            pstmt.setTimestamp(5, this.EXPDATE);
           }
           if (this.SITECATEGORY == null) {
            pstmt.setNull(6, java.sql.Types.VARCHAR);
           }
           else {
            pstmt.setString(6, this.SITECATEGORY);
           }
           if (this.METADESC == null) {
            pstmt.setNull(7, java.sql.Types.VARCHAR);
           }
           else {
            pstmt.setString(7, this.METADESC);
           }
           if (this.METAKEYWORDSC == null) {
            pstmt.setNull(8, java.sql.Types.VARCHAR);
           }
           else {
            pstmt.setString(8, this.METAKEYWORDSC);
           }

	   pstmt.executeUpdate();
	   pstmt.close();
	   valid = true;
       dirty = false;
	   org_SITENAME = this.SITENAME;
	}
	catch (SQLException e)
	{
	   throw e;
	}
	finally
	{
	   try
	   {
		  if (pstmt != null)
		  {
			 pstmt.close();
		  }
	   }
	   catch (SQLException e)
	   {}
	}
	return true;
  }
  /**
   * Binds the eight current field values to parameters 1 to 8 and org_SITENAME to parameter 9. For
   * example, after fetching key A and setting SITENAME to B, parameter 1 is B and parameter 9 is
   * A; afterwards org_SITENAME becomes B.
   */
  public boolean post() throws SQLException
  {
	if (readOnly)
	{
	   return false;
	}
	PreparedStatement pstmt = null;
	if (dbConn == null)
	{
	   return false;
	}
	try
	{
	   if (updateSQLString == null)
	   {
		  updateSQLString = getUpdateString();
	   }
	   pstmt = dbConn.prepareStatement(updateSQLString);

           if (this.SITENAME == null) {
            pstmt.setNull(1, java.sql.Types.VARCHAR);
           }
           else {
            pstmt.setString(1, this.SITENAME);
           }
           if (this.DIRNAME == null) {
            pstmt.setNull(2, java.sql.Types.VARCHAR);
           }
           else {
            pstmt.setString(2, this.DIRNAME);
           }
           if (this.CREATEDON == null) {
            pstmt.setNull(3, java.sql.Types.TIMESTAMP);
           }
           else {
            pstmt.setTimestamp(3, this.CREATEDON);
           }
           if (this.STATUS == null) {
            pstmt.setNull(4, java.sql.Types.CHAR);
           }
           else {
            pstmt.setString(4, this.STATUS);
           }
           if (this.EXPDATE == null) {
            pstmt.setNull(5, java.sql.Types.TIMESTAMP);
           }
           else {
            pstmt.setTimestamp(5, this.EXPDATE);
           }
           if (this.SITECATEGORY == null) {
            pstmt.setNull(6, java.sql.Types.VARCHAR);
           }
           else {
            pstmt.setString(6, this.SITECATEGORY);
           }
           if (this.METADESC == null) {
            pstmt.setNull(7, java.sql.Types.VARCHAR);
           }
           else {
            pstmt.setString(7, this.METADESC);
           }
           if (this.METAKEYWORDSC == null) {
            pstmt.setNull(8, java.sql.Types.VARCHAR);
           }
           else {
            pstmt.setString(8, this.METAKEYWORDSC);
           }

           if (this.SITENAME == null) {
            pstmt.setNull(9, java.sql.Types.VARCHAR);
           }
           else {
            pstmt.setString(9, this.org_SITENAME);
           }

	   pstmt.executeUpdate();
	   pstmt.close();
	   // Syncing the key only after executeUpdate succeeds means a failed update leaves the old
	   // key in place for a retry.
	   org_SITENAME = this.SITENAME;
	   valid = true;
       dirty = false;
	}
	catch (SQLException e)
	{
	   throw e;
	}
	finally
	{
	   try
	   {
		  if (pstmt != null)
		  {
			 pstmt.close();
		  }
	   }
	   catch (SQLException e)
	   {}
	}
	return true;
  }
  /**
   * Reads columns by label rather than index, so the select's result must expose these labels or
   * getString throws. It also resets org_SITENAME to the loaded key.
   */
  public void fillFromResultSet(ResultSet rslt) throws SQLException {
        this.SITENAME = rslt.getString(StringDecoder.xorDecode(""));
        this.org_SITENAME = this.SITENAME;
        this.DIRNAME = rslt.getString(StringDecoder.xorDecode(""));
        this.CREATEDON = rslt.getTimestamp(StringDecoder.xorDecode(""));
        this.STATUS = rslt.getString(StringDecoder.xorDecode(""));
        this.EXPDATE = rslt.getTimestamp(StringDecoder.xorDecode(""));
        this.SITECATEGORY = rslt.getString(StringDecoder.xorDecode(""));
        this.METADESC = rslt.getString(StringDecoder.xorDecode(""));
        this.METAKEYWORDSC = rslt.getString(StringDecoder.xorDecode(""));
  }

  
  /**
   * Called once by insert(), which caches the text; it must carry eight placeholders in the field
   * order insert() binds.
   */
  protected String getInsertString()
  {
        java.lang.StringBuffer sb = new java.lang.StringBuffer(512); 
        sb.append(StringDecoder.xorDecode(""));
        sb.append(StringDecoder.xorDecode(""));
        sb.append(StringDecoder.xorDecode(""));


	return sb.toString();
  }

  /**
   * Cached by fetchByPk; the text must take exactly one placeholder, which is bound to the key.
   */
  protected String getSelectString()
  {
        java.lang.StringBuffer sb = new java.lang.StringBuffer(512); 
        sb.append(StringDecoder.xorDecode(""));
        sb.append(StringDecoder.xorDecode(""));
        sb.append(StringDecoder.xorDecode(""));


	return sb.toString();
  }
  /**
   * Cached by post(); it must carry nine placeholders, the eight fields followed by the key used
   * to find the row.
   */
  protected String getUpdateString()
  {
        java.lang.StringBuffer sb = new java.lang.StringBuffer(512); 
        sb.append(StringDecoder.xorDecode(""));
        sb.append(StringDecoder.xorDecode(""));
        sb.append(StringDecoder.xorDecode(""));


	return sb.toString();
  }
  /**
   * Cached by delete(); it must take one placeholder, which is bound to SITENAME.
   */
  protected String getDeleteString()
  {
        java.lang.StringBuffer sb = new java.lang.StringBuffer(512); 
        sb.append(StringDecoder.xorDecode(""));
        sb.append(StringDecoder.xorDecode(""));


	return sb.toString();
  }
  /**
   * True after a fetch or write completes; false after construction, delete or a failed fetch.
   */
  public boolean isValid()
  {
	return valid;
  }
  /**
   * Reports the inherited flag; the fetch, insert and post paths clear it, and no code here sets
   * it.
   */
  @Override
  public boolean isDirty()
  {
	return dirty;
  }

}
