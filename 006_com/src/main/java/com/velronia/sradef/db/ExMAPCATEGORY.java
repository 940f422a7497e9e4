package com.velronia.sradef.db;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.installer.ArticleEntry;

import java.sql.Connection;

/**
 * This class adds the ability to serialize the object into a flat file
 */
public class ExMAPCATEGORY extends DaoMAPCATEGORY implements ArticleEntry {
  /**
   * Default constructor that takes in a Connection object
   * @param conn Connection to be used to make database calls
   */
  public ExMAPCATEGORY (Connection conn) {
    super (conn);
  }
  
  /**
   * Default constructor, since a Connection object can be assigned
   * to the DatastoreObject after creating a new instance
   */
  public ExMAPCATEGORY () {
    super ();
  }

  /**
   * Returns the link target built from the short name of this category
   * @return The anchor href
   */
  public String getAnchorHref () {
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
   * Returns the current time
   * @see com.velronia.sradef.installer.ArticleEntry#getLastModified()
   */
  @Override
  public long getLastModified () {
    return System.currentTimeMillis ();
  }

  /**
   * @see com.velronia.sradef.installer.ArticleEntry#getShortNameUrl()
   */
  @Override
  public String getShortNameUrl () {
    return this.getAnchorHref ();
  }

  /**
   * Returns an &lt;a tag&gt; string that is valid for this record.
   * @param label Text placed at the end of the tag
   * @param prefix Text placed after the short name
   * @return The href tag
   */
  @Override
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
}
