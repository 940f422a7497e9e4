package com.velronia.sradef.db;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * This class represents the a mapping between a short name and a URL
 */
public class ExMAPPING extends DaoMAPPING implements Comparable<ExMAPPING> {
  /**
   * Constructor that takes in a connection object
   * @param conn Connection for making database calls
   */
  public ExMAPPING (Connection conn) {
    super (conn);
  }
  
  /**
   * Constructor, since a Connection object can be assigned
   * to an object of this class after creating it
   */
  public ExMAPPING () {
    super ();
  }
  
  /**
   * Translates a record into a MAPPING object
   * @param line Record to parse
   * @param S Delimiter
   * @return Error if any (null if successful)
   */
  public String inflate (String line, String S) {
    Tokenizer T = new Tokenizer (line, S, true);
    if (T.getTokenCount () < 12) {
      return unnamed.StringDecoder.decode("") + line;
    }
    
    // Tokens equal to the null marker are read back as null (or a default id)
    String nullString = unnamed.StringDecoder.decode("");
    this.ID = (T.getToken (0).equals (nullString) ? null : new Integer (T.getToken (0))); 
    this.CONTENTFILE = (T.getToken (1).equals (nullString) ? null : T.getToken (1)); 
    this.SUBJECT = (T.getToken (2).equals (nullString) ? null : T.getToken (2)); 
    this.DESCRIPTION = (T.getToken (3).equals (nullString) ? null : T.getToken (3)); 
    this.KEYWORD  = (T.getToken (4).equals (nullString) ? null : T.getToken (4)); 
    this.CATID = (T.getToken (5).equals (nullString) ? new Integer (-1) : new Integer (T.getToken (5))); 
    this.SHORTNAME   = (T.getToken (6).equals (nullString) ? null : T.getToken (6)); 
    this.SITENAME   = (T.getToken (7).equals (nullString) ? null : T.getToken (7)); 
    this.CREATEDON = (T.getToken (8).equals (nullString) ? null : new Timestamp (FileUtils.parseTimestamp (T.getToken (8)))); 
    this.LASTMODIFIED = (T.getToken (9).equals (nullString) ? null : new Timestamp (FileUtils.parseTimestamp (T.getToken (9))));
    this.PARENTID = (T.getToken (10).equals (nullString) ? new Integer (0) : new Integer (T.getToken (10))); 
    this.ACCESSKEY   = (T.getToken (11).equals (nullString) ? null : T.getToken (11)); 
    return null;
  }

  /**
   * Translates a MAPPING object into a string
   * @param S Delimiter
   * @return Translated record
   */
  public String flattenRecord (String S) {
    StringBuffer sb = new StringBuffer ();
    String empty = unnamed.StringDecoder.decode("");
    sb.append (this.ID == null ? empty : this.ID.toString ()).append (S);
    sb.append (this.CONTENTFILE == null ? empty : this.CONTENTFILE).append (S);
    sb.append (this.SUBJECT == null ? empty : this.SUBJECT).append (S);
    sb.append (this.DESCRIPTION == null ? empty : this.DESCRIPTION).append (S);
    sb.append (this.KEYWORD == null  ? empty : this.KEYWORD.toString ()).append (S);
    sb.append (this.CATID == null  ? empty : this.CATID.toString ()).append (S);
    sb.append (this.SHORTNAME == null  ? empty : this.SHORTNAME).append (S);
    sb.append (this.SITENAME == null  ? empty : this.SITENAME).append (S);
    sb.append (this.CREATEDON == null ? empty : this.CREATEDON.toString ()).append (S);
    sb.append (this.LASTMODIFIED == null ? empty : this.LASTMODIFIED.toString ()).append (S);
    sb.append (this.PARENTID == null  ? empty : this.PARENTID.toString ()).append (S);
    sb.append (this.ACCESSKEY == null  ? empty : this.ACCESSKEY).append (S);
    return sb.toString ();
  }

  /**
   * Returns an &lt;a tag&gt; string that is valid for this record.
   * @param label Text placed at the end of the tag
   * @param prefix Text placed after the short name
   * @return The href tag
   */
  public String getAnchorString (String label, String prefix) {
    StringBuffer sb = new StringBuffer (512);
    if (AppConfig.getInstance ().getBooleanValue (unnamed.StringDecoder.decode(""))) {
      sb.append (unnamed.StringDecoder.decode("")).append (this.getSHORTNAME ()).append (unnamed.StringDecoder.decode(""));
      sb.append (prefix).append (unnamed.StringDecoder.decode("")).append (label).append (unnamed.StringDecoder.decode(""));
    } else {
      sb.append (unnamed.StringDecoder.decode("")).append (StaticConfig.getInstance ().getControllerPath ());
      sb.append (unnamed.StringDecoder.decode("")).append (this.getSHORTNAME ()).append ("").append (prefix);
      sb.append (unnamed.StringDecoder.decode("")).append (label).append (unnamed.StringDecoder.decode(""));
    }
    return sb.toString ();
  }

  /**
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  @Override
  public int compareTo (ExMAPPING o) {
    if (SHORTNAME == null) {
      return 0;
    }
    return o.SHORTNAME.compareTo (SHORTNAME);
  }
  
  /**
   * Returns an &lt;a tag&gt; string that is valid for this record.
   * @return The href tag
   */
  public String getAnchorString () {
    StringBuffer sb = new StringBuffer (128);
    StringBuffer sb2 = new StringBuffer (256);
    if (AppConfig.getInstance ().getBooleanValue (unnamed.StringDecoder.decode(""))) {
      sb.append (this.getSHORTNAME ()).append (unnamed.StringDecoder.decode(""));
    } else {
      sb.append (StaticConfig.getInstance ().getControllerPath ());
      sb.append (unnamed.StringDecoder.decode("")).append (this.getSHORTNAME ()).append (unnamed.StringDecoder.decode(""));
    }
    sb2.append (unnamed.StringDecoder.decode("")).append (sb.toString ()).append (this.getSHORTNAME ()).append (unnamed.StringDecoder.decode(""));
    return sb2.toString ();
  }
  
  /**
   * Returns the CATEGORY that is associated with this mapping
   * @return The MAPPING category
   */
  public ExCATEGORY getAssociatedCategory () {
    ExCATEGORY CC = new ExCATEGORY (this.dbConn);
    
    try {
      boolean found = CC.fetchByPk (this.CATID);
      if (!found) {
        return null;
      }
    } catch (SQLException se) {
      LoggingFW.log (40000, this, se.getMessage (), se);
      return null;
    }
    return CC;
  }

  /**
   * Fetches a record by the short name and site name
   * @param shortName Short name being searched
   * @param siteName Site name
   * @return Success/failure code
   * @throws SQLException JDBC problems
   */
  public boolean fetchByShortName (String shortName, String siteName) throws SQLException {
    if (this.readOnly) {
      return false;
    }
    
    PreparedStatement P = null;
    ResultSet RS = null;
    String sql = null;
    boolean found = false;
    
    if (this.dbConn == null) {
      return false;
    }

    StringBuffer sb = new StringBuffer (512);
    sb.append (unnamed.StringDecoder.decode(""));
    sb.append (unnamed.StringDecoder.decode(""));
    sb.append (unnamed.StringDecoder.decode(""));
    if (siteName != null && siteName.length () > 0) {
      sb.append (unnamed.StringDecoder.decode(""));
    } else {
      sb.append (unnamed.StringDecoder.decode(""));
    }
    sql = sb.toString ();
    
    try {
      P = this.dbConn.prepareStatement (sql);
      if (shortName == null) {
        P.setNull (1, Types.VARCHAR);
      } else {
        P.setString (1, shortName.toLowerCase ());
      }
      if (siteName != null && siteName.length () > 0) {
        P.setString (2, siteName);
      }
      RS = P.executeQuery ();
      if (RS.next ()) {
        this.fillFromResultSet (RS);
        found = true;
      }
    } catch (SQLException se) {
      this.valid = false;
      this.dirty = false;
      throw se;
    } finally {
      try {
        if (RS != null) {
          RS.close ();
        }
        if (P != null) {
          P.close ();
        }
      } catch (SQLException S2) {
        // Nothing else can be done here. 
      }
    }
    this.valid = true;
    this.dirty = false;
    return found;
  }
  
  /**
   * Returns the parent mapping. If there is no parent, null is returned.
   * @return The mapping of the parent short name
   */
  public ExMAPPING fetchParent () {
    if (PARENTID == null || PARENTID.intValue () == 0) {
      return null;
    }
    
    ExMAPPING CC = new ExMAPPING (this.dbConn);
    try {
      boolean found = CC.fetchByPk (PARENTID);
      if (!found) {
        return null;
      }
    } catch (SQLException se) {
      LoggingFW.log (40000, this, se.getMessage (), se);
      return null;
    }
    return CC;
  }
  
  @Override
  public boolean insert () {
    if (CREATEDON == null) CREATEDON = new Timestamp (System.currentTimeMillis ());
    if (LASTMODIFIED == null) LASTMODIFIED = new Timestamp (System.currentTimeMillis ());

    try {
      return super.insert ();
    } catch (SQLException se) {
      LoggingFW.log (40000, this, se.getMessage (), se);
      return false;
    }
  }
  
  @Override
  public boolean post () throws SQLException {
    if (CREATEDON == null) CREATEDON = new Timestamp (System.currentTimeMillis ());
    if (LASTMODIFIED == null) LASTMODIFIED = new Timestamp (System.currentTimeMillis ());
    return super.post ();
  }
  /**
   * Sets the short name for this record
   * @param shortName The short name that will be used as a page name
   */
  @Override
  public void setSHORTNAME (String shortName) {
    if (shortName != null) {
      shortName = shortName.toLowerCase ();
    }
    super.setSHORTNAME (shortName);
  }
  
  /**
   * Returns the short name URL for this record
   * @return A URL that is valid for this record 
   */
  public String getShortNameUrl () {
    StringBuffer sb = new StringBuffer (128);
    if (AppConfig.getInstance ().getBooleanValue (unnamed.StringDecoder.decode(""))) {
      sb.append (this.getSHORTNAME ()).append (unnamed.StringDecoder.decode(""));
    } else {
      sb.append (StaticConfig.getInstance ().getControllerPath ());
      sb.append (unnamed.StringDecoder.decode("")).append (this.getSHORTNAME ());
    }
    return sb.toString ();
  }

  /**
   * Returns the subject of the record but caps it at 64 characters
   * @return The trimmed subject
   */
  public String getTrimmedSubject () {
    if (SUBJECT == null) {
      return "";
    }
    if (this.SUBJECT.trim ().length () <= 64) {
      return SUBJECT;
    } else {
      return SUBJECT.substring (0, 64) + unnamed.StringDecoder.decode(""); 
    }
  }
  
  /**
   * @see com.velronia.sradef.db.DaoMAPPING#getLASTMODIFIED()
   */
  @Override
  public Timestamp getLASTMODIFIED () {
    if (LASTMODIFIED == null) {
      return new Timestamp (System.currentTimeMillis () - 8640000000L);
    } else {
      return LASTMODIFIED;
    }
  }
  
  public String getLASTMODIFIEDString () {
    return FileUtils.formatTimestamp (getLASTMODIFIED ().getTime ());
  }
  
  @Override
  public Timestamp getCREATEDON () {
    if (CREATEDON == null) {
      return new Timestamp (System.currentTimeMillis ());
    }
    return CREATEDON;
  }
}
