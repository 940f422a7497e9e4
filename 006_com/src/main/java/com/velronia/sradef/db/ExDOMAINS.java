package com.velronia.sradef.db;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * This class adds the ability to serialize the object into a flat file
 */
public class ExDOMAINS extends DaoDOMAINS {
  /**
   * Constructor. Takes in a connection object
   * @param conn Connection to be user for making database calls
   */
  public ExDOMAINS (Connection conn) {
    super (conn);
  }
  
  /**
   * Default constructor since a Connection object can be assigned
   * to an DataStoreObject after creating a new DataStoreObject object
   */
  public ExDOMAINS () {
    super ();
  }

  /**
   * Translates a record into a DOMAINS object
   * @param line Record to parse
   * @param S Delimiter
   * @return Error if any (null if successful)
   */
  public Object inflate (String line, String S) {
    Tokenizer T = new Tokenizer (line, S);
    if (T.getTokenCount () < 4) {
      return unnamed.StringDecoder.decode("") + line;
    }
    
    // Tokens equal to the null marker are read back as null
    String nullString = unnamed.StringDecoder.decode(""); 
    this.DID = (T.getToken (0).equals (nullString) ? null : new Integer (T.getToken (0)));
    this.SITENAME = (T.getToken (1).equals (nullString) ? null : T.getToken (1));
    this.HOSTNAME = (T.getToken (2).equals (nullString) ? null : T.getToken (2));
    this.CREATEDON = (T.getToken (3).equals (nullString) ? null : new Timestamp (FileUtils.parseTimestamp (T.getToken (3))));
    return null;
  }
  
  /**
   * Translates a DOMAINS object into a string
   * @param S Delimiter
   * @return Translated record
   */
  public String flattenRecord (String S) {
    StringBuffer sb = new StringBuffer ();
    String empty = unnamed.StringDecoder.decode("");
    sb.append (this.DID == null ? empty : this.DID.toString ()).append (S);
    sb.append (this.SITENAME == null ? empty : this.SITENAME).append (S);
    sb.append (this.HOSTNAME == null ? empty : this.HOSTNAME).append (S);
    sb.append (this.CREATEDON == null ? empty : this.CREATEDON.toString ()).append (S);
    return sb.toString ();
  }

  public boolean fetchBySiteNameAndHost (String siteName, String site) throws SQLException {
    if (this.readOnly) {
      return false;
    }
    
    PreparedStatement P = null;
    ResultSet RS = null;
    boolean found = false;
    
    String sql = unnamed.StringDecoder.decode("");
    if (siteName == null || siteName.isEmpty ()) {
        sql = sql + unnamed.StringDecoder.decode("");
    } else {
        sql = sql + unnamed.StringDecoder.decode("") + siteName + "";
    }

    if (dbConn == null) {
      return false;
    }
    
    try {
      P = this.dbConn.prepareStatement (sql);
      if (site == null) {
        P.setNull (1, Types.VARCHAR);
      } else {
        P.setString (1, site);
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
        // Nothing can be done. 
      }
    }
    this.valid = true;
    this.dirty = false;
    return found;
  }
  
  @Override
  public boolean insert () {
    try {
      if (this.CREATEDON == null) this.CREATEDON = new Timestamp (System.currentTimeMillis ());
      return super.insert ();
    } catch (SQLException se) {
      LoggingFW.log (40000, this, se.getMessage (), se);
      return false;
    }
  }
}
