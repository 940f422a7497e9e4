/*
 * Loads, inserts, updates and deletes one row for the value fields inherited from VOHONEYPOTIP,
 * using the JDBC connection given to the constructor. Each database method first checks readOnly
 * and dbConn, then builds its SQL text once from a protected getter and caches it. It then binds
 * the fields as positional parameters and runs a prepared statement. HIP and org_HIP track the row
 * key: fetchByPk, insert and post copy HIP into org_HIP, and post uses org_HIP to choose the row
 * it updates. The valid and dirty flags are reset after successful calls so callers can tell
 * whether the fields reflect stored data.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

/**
 * DAO class for the table HONEYPOTIP - has dbase functions.
 */
public class DaoHONEYPOTIP extends VOHONEYPOTIP {
    /* database connection */
    protected Connection dbConn;
    /* is record valid flag */
    protected boolean valid;

    /* database sql for get */
    protected String selectSQLString = null;
    /* database sql for remove */
    protected String deleteSQLString;
    /* database sql for insert */
    protected String insertSQLString;
    /* database sql for update */
    protected String updateSQLString;

    /* are we a readonly object (versus one that can update db) */
    protected boolean readOnly;

    //------------------------------------------------------------------------------
    // Constructor
    public DaoHONEYPOTIP( Connection db ) {
      // A connection makes the object writable; the SQL strings stay null until the first call
      // that needs them.
      insertSQLString = null;
      updateSQLString = null;
      deleteSQLString = null;
      dbConn = db;
      readOnly = false;
      dirty = false;
      valid = false;
    }

    //------------------------------------------------------------------------------
    // constructor 2
    public DaoHONEYPOTIP() {
      insertSQLString = null;
      updateSQLString = null;
      deleteSQLString = null;
      dbConn = null;
      // Without a connection the object is read-only, so insert, fetchByPk, post and delete all
      // return false at once without touching a database.
      readOnly = true;
      dirty = false;
      valid = false;
    }

    //------------------------------------------------------------------------------
    // sql insert string for prepared statement
    protected String getInsertString() {
        // The text is assembled from three decoded pieces; insert binds five positional parameters
        // to it, in the order IPADDRESS, REASON, SCORE, LASTUPDATED, PROFILEID.
        StringBuffer insert = new StringBuffer(512);
        insert.append(StringDecoder.decode(""));
        insert.append(StringDecoder.decode(""));
        insert.append(StringDecoder.decode(""));
        return insert.toString();
    }

    //------------------------------------------------------------------------------
    /**
     * insert the object into the dbase from this object
     */
    public boolean insert(  ) throws java.sql.SQLException {
      // Read-only and connectionless objects report false instead of throwing, so callers must
      // check the return value.
      if( readOnly ) {
        return false;
      }
      if( dbConn == null ) {
        return false;
      }

      PreparedStatement stmt = null;

      try {
        // Autocommit is switched off so the insert and the key lookup below are committed
        // together, or rolled back together on any SQLException.
        dbConn.setAutoCommit(false);

        if(insertSQLString == null ) {
          insertSQLString = getInsertString();
        }

                  stmt = dbConn.prepareStatement(insertSQLString);

            String iPADDRESS = IPADDRESS;
        // Each nullable field is bound with setNull and its SQL type, because passing a null
        // Integer to setInt would throw when it is unboxed.
        if( iPADDRESS == null ) { stmt.setNull( 1, Types.VARCHAR );} else {
                stmt.setString( 1, IPADDRESS);
            }

                String rEASON = REASON;
        if( rEASON == null ) { stmt.setNull( 2, Types.VARCHAR );} else {
                stmt.setString( 2, REASON);
            }

                Integer sCORE = SCORE;
        if( sCORE == null ) { stmt.setNull( 3, Types.INTEGER );} else {
                stmt.setInt( 3, SCORE);
            }

                Timestamp lASTUPDATED = LASTUPDATED;
        if( lASTUPDATED == null ) { stmt.setNull( 4, Types.TIMESTAMP );} else {
                stmt.setTimestamp( 4, LASTUPDATED);
            }

                Integer pROFILEID = PROFILEID;
        if( pROFILEID == null ) { stmt.setNull( 5, Types.INTEGER );} else {
                stmt.setInt( 5, PROFILEID);
            }

            stmt.executeUpdate();

        // Closing here frees the statement before the key query; the close in finally covers the
        // case where executeUpdate throws, and closing an already closed statement has no effect.
        stmt.close();

        valid = true;
        dirty = false;

        // read back the generated key of the new row
        Statement st = null;
        ResultSet rs = null;

        // A separate query on the same connection, still inside the open transaction, reads back
        // the key of the row just inserted.
        String idSelect = StringDecoder.decode("");
        st = dbConn.createStatement();
        rs = st.executeQuery( idSelect );
        // If this query returns no row, HIP keeps whatever value it had before the insert.
        if(rs.next()) {
          HIP = new Integer(rs.getInt(1));
        }
        rs.close();
        st.close();

        // org_HIP must follow HIP so that a later post targets this new row.
        org_HIP = HIP;

        dbConn.commit();
        dbConn.setAutoCommit(true);

      } catch (SQLException s) {
        // Rollback undoes the insert if any step fails, and autocommit is turned back on before
        // the exception is rethrown to the caller.
        dbConn.rollback();
        dbConn.setAutoCommit(true);
        throw s;
      } finally {
        try {
          if (stmt != null) {
            stmt.close();
          }
        }
        catch (SQLException ignored) {}
      }
      return true ;

    }

    //------------------------------------------------------------------------------
    // sql get select string for prepared statemtn
    protected String getSelectString() {
        // Built from three decoded pieces; fetchByPk binds one parameter, the key, to it.
        StringBuffer select = new StringBuffer(512);
        select.append(StringDecoder.decode(""));
        select.append(StringDecoder.decode(""));
        select.append(StringDecoder.decode(""));
        return select.toString();
    }

    //------------------------------------------------------------------------------
    /**
     * this method does the actual db select passes in the pk key
     * @param id Integer
     * @return boolean ( true = found ok, false = nothing was found )
     */
    public boolean fetchByPk(  Integer id ) throws java.sql.SQLException {
      if( readOnly ) {
        return false;
      }
      if( dbConn == null ) {
        return false;
      }
      // The SQL is built on the first call and reused by later calls on this object.
      if(selectSQLString == null ) {
        selectSQLString = getSelectString();
      }
      PreparedStatement stmt = null;
      ResultSet rs = null;
      boolean found = false;

      try {
          stmt = dbConn.prepareStatement(selectSQLString);

            Integer hIP = id;
        // A null id is bound as SQL NULL rather than unboxed.
        if( hIP == null ) { stmt.setNull( 1, Types.INTEGER );} else {
                stmt.setInt( 1, id);
            }


        rs = stmt.executeQuery();
        // Only the first row is read; any further rows are ignored.
        if(rs.next()) {
          fillFromResultSet(rs);
          found = true;
        }
      } catch (SQLException s) {
        // On failure the object is marked invalid so callers know to ignore its fields.
        valid = false;
        dirty = false;
        throw s;
      } finally {
        try {
          if (rs != null) {
            rs.close();
          }
          if (stmt != null) {
            stmt.close();
          }
        }
        catch (SQLException ignored) {}
      }

      // Reached after any query that did not throw, so valid becomes true even when no row
      // matched; the return value is what tells found from not found.
      valid = true;
      dirty = false;

      return found ;
    }

    //------------------------------------------------------------------------------
    /**
     * returns the state of the dirty flag use it to check if the dbase needs to be updated
     * @return true = object is dirty, false = object is clean.
     */
    @Override
    public boolean isDirty() {
      return dirty;
    }

    //------------------------------------------------------------------------------
    /**
     * returns the valid flag - if true use the contents, if false ignore this object - something failed!
     * @return true = object is valid, false = object is invalid.
     */
    public boolean isValid() {
      return valid;
    }


    //------------------------------------------------------------------------------
    /**
     * fill the object from current db object
     * @param rs ResultSet
     */
    public void fillFromResultSet( ResultSet rs ) throws java.sql.SQLException {
        // Columns are read by name. getInt returns 0 for SQL NULL, so HIP, SCORE and PROFILEID
        // become 0 rather than null, while getString and getTimestamp return null.
        HIP = new Integer(  rs.getInt(StringDecoder.decode("")) );
    org_HIP = HIP;

            IPADDRESS = rs.getString(StringDecoder.decode(""));

                REASON = rs.getString(StringDecoder.decode(""));

                SCORE = new Integer(  rs.getInt(StringDecoder.decode("")) );

                LASTUPDATED =  rs.getTimestamp(StringDecoder.decode(""));

                PROFILEID = new Integer(  rs.getInt(StringDecoder.decode("")) );

}

    //------------------------------------------------------------------------------
    // sql get post string for prepared statemtn
    protected String getUpdateString() {
        // Built from three decoded pieces; post binds six parameters to it, the five data fields
        // followed by the key.
        StringBuffer update = new StringBuffer(512);
        update.append(StringDecoder.decode(""));
        update.append(StringDecoder.decode(""));
        update.append(StringDecoder.decode(""));
        return update.toString();
    }

    //------------------------------------------------------------------------------
    /**
     * updates the dbase row of this object.
     */
    public boolean post() throws java.sql.SQLException {
      if( readOnly ) {
        return false;
      }
      if( dbConn == null ) {
        return false;
      }
      // Unlike insert, post leaves autocommit as it finds it, so the update commits according to
      // the connection's current mode.
      if(updateSQLString == null ) {
        updateSQLString = getUpdateString();
      }

      PreparedStatement stmt = null;

      try {
          stmt = dbConn.prepareStatement(updateSQLString);

            String iPADDRESS = IPADDRESS;
        if( iPADDRESS == null ) { stmt.setNull( 1, Types.VARCHAR );} else {
                stmt.setString( 1, IPADDRESS);
            }

                String rEASON = REASON;
        if( rEASON == null ) { stmt.setNull( 2, Types.VARCHAR );} else {
                stmt.setString( 2, REASON);
            }

                Integer sCORE = SCORE;
        if( sCORE == null ) { stmt.setNull( 3, Types.INTEGER );} else {
                stmt.setInt( 3, SCORE);
            }

                Timestamp lASTUPDATED = LASTUPDATED;
        if( lASTUPDATED == null ) { stmt.setNull( 4, Types.TIMESTAMP );} else {
                stmt.setTimestamp( 4, LASTUPDATED);
            }

                Integer pROFILEID = PROFILEID;
        if( pROFILEID == null ) { stmt.setNull( 5, Types.INTEGER );} else {
                stmt.setInt( 5, PROFILEID);
            }

                // The null test looks at HIP but the bound value is org_HIP, the key as it was
                // last loaded, inserted or posted, so a changed HIP still updates the row that was
                // loaded.
                Integer hIP = HIP;
        if( hIP == null ) { stmt.setNull( 6, Types.INTEGER );} else {
                stmt.setInt( 6, org_HIP);
            }


        // The count of updated rows is not checked, so post returns true even when no row matched.
        stmt.executeUpdate();

        stmt.close();

      } catch (SQLException s) {
        throw s;
      } finally {
        try {
          if (stmt != null) {
            stmt.close();
          }
        }
        catch (SQLException ignored) {}
      }

      // After the update the current key becomes the reference for later posts.
      org_HIP = HIP;

      valid = true;
      dirty = false;
      return true;
    }

    //------------------------------------------------------------------------------
    // sql get remove string for prepared statemtn
    protected String getDeleteString() {
        // Built from two decoded pieces; delete binds only the key.
        StringBuffer delete = new StringBuffer(512);
        delete.append(StringDecoder.decode(""));
        delete.append(StringDecoder.decode(""));
        return delete.toString();
    }

    //------------------------------------------------------------------------------
    /**
     * delete from dbase the current dbase entry for this object
     */
    public boolean delete( ) throws java.sql.SQLException {
      if( readOnly ) {
        return false;
      }
      if( dbConn == null ) {
        return false;
      }
      if(deleteSQLString == null ) {
        deleteSQLString = getDeleteString();
      }

      PreparedStatement stmt = null;
      try {
          stmt = dbConn.prepareStatement(deleteSQLString);

            // delete binds the current HIP, not org_HIP as post does.
            Integer hIP = HIP;
        if( hIP == null ) { stmt.setNull( 1, Types.INTEGER );} else {
                stmt.setInt( 1, HIP);
            }

            stmt.executeUpdate();
        stmt.close();

        // The object is marked invalid because its fields no longer match a stored row; dirty is
        // left as it was.
        valid = false;
      } catch (SQLException s) {
        throw s;
      } finally {
        try {
          if (stmt != null) {
            stmt.close();
          }
        }
        catch (SQLException ignored) {}
      }

      return true;
    }

    /**
     * Copies the five data fields into this object and then runs insert(); the fields are assigned
     * even when insert returns false for a read-only object, and HIP is not set here but read back
     * from the database.
     */
    public boolean insert( String pIPADDRESS, String pREASON, Integer pSCORE, Timestamp pLASTUPDATED, Integer pPROFILEID  ) throws java.sql.SQLException {

        this.IPADDRESS = pIPADDRESS;

        this.REASON = pREASON;

        this.SCORE = pSCORE;

        this.LASTUPDATED = pLASTUPDATED;

        this.PROFILEID = pPROFILEID;


        return insert(  );
    }

}
