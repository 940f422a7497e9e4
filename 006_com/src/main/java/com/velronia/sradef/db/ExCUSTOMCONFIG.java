package com.velronia.sradef.db;

import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.PageHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class adds the ability to serialize the object into a flat file
 */
public class ExCUSTOMCONFIG extends DaoCUSTOMCONFIG {
  /**
   * Constructor. Takes in a connection object
   * @param conn Connection object for making database calls
   */
  public ExCUSTOMCONFIG (Connection conn) {
    super (conn);
  }
  
  /**
   * Default constructor, since a Connection object can be assigned
   * to a DatastoreObject after creating a new instance
   */
  public ExCUSTOMCONFIG () {
    super ();
  }

  /**
   * Translates a record into a CUSTOMCONFIG object
   * @param line Record to parse
   * @param S Delimiter
   * @return Error if any (null if successful)
   */
  public String inflate (String line, String S) {
    Tokenizer T = new Tokenizer (line, S, true);
    if (T.getTokenCount () < 5) {
      return unnamed.StringDecoder.decode("") + line;
    }
    
    // Tokens equal to the null marker are read back as null
    String nullString = unnamed.StringDecoder.decode("");
    this.CID = (T.getToken (0).equals (nullString) ? null : new Integer (T.getToken (0)));
    this.APPNAME = (T.getToken (1).equals (nullString) ? null : T.getToken (1));
    this.SITENAME = (T.getToken (2).equals (nullString) ? null : T.getToken (2));
    this.PNAME = (T.getToken (3).equals (nullString) ? null : T.getToken (3));
    this.PVALUE = (T.getToken (4).equals (nullString) ? null : T.getToken (4));
    return null;
  }

  /**
   * Translates a CUSTOMCONFIG object into a string
   * @param S Delimiter
   * @return Translated record
   */
  public String flattenRecord (String S) {
    StringBuffer sb = new StringBuffer ();
    String empty = unnamed.StringDecoder.decode("");
    sb.append (this.CID == null ? empty : this.CID.toString ()).append (S);
    sb.append (this.APPNAME == null ? empty : this.APPNAME).append (S);
    sb.append (this.SITENAME == null ? empty : this.SITENAME).append (S);
    sb.append (this.PNAME == null ? empty : this.PNAME).append (S);
    sb.append (this.PVALUE == null ? empty : this.PVALUE.toString ()).append (S);
    return sb.toString ();
  }
  
  /**
   * Fetches a record. The site name is formatted into the query text,
   * the other two values are bound as parameters.
   * @param appName First bound parameter
   * @param siteName Value used to build the query
   * @param propKey Second bound parameter
   * @return true if a record was found
   */
  public boolean fetchByPk (String appName, String siteName, String propKey) {
    if (readOnly) {
      return false;
    }
    
    PreparedStatement P = null;
    ResultSet RS = null;
    String sqlStatement = unnamed.StringDecoder.decode("") + PageHelper.format (siteName);
    boolean found = false;
    
    if (this.dbConn == null) {
      return false;
    }
    
    try {
      P = this.dbConn.prepareStatement (sqlStatement);
      if (appName == null) {
        P.setNull (1, Types.VARCHAR);
      } else {
        P.setString (1, appName);
      }
      if (propKey == null) {
        P.setNull (2, Types.VARCHAR);
      } else {
        P.setString (2, propKey);
      }
      RS = P.executeQuery ();
      if (RS.next ()) {
        this.fillFromResultSet (RS);
        found = true;
      }
    } catch (SQLException se) {
      this.valid = false;
      this.dirty = false;
      LoggingFW.log (40000, this, se.getMessage (), se);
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
}
