/*
 * Maps one row of a user table, keyed by the LOGINEMAIL value, to and from fields declared outside
 * this class, using JDBC prepared statements on a Connection supplied by the caller. The
 * connection constructor checks the table's metadata once to see whether a further column is
 * present. That flag then chooses which SELECT, INSERT and UPDATE text is built and how many
 * parameters are bound. fetchByPk loads a row through fillFromResultSet, post writes the fields
 * back using the previously stored key in its WHERE clause, insert adds a row and delete removes
 * one. Each SQL string is built on first use and cached per instance, and the password passes
 * through PasswordCipher on every read and write.
 */
package com.velronia.syncrify.api.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

/**
 * Besides the row fields, the object carries the flags readOnly, valid and dirty, which record
 * whether it may reach the database and whether its fields match a stored row.
 */
public class DaoSynusers extends VOSynusers {

  /**
   * An instance made this way has readOnly set, so fetchByPk, post, insert and delete all return
   * false without doing anything. fieldExists is never called here, so alteredFieldExists stays
   * false.
   */
  public DaoSynusers() {
    dbConn = null;
    readOnly = true;
    dirty = false;
    valid = false;
  }

  /**
   * alteredFieldExists is computed once, here, before any SQL string can be cached, so every later
   * statement uses the same column set. If conn is null, fieldExists returns false.
   */
  public DaoSynusers(final Connection conn) {
    dbConn = conn;
    readOnly = false;
    dirty = false;
    valid = false;
    alteredFieldExists = fieldExists(StringDecoder.xorDecode(""));
  }

  /**
   * Returns the name of the DB table where the object is stored, as read from the configuration.
   */
  public String getTableName() {
    // The name is read from AppConfig on every call, but each SQL string keeps the name it was
    // built with, so a later configuration change does not reach statements this instance has
    // already built.
    return AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
  }

  // ///////////////////////////////////////////////
  // Protected Data Members
  // ///////////////////////////////////////////////
  protected String selectSQLString = null;
  /**
   * Each SQL string starts as null and is filled on first use by the matching get...String method.
   */
  protected String updateSQLString = null;
  protected String deleteSQLString = null;
  protected String insertSQLString = null;
  /**
   * The connection comes from the caller and no method here closes it; readOnly makes every
   * database method return false at once.
   */
  protected Connection dbConn = null;
  protected boolean readOnly = false;
  /**
   * Set true after a successful fetch, post or insert, including a fetch that found no row, and
   * set false after delete or a failed fetch.
   */
  protected boolean valid = false;
  /**
   * This flag chooses the longer statement forms and the six extra bound parameters in post and
   * insert.
   */
  protected boolean alteredFieldExists = false;

  public boolean isValid() {
    return valid;
  }

  /**
   * The methods shown only ever clear this flag, after a fetch, post or insert.
   */
  @Override
  public boolean isDirty() {
    return dirty;
  }

  public boolean doesAlteredFieldExist() {
    return alteredFieldExists;
  }

  /**
   * Asks DatabaseMetaData.getColumns for columns of the configured table that match fieldName,
   * which that call treats as a pattern. Any SQLException is logged at level 40000 and counts as
   * the field being absent.
   */
  protected boolean fieldExists(final String fieldName) {
    if (dbConn == null) {
      // If there is no DB connection, then there is no way
      // to check if field exists
      return false;
    }

    try {
      ResultSet metaRs = dbConn.getMetaData().getColumns(null, null, this.getTableName(), fieldName);
      if (metaRs.next()) {
        metaRs.close();
        // Field exists
        return true;
      }
      metaRs.close();
    } catch (SQLException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    }
    return false;
  }

  /**
   * The caller must already have moved rs onto a row. org_LOGINEMAIL records the key as loaded, so
   * a later post can find the row even after LOGINEMAIL is changed.
   */
  public void fillFromResultSet(final ResultSet rs) throws SQLException {
    LOGINEMAIL = rs.getString(StringDecoder.xorDecode(""));
    org_LOGINEMAIL = LOGINEMAIL;
    PASSWORD = rs.getString(StringDecoder.xorDecode(""));
    FULLNAME = rs.getString(StringDecoder.xorDecode(""));
    REPPATH = rs.getString(StringDecoder.xorDecode(""));
    ALLOWEDIP = rs.getString(StringDecoder.xorDecode(""));
    DISKQUOTA = rs.getString(StringDecoder.xorDecode(""));
    // getInt returns 0 for SQL NULL, so NUMVER and DRDAYS are never null after a fill.
    NUMVER = Integer.valueOf(rs.getInt(StringDecoder.xorDecode("")));
    DRDAYS = Integer.valueOf(rs.getInt(StringDecoder.xorDecode("")));
    CREATEDON = rs.getTimestamp(StringDecoder.xorDecode(""));

    // Password is always stored encrypted, decrypt it
    if (PASSWORD != null) {
      PASSWORD = PasswordCipher.getInstance().decrypt(PASSWORD);
    }

    // The extra columns are read only when the SELECT included them; otherwise ISACTIVE, SELFILTER
    // and BANDWIDTH get empty or zero values.
    if (alteredFieldExists) {
      ISACTIVE = rs.getString(StringDecoder.xorDecode(""));
      SELFILTER = rs.getString(StringDecoder.xorDecode(""));
      BANDWIDTH = rs.getInt(StringDecoder.xorDecode(""));
      DISKUSED = rs.getLong(StringDecoder.xorDecode(""));
      REPORTRECIPIENT = rs.getString(StringDecoder.xorDecode(""));
      GROUPID = rs.getInt(StringDecoder.xorDecode(""));
    } else {
      ISACTIVE = "";
      SELFILTER = "";
      BANDWIDTH = 0;
    }
  }

  /**
   * fetchByPk binds exactly one parameter, the key, so this text must hold a single placeholder.
   */
  protected String getSelectString() {
    StringBuffer strH = new StringBuffer(512);
    strH.append(StringDecoder.xorDecode(""));
    if (alteredFieldExists) {
      strH.append(StringDecoder.xorDecode(""));
    }
    strH.append(StringDecoder.xorDecode("")).append(this.getTableName());
    strH.append(StringDecoder.xorDecode(""));
    return strH.toString();
  }

  /**
   * insert() binds 9 parameters without the extra columns and 15 with them, in the order
   * LOGINEMAIL through CREATEDON and then ISACTIVE through GROUPID, so the placeholders built here
   * must match that count and order.
   */
  protected String getInsertString() {
    StringBuffer strH = new StringBuffer(512);
    strH.append(StringDecoder.xorDecode("")).append(this.getTableName()).append(" ");
    if (alteredFieldExists) {
      strH.append(StringDecoder.xorDecode(""));
      strH.append(StringDecoder.xorDecode(""));
    } else {
      strH.append(StringDecoder.xorDecode(""));
      strH.append(StringDecoder.xorDecode(""));
    }
    return strH.toString();
  }

  /**
   * post() binds 10 parameters, or 16 with the extra columns: the new key first, then the other
   * fields, and the previous key last for the WHERE clause.
   */
  protected String getUpdateString() {
    StringBuffer strH = new StringBuffer(512);
    strH.append(StringDecoder.xorDecode("")).append(this.getTableName()).append(" ");
    if (alteredFieldExists) {
      strH.append(StringDecoder.xorDecode(""));
    } else {
      strH.append(StringDecoder.xorDecode(""));
    }
    strH.append(StringDecoder.xorDecode(""));
    return strH.toString();
  }

  /**
   * delete() binds a single parameter, the current LOGINEMAIL.
   */
  protected String getDeleteString() {
    StringBuffer strH = new StringBuffer(512);
    strH.append(StringDecoder.xorDecode("")).append(this.getTableName());
    strH.append(StringDecoder.xorDecode(""));

    return strH.toString();
  }

  /**
   * Returns true when a row matched and was loaded. It returns false when no row matched, when the
   * instance is read-only, or when there is no connection. When no row is found, the fields keep
   * their old values. An SQLException marks the object invalid and is rethrown after the result
   * set and statement are closed.
   */
  public boolean fetchByPk(final String argLOGINEMAIL) throws SQLException {
    if (readOnly) {
      return false;
    }

    int colIndex = 0;

    PreparedStatement pstmt = null;
    ResultSet rs = null;
    boolean retmatch = false;
    if (dbConn == null) {
      return false;
    }

    try {
      if (selectSQLString == null) {
        selectSQLString = getSelectString();
      }

      pstmt = dbConn.prepareStatement(selectSQLString);
      colIndex = 0;
      if (argLOGINEMAIL == null) {
        pstmt.setNull(++colIndex, Types.VARCHAR);
      } else {
        pstmt.setString(++colIndex, argLOGINEMAIL);
      }
      rs = pstmt.executeQuery();
      if (rs.next()) {
        this.fillFromResultSet(rs);
        retmatch = true;
      }
      valid = true;
      dirty = false;

      return retmatch;
    } catch (SQLException ex) {
      valid = false;
      dirty = false;
      throw ex;
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (SQLException e) {
      }
      try {
        if (pstmt != null) {
          pstmt.close();
        }
      } catch (SQLException e) {
      }
    }

  }

  /**
   * Deletes by the current LOGINEMAIL, not org_LOGINEMAIL, so a key that was edited but not yet
   * posted targets the new value. The update count is ignored: the method returns true whenever
   * the statement runs, even if no row was removed.
   */
  public boolean delete() throws SQLException {
    if (readOnly) {
      return false;
    }

    int colIndex = 0;

    PreparedStatement pstmt = null;
    if (dbConn == null) {
      return false;
    }

    try {


      if (deleteSQLString == null) {
        deleteSQLString = getDeleteString();
      }

      pstmt = dbConn.prepareStatement(deleteSQLString);
      colIndex = 0;
      if (this.LOGINEMAIL == null) {
        pstmt.setNull(++colIndex, Types.VARCHAR);
      } else {
        pstmt.setString(++colIndex, LOGINEMAIL);
      }
      pstmt.executeUpdate();
      valid = false;

      return true;
    } catch (SQLException ex) {
      throw ex;
    } finally {

      try {
        if (pstmt != null) {
          pstmt.close();
        }
      } catch (SQLException e) {
      }
    }

  }

  /**
   * Returns false for a read-only instance or when there is no connection. As an example, without
   * the extra columns, parameters 1 to 9 carry LOGINEMAIL through CREATEDON and parameter 10 is
   * org_LOGINEMAIL. With them, ISACTIVE through GROUPID take 10 to 15 and the old key moves to 16.
   */
  public boolean post() throws SQLException {
    if (readOnly) {
      return false;
    }

    int colIndex = 0;

    PreparedStatement pstmt = null;
    if (dbConn == null) {
      return false;
    }

    try {
      if (updateSQLString == null) {
        updateSQLString = getUpdateString();
      }

      pstmt = dbConn.prepareStatement(updateSQLString);

      colIndex = 0;
      if (this.LOGINEMAIL == null) {
        pstmt.setNull(++colIndex, Types.VARCHAR);
      } else {
        pstmt.setString(++colIndex, LOGINEMAIL);
      }

      // PASSWORD is held in plain form in memory and is encrypted only at the moment it is bound.
      if (PASSWORD == null) {
        pstmt.setNull(++colIndex, Types.VARCHAR);
      } else {
        pstmt.setString(++colIndex, PasswordCipher.getInstance().encrypt(PASSWORD));
      }

      if (FULLNAME == null) {
        pstmt.setNull(++colIndex, Types.VARCHAR);
      } else {
        pstmt.setString(++colIndex, FULLNAME);
      }

      if (REPPATH == null) {
        pstmt.setNull(++colIndex, Types.VARCHAR);
      } else {
        pstmt.setString(++colIndex, REPPATH);
      }

      if (ALLOWEDIP == null) {
        pstmt.setNull(++colIndex, Types.VARCHAR);
      } else {
        pstmt.setString(++colIndex, ALLOWEDIP);
      }

      if (DISKQUOTA == null) {
        pstmt.setNull(++colIndex, Types.VARCHAR);
      } else {
        pstmt.setString(++colIndex, DISKQUOTA);
      }

      if (NUMVER == null) {
        pstmt.setNull(++colIndex, Types.INTEGER);
      } else {
        pstmt.setInt(++colIndex, NUMVER.intValue());
      }

      if (DRDAYS == null) {
        pstmt.setNull(++colIndex, Types.INTEGER);
      } else {
        pstmt.setInt(++colIndex, DRDAYS.intValue());
      }

      if (CREATEDON == null) {
        pstmt.setNull(++colIndex, Types.TIMESTAMP);
      } else {
        pstmt.setTimestamp(++colIndex, CREATEDON);
      }

      // Null extras are written as defaults rather than NULL: empty text for ISACTIVE and
      // SELFILTER and 0 for the numbers. REPORTRECIPIENT is the exception and is still bound as
      // NULL.
      if (alteredFieldExists) {
        if (ISACTIVE == null) {
          pstmt.setString(++colIndex, "");
        } else {
          pstmt.setString(++colIndex, ISACTIVE);
        }

        if (SELFILTER == null) {
          pstmt.setString(++colIndex, "");
        } else {
          pstmt.setString(++colIndex, SELFILTER);
        }

        if (BANDWIDTH == null) {
          pstmt.setInt(++colIndex, 0);
        } else {
          pstmt.setInt(++colIndex, BANDWIDTH.intValue());
        }

        if (DISKUSED == null) {
          pstmt.setLong(++colIndex, 0);
        } else {
          pstmt.setLong(++colIndex, DISKUSED.longValue());
        }

        if (REPORTRECIPIENT == null) {
          pstmt.setNull(++colIndex, Types.VARCHAR);
        } else {
          pstmt.setString(++colIndex, REPORTRECIPIENT);
        }

        if (GROUPID == null) {
          pstmt.setInt(++colIndex, 0);
        } else {
          pstmt.setInt(++colIndex, GROUPID.intValue());
        }

        if (this.LOGINEMAIL == null) {
          pstmt.setNull(++colIndex, Types.VARCHAR);
        } else {
          pstmt.setString(++colIndex, org_LOGINEMAIL);
        }
      } else {
        // Previous key value for the WHERE clause
        if (LOGINEMAIL == null) {
          pstmt.setNull(++colIndex, Types.VARCHAR);
        } else {
          pstmt.setString(++colIndex, org_LOGINEMAIL);
        }
      }

      pstmt.executeUpdate();
      // Once the update succeeds, the new key becomes the stored key, so the next post with a
      // changed LOGINEMAIL looks the row up under its latest value.
      this.org_LOGINEMAIL = LOGINEMAIL;
      valid = true;
      dirty = false;

      return true;
    } catch (SQLException ex) {

      throw ex;
    } finally {
      try {
        if (pstmt != null) {
          pstmt.close();
        }
      } catch (SQLException e) {
      }
    }

  }

  /**
   * Uses the same binding order and the same null defaults as post, but with no trailing key.
   * After the statement runs it records LOGINEMAIL as the stored key and returns true.
   */
  public boolean insert() throws SQLException {
    if (readOnly) {
      return false;
    }

    int colIndex = 0;

    PreparedStatement pstmt = null;
    if (dbConn == null) {
      return false;
    }

    try {

      if (insertSQLString == null) {
        insertSQLString = getInsertString();
      }

      pstmt = dbConn.prepareStatement(insertSQLString);
      if (this.LOGINEMAIL == null) {
        pstmt.setNull(++colIndex, Types.VARCHAR);
      } else {
        pstmt.setString(++colIndex, LOGINEMAIL);
      }

      if (PASSWORD == null) {
        pstmt.setNull(++colIndex, Types.VARCHAR);
      } else {
        pstmt.setString(++colIndex, PasswordCipher.getInstance().encrypt(PASSWORD));
      }

      if (FULLNAME == null) {
        pstmt.setNull(++colIndex, Types.VARCHAR);
      } else {
        pstmt.setString(++colIndex, FULLNAME);
      }

      if (REPPATH == null) {
        pstmt.setNull(++colIndex, Types.VARCHAR);
      } else {
        pstmt.setString(++colIndex, REPPATH);
      }

      if (ALLOWEDIP == null) {
        pstmt.setNull(++colIndex, Types.VARCHAR);
      } else {
        pstmt.setString(++colIndex, ALLOWEDIP);
      }

      if (DISKQUOTA == null) {
        pstmt.setNull(++colIndex, Types.VARCHAR);
      } else {
        pstmt.setString(++colIndex, DISKQUOTA);
      }

      if (NUMVER == null) {
        pstmt.setNull(++colIndex, Types.INTEGER);
      } else {
        pstmt.setInt(++colIndex, NUMVER.intValue());
      }

      if (DRDAYS == null) {
        pstmt.setNull(++colIndex, Types.INTEGER);
      } else {
        pstmt.setInt(++colIndex, DRDAYS.intValue());
      }

      if (CREATEDON == null) {
        pstmt.setNull(++colIndex, Types.TIMESTAMP);
      } else {
        pstmt.setTimestamp(++colIndex, CREATEDON);
      }

      if (alteredFieldExists) {
        if (ISACTIVE == null) {
          pstmt.setString(++colIndex, "");
        } else {
          pstmt.setString(++colIndex, ISACTIVE);
        }

        if (SELFILTER == null) {
          pstmt.setString(++colIndex, "");
        } else {
          pstmt.setString(++colIndex, SELFILTER);
        }

        if (BANDWIDTH == null) {
          pstmt.setInt(++colIndex, 0);
        } else {
          pstmt.setInt(++colIndex, BANDWIDTH.intValue());
        }

        if (DISKUSED == null) {
          pstmt.setLong(++colIndex, 0);
        } else {
          pstmt.setLong(++colIndex, DISKUSED.longValue());
        }

        if (REPORTRECIPIENT == null) {
          pstmt.setNull(++colIndex, Types.VARCHAR);
        } else {
          pstmt.setString(++colIndex, REPORTRECIPIENT);
        }

        if (GROUPID == null) {
          pstmt.setInt(++colIndex, 0);
        } else {
          pstmt.setInt(++colIndex, GROUPID.intValue());
        }
      }

      pstmt.executeUpdate();
      valid = true;
      dirty = false;
      org_LOGINEMAIL = LOGINEMAIL;

      return true;
    } catch (SQLException ex) {
      throw ex;
    } finally {
      try {
        if (pstmt != null) {
          pstmt.close();
        }
      } catch (SQLException e) {
      }
    }

  }

  /**
   * Sets every field and then delegates to insert(). BANDWIDTH and GROUPID fall back to 0 when
   * null. The last six arguments are only written to the table when alteredFieldExists is true.
   */
  public boolean insert(final String argLOGINEMAIL, final String argPASSWORD, final String argFULLNAME, final String argREPPATH, final String argALLOWEDIP,
      final String argDISKQUOTA, final Integer argNUMVER, final Integer argDRDAYS, final java.sql.Timestamp argCREATEDON, final String argISACTIVE,
      final String argSELFILTER, final Integer argBANDWIDTH, final Long argDISKUSED, final String argREPORTRECIPIENT, final Integer argGROUPID) throws SQLException {
    LOGINEMAIL = argLOGINEMAIL;
    PASSWORD = argPASSWORD;
    FULLNAME = argFULLNAME;
    REPPATH = argREPPATH;
    ALLOWEDIP = argALLOWEDIP;
    DISKQUOTA = argDISKQUOTA;
    NUMVER = argNUMVER;
    DRDAYS = argDRDAYS;
    CREATEDON = argCREATEDON;
    ISACTIVE = argISACTIVE;
    SELFILTER = argSELFILTER;
    BANDWIDTH = argBANDWIDTH == null ? Integer.valueOf(0) : argBANDWIDTH;
    DISKUSED = argDISKUSED;
    REPORTRECIPIENT = argREPORTRECIPIENT;
    GROUPID = argGROUPID == null ? Integer.valueOf(0) : argGROUPID;
    return this.insert();
  }

}
