/*
 * Maps one configuration row, keyed by the integer CID and holding APPNAME, SITENAME, PNAME and
 * PVALUE, to and from a JDBC connection. fetchByPk loads the inherited fields through
 * fillFromResultSet, and insert, post and delete write them back; each of these builds its SQL
 * text once and keeps it in a field. org_CID holds the key the row was last read or stored under,
 * so post can find that row even after CID changes. The valid and dirty flags track whether the
 * object matches a stored row, and an object built without a connection is read-only, so insert,
 * post, delete and fetchByPk all return false.
 */
package com.velronia.sradef.db;

import unnamed.StringDecoder;

public class DaoCUSTOMCONFIG extends VOCUSTOMCONFIG {
   protected boolean valid;

   protected String selectSQLString = null;
   protected String insertSQLString = null;
   protected String updateSQLString = null;
   protected String deleteSQLString = null;
   /**
    * Set only by the constructors: true without a connection and false with one. When true, every
    * write and fetch method returns false before touching the database.
    */
   protected boolean readOnly;
   protected java.sql.Connection dbConn;

   public DaoCUSTOMCONFIG() {
      this.dbConn = null;
      this.readOnly = true;
      this.dirty = false;
      this.valid = false;
   }

   public boolean isValid() {return this.valid;}
   /**
    * Only this constructor makes the object writable, and it still starts as not valid until a
    * fetch or insert succeeds.
    */
   public DaoCUSTOMCONFIG(java.sql.Connection newDbConn) {
      this.dbConn = newDbConn;
      this.readOnly = false;
      this.dirty = false;
      this.valid = false;
   }

   /**
    * The caller must already have advanced rs to a row. org_CID is reset to the fetched key so
    * that a later post updates this row.
    */
   public void fillFromResultSet(java.sql.ResultSet rs) throws java.sql.SQLException {
      CID = new Integer(rs.getInt(StringDecoder.decode(""))
      );
      org_CID = CID;
      APPNAME = rs.getString(StringDecoder.decode(""));
      SITENAME = rs.getString(StringDecoder.decode(""));
      PNAME = rs.getString(StringDecoder.decode(""));
      PVALUE = rs.getString(StringDecoder.decode(""));
   }

   /**
    * insert binds parameters 1 to 4 of this text to APPNAME, SITENAME, PNAME and PVALUE in that
    * order.
    */
   protected String getInsertString() {
      StringBuffer buf = new StringBuffer(512);
      buf.append(StringDecoder.decode(""));
      buf.append(StringDecoder.decode(""));
      buf.append(StringDecoder.decode(""));
      return buf.toString();
   }

   /**
    * post binds the four text fields to parameters 1 to 4 and the key to parameter 5.
    */
   protected String getUpdateString() {
      StringBuffer buf = new StringBuffer(512);
      buf.append(StringDecoder.decode(""));
      buf.append(StringDecoder.decode(""));
      buf.append(StringDecoder.decode(""));
      return buf.toString();
   }

   /**
    * delete binds the key to parameter 1, and no other parameter.
    */
   protected String getDeleteString() {
      StringBuffer buf = new StringBuffer(512);
      buf.append(StringDecoder.decode(""));
      buf.append(StringDecoder.decode(""));
      return buf.toString();
   }

   /**
    * fetchByPk binds the requested key to parameter 1.
    */
   protected String getSelectString() {
      StringBuffer buf = new StringBuffer(512);
      buf.append(StringDecoder.decode(""));
      buf.append(StringDecoder.decode(""));
      buf.append(StringDecoder.decode(""));
      return buf.toString();
   }

   /**
    * CID is not a parameter because insert reads it back as a generated key after the row is
    * written.
    */
   public boolean insert(String APPNAME, String SITENAME, String PNAME, String PVALUE) throws java.sql.SQLException {
      this.APPNAME = APPNAME;
      this.SITENAME = SITENAME;
      this.PNAME = PNAME;
      this.PVALUE = PVALUE;
      return insert();
   }

   public boolean insert() throws java.sql.SQLException {
      if(readOnly) {return false;}
      java.sql.PreparedStatement stmt = null;
      if(this.dbConn == null) {return false;}
      try {
         // Auto-commit is turned off so the insert and the key read-back commit together. Both the
         // success path and the failure path turn it back on.
         dbConn.setAutoCommit(false);
         if(insertSQLString == null) {insertSQLString = getInsertString();}
         stmt = dbConn.prepareStatement(insertSQLString);
         if (APPNAME == null) {stmt.setNull(1, java.sql.Types.VARCHAR);} else {stmt.setString(1, APPNAME);}
         if (SITENAME == null) {stmt.setNull(2, java.sql.Types.VARCHAR);} else {stmt.setString(2, SITENAME);}
         if (PNAME == null) {stmt.setNull(3, java.sql.Types.VARCHAR);} else {stmt.setString(3, PNAME);}
         if (PVALUE == null) {stmt.setNull(4, java.sql.Types.VARCHAR);} else {stmt.setString(4, PVALUE);}
         stmt.executeUpdate();
         stmt.close();
         valid = true;
         dirty = false;
         // read back the generated key
         String keyQuery = StringDecoder.decode("");
         java.sql.Statement keyStmt = dbConn.createStatement();
         java.sql.ResultSet rs = keyStmt.executeQuery(keyQuery);
         // If the key query returns no row, CID keeps its earlier value, and org_CID is copied
         // from that value.
         if (rs.next()) {
            CID = new Integer(rs.getInt(1));
         }
         rs.close();
         keyStmt.close();
         org_CID = CID;
         dbConn.commit();
         dbConn.setAutoCommit(true);
      } catch (java.sql.SQLException ex) {
         // The rollback undoes the inserted row. Auto-commit is restored before the exception is
         // rethrown, so the connection returns to its default mode.
         dbConn.rollback();
         dbConn.setAutoCommit(true);
         throw ex;
      } finally {
         try {if(stmt != null) {stmt.close();}} catch (java.sql.SQLException sqlex) {}
      }
      return true;
   } // insert

   public boolean delete() throws java.sql.SQLException {
      if(readOnly) {return false;}
      java.sql.PreparedStatement stmt = null;
      if(this.dbConn == null) {return false;}
      if(deleteSQLString == null) {deleteSQLString = getDeleteString();}
      try {
         stmt = dbConn.prepareStatement(deleteSQLString);
         // A null key is sent as SQL NULL rather than raising an exception.
         if (CID == null) {stmt.setNull(1, java.sql.Types.INTEGER);} else {stmt.setInt(1, CID.intValue());}
         stmt.executeUpdate();
         stmt.close();
         // Only the valid flag changes here; the field values stay in the object after the row is
         // deleted.
         valid = false;
      } catch (java.sql.SQLException ex) {
         throw ex;
      } finally {
         try {if(stmt != null) {stmt.close();}} catch (java.sql.SQLException sqlex) {}
      }
      return true;
   } // delete

   public boolean post() throws java.sql.SQLException {
      if(readOnly) {return false;}
      java.sql.PreparedStatement stmt = null;
      if(this.dbConn == null) {return false;}
      if(updateSQLString == null) {updateSQLString = getUpdateString();}
      try {
         stmt = dbConn.prepareStatement(updateSQLString);
         if (APPNAME == null) {stmt.setNull(1, java.sql.Types.VARCHAR);} else {stmt.setString(1, APPNAME);}
         if (SITENAME == null) {stmt.setNull(2, java.sql.Types.VARCHAR);} else {stmt.setString(2, SITENAME);}
         if (PNAME == null) {stmt.setNull(3, java.sql.Types.VARCHAR);} else {stmt.setString(3, PNAME);}
         if (PVALUE == null) {stmt.setNull(4, java.sql.Types.VARCHAR);} else {stmt.setString(4, PVALUE);}
         // Parameter 5 takes org_CID, the key the row was last loaded or stored under. So if CID
         // is changed from 7 to 9 before post, the row with key 7 is updated, and afterwards
         // org_CID becomes 9.
         if (CID == null) {stmt.setNull(5, java.sql.Types.INTEGER);} else {stmt.setInt(5, org_CID.intValue());}
         stmt.executeUpdate();
         stmt.close();
      } catch (java.sql.SQLException ex) {
         throw ex;
      } finally {
         try {if(stmt != null) {stmt.close();}} catch (java.sql.SQLException sqlex) {}
      }
      org_CID = CID;
      valid = true;
      dirty = false;
      return true;
   } // post

   public boolean fetchByPk(Integer vCID)
         throws java.sql.SQLException {
      if(readOnly) {return false;}
      boolean retVal = false;
      java.sql.PreparedStatement stmt = null;
      java.sql.ResultSet rs = null;
      if(this.dbConn == null) {return false;}
      if(selectSQLString == null) {selectSQLString = getSelectString();}
      try {
         stmt = dbConn.prepareStatement(selectSQLString);
         // A null key is bound as SQL NULL.
         if (vCID == null) {stmt.setNull(1, java.sql.Types.INTEGER);} else {stmt.setInt(1, vCID.intValue());}
         rs = stmt.executeQuery();
         if(rs.next()) {
            fillFromResultSet(rs);
            retVal = true;
         }
      } catch (java.sql.SQLException ex) {
         valid = false;
         dirty = false;
         throw ex;
      } finally {
         try {
            if(rs != null) {rs.close();}
            if(stmt != null) {stmt.close();}
         } catch (java.sql.SQLException sqlex) {}
      }
      // This is reached whether or not a row matched, and only retVal tells the two cases apart.
      // With no match, the fields keep their previous values.
      valid = true;
      dirty = false;
      return retVal;
   } // fetchByPk


   /**
    * Returns the inherited dirty flag, which insert, post and fetchByPk clear when they succeed.
    */
   @Override
   public boolean isDirty() {
      return dirty;
   }
} // DaoCUSTOMCONFIG
