/*
 * Maps one row onto the inherited fields DID, SITENAME, HOSTNAME and CREATEDON, and reads,
 * inserts, updates and deletes that row over a JDBC connection. Each SQL string is built by its
 * overridable getter the first time it is needed and then kept in its field. Only the Connection
 * constructor makes the object writable. fetchByPk and insert record the loaded key in org_DID,
 * which post binds in place of DID. insert runs inside a manual transaction and reads the new key
 * with a second query.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

public class DaoDOMAINS extends VODOMAINS
 {
  /**
   * Set true after a successful fetch, insert or post, and false after a failed fetch or a delete.
   */
  protected boolean valid;
  protected boolean readOnly;
  /**
   * The SQL string fields stay null until first use, then hold the getter's result for the life of
   * the object.
   */
  protected String selectSQLString=null;
  protected String deleteSQLString;
  protected String insertSQLString=null;
  protected String updateSQLString=null;

  protected Connection dbConn;

   /**
     * Override this method to provide your own select string.
     * This method is called at run-time to set the "selectSQLString"
     * if its still null.
     */

  protected String getSelectString ()
   { StringBuffer selectSQLBuf = new StringBuffer(512);
     // fetchByPk binds exactly one INTEGER parameter, so an override must contain one placeholder,
     // for the key.
     selectSQLBuf.append(StringDecoder.d(""));
     selectSQLBuf.append(StringDecoder.d(""));
     selectSQLBuf.append(StringDecoder.d(""));
     return selectSQLBuf.toString();
   }

   /**
     * Override this method to provide your own update string.
     * This method is called at run-time to set the "updateSQLString"
     * if its still null.
     */

  protected String getUpdateString ()
   { StringBuffer updateSQLBuf = new StringBuffer(512);

     // post binds four parameters in this order: SITENAME, HOSTNAME, CREATEDON, then the key.
     updateSQLBuf.append(StringDecoder.d(""));
     updateSQLBuf.append(StringDecoder.d(""));
     updateSQLBuf.append(StringDecoder.d(""));

     return updateSQLBuf.toString();
   }

   /**
     * Override this method to provide your own delete string.
     * This method is called at run-time to set the "deleteSQLString"
     * if its still null.
     */

  protected String getDeleteString()
   { StringBuffer deleteSQLBuf = new StringBuffer(512);
     // delete binds a single INTEGER parameter, the current DID.
     deleteSQLBuf.append(StringDecoder.d(""));
     deleteSQLBuf.append(StringDecoder.d(""));
     return deleteSQLBuf.toString();
   }

   /**
     * Override this method to provide your own insert string.
     * This method is called at run-time to set the "insertSQLString"
     * if its still null.
     */

  protected String getInsertString ()
   { StringBuffer insertSQLBuf = new StringBuffer(512);

     // insert binds three parameters: SITENAME, HOSTNAME, CREATEDON. The key is not bound.
     insertSQLBuf.append(StringDecoder.d(""));
     insertSQLBuf.append(StringDecoder.d(""));
     insertSQLBuf.append(StringDecoder.d(""));
     return insertSQLBuf.toString();
   }

  /**
   * With no connection and readOnly true, fetchByPk, insert, delete and post all return false
   * without touching the database.
   */
  public DaoDOMAINS()
   { super();
     deleteSQLString=null;
     dbConn=null;
     readOnly=true;
     dirty=false;
     valid=false;
   }

  public DaoDOMAINS(Connection conn)
   { super();
     deleteSQLString=null;
     dbConn=conn;
     readOnly=false;
     dirty=false;
     valid=false;
   }

  @Override
  public boolean isDirty()
   { return dirty;
   }

  public boolean isValid()
   { return valid;
   }

  public boolean fetchByPk (Integer DID)
                   throws java.sql.SQLException
   { boolean found=false;
     // A false result here cannot be told apart from "no row found".
     if (readOnly) return false;
     if (dbConn==null) return false;

     if (selectSQLString==null) selectSQLString = getSelectString();

     PreparedStatement ps = null;
     ResultSet rs = null;
     try
      { ps = dbConn.prepareStatement(selectSQLString);

            // A null DID is sent as SQL NULL rather than failing with a NullPointerException.
            if (DID==null) ps.setNull(1, Types.INTEGER);
            else ps.setInt(1,DID.intValue());
         rs = ps.executeQuery();
        // Only the first row is read, and any further rows are ignored.
        if (rs.next())
         { fillFromResultSet(rs);
           found=true;
         }
      }
     catch(java.sql.SQLException e)
      { valid=false;
        dirty=false;
        throw e;
      }
     finally
      {  try
          { if (rs!=null) rs.close();
            if (ps!=null) ps.close();
          }
         catch (SQLException se) {}
      }
     // The object is marked valid even when no row matched, so callers must check the returned
     // flag.
     valid=true;
     dirty=false;
     return found;
   }

  public void fillFromResultSet(ResultSet rs)
                     throws java.sql.SQLException
   {
     // getInt returns 0 for SQL NULL, so DID becomes 0 rather than null.
     DID  = new Integer(rs.getInt(StringDecoder.d("")));
     // org_DID keeps the key as loaded, so post can still address the row after DID is changed.
     org_DID=DID;
     SITENAME  = rs.getString(StringDecoder.d("")) ;
     HOSTNAME  = rs.getString(StringDecoder.d("")) ;
     CREATEDON = rs.getTimestamp(StringDecoder.d("")) ;
   }

  public boolean insert()
                 throws java.sql.SQLException
   { if (readOnly) return false;
     if (dbConn==null) return false;

     PreparedStatement ps = null;
     try
      { dbConn.setAutoCommit(false);

        if (insertSQLString==null) insertSQLString = getInsertString();
        ps = dbConn.prepareStatement(insertSQLString);

           if (SITENAME==null) ps.setNull(1, Types.VARCHAR);
           else ps.setString(1, SITENAME);
           if (HOSTNAME==null) ps.setNull(2, Types.VARCHAR);
           else ps.setString(2, HOSTNAME);
           if (CREATEDON==null) ps.setNull(3, Types.TIMESTAMP);
           else ps.setTimestamp(3, CREATEDON);
            ps.executeUpdate();
            ps.close();
            valid=true;
            dirty=false;

        // This second query's first column, from its first row, becomes the new DID.
        String q = StringDecoder.d("");

        Statement s = dbConn.createStatement();
        ResultSet r = s.executeQuery(q);
        // If the query returns no row, DID keeps its previous value.
        if (r.next()) DID = new Integer(r.getInt(1));
        r.close();
        s.close();
        
        org_DID=DID;

        dbConn.commit();
        // Auto-commit is restored on both the success path and the failure path.
        dbConn.setAutoCommit(true);
      }
     catch(java.sql.SQLException e)
      {
        dbConn.rollback();
        dbConn.setAutoCommit(true);
        throw e;
      }
     finally
      { try { if (ps!=null) ps.close(); } catch (SQLException se) {}
      }
     return true;
   }

   /**
    * Copies the arguments into the fields, so they remain set even if the insert fails.
    */
   public boolean insert (String SITENAME, String HOSTNAME, Timestamp CREATEDON)
                 throws java.sql.SQLException
   { this.SITENAME = SITENAME;
     this.HOSTNAME = HOSTNAME;
     this.CREATEDON = CREATEDON;
     return insert();
   }

  public boolean delete ()
                 throws java.sql.SQLException
   { if (readOnly) return false;
     if (dbConn==null) return false;

     if (deleteSQLString==null) deleteSQLString = getDeleteString();
     PreparedStatement ps=null;
     try
      {
        ps = dbConn.prepareStatement(deleteSQLString);
            // delete uses the current DID, not org_DID.
            if (DID==null) ps.setNull(1, Types.INTEGER);
            else ps.setInt(1,DID.intValue());
        ps.executeUpdate();
        ps.close();
        valid=false;
      }
     catch (SQLException se) { throw se; }
     finally
      { try { if (ps!=null) ps.close(); } catch (SQLException e) {}
      }
     return true;
   }

  public boolean post()
                 throws java.sql.SQLException
   { if (readOnly) return false;
     if (dbConn==null) return false;

     if (updateSQLString==null) updateSQLString = getUpdateString();
     PreparedStatement ps=null;
     try
      { ps = dbConn.prepareStatement(updateSQLString);
          if (SITENAME==null) ps.setNull(1, Types.VARCHAR);
          else ps.setString(1, SITENAME);
          if (HOSTNAME==null) ps.setNull(2, Types.VARCHAR);
          else ps.setString(2, HOSTNAME);
          if (CREATEDON==null) ps.setNull(3, Types.TIMESTAMP);
          else ps.setTimestamp(3, CREATEDON);
            if (DID==null) ps.setNull(4, Types.INTEGER);
            else ps.setInt(4,org_DID);
        ps.executeUpdate();
        ps.close();
      }
     catch (SQLException se) { throw se; }
     finally
      { try { if (ps!=null) ps.close(); } catch (SQLException e) {}
      }
     org_DID=DID;
     valid=true;
     dirty=false;
     return true;
  }

 }
