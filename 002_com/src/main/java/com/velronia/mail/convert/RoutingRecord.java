package com.velronia.mail.convert;

import com.velronia.util.FileUtils;
import com.velronia.util.Tokenizer;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

/**
 * This is a single record in the routing table. 
 * <P>
 * Its fields (address, host, path, port, enabled flag and secure flag) are stored
 * as one separator-delimited string.
 */

public class RoutingRecord {
  
  public static final int MODE_NONE = 0; 
  public static final int MODE_READ = 1; 
  public static final int MODE_WRITE = 2; 
  public static final int MODE_APPEND = 3;
  public static final int MODE_DELETE = 4;
  public static final int MODE_MOVE = 5; 
  
  public boolean isValid() {
    return valid;
  }
  
  public void setValid( boolean valid) {
    this.valid = valid;
  }
  
  /**
   * @param address -- the record in its string form.
   */
  public RoutingRecord( String address) {
    valid = parseRecord( address);
  }
  
  public RoutingRecord( MailMessage message) {
    String value = message.asString(); 
    InternetHeaders headers;
    try {
      headers = new InternetHeaders( FileUtils.toInputStream( value));
      value = headers.getHeader( "", StringDecoder.decode(""));
      valid = parseRecord(value); 
    } catch (MessagingException e) {
      // the record stays invalid
    }

  }
  
  
  private boolean parseRecord( String address) {
    if (address == null)
      return false;

    Tokenizer t = new Tokenizer( address.trim(), separator, true);
    if (t.countTokens() < 6)
      return false;
    
    this.address = t.getToken(0);
    this.host = t.getToken(1);
    this.path = t.getToken(2);
    this.port = Integer.parseInt( t.getToken(3));
    this.enabled = t.getToken(4).equals("");
    this.secure = t.getToken(5).equals("");
    return true;
  }
  
  public boolean isSecure() {
    return secure;
  }
  
  public boolean isEnabled() {
    return enabled;
  }
  
  public String describe() {
    return new StringBuilder(StringDecoder.decode("")).append( toString()).toString();
  }
  
  public String getAddress() {
    return address;
  }
  public String getHost() {
    return host;
  }
  public String getPath() {
    return path;
  }
  public int getPort() {
    return port;
  }

  /**
   * 
   * @param address -- email address that maps to the host and path.  
   */
  public void setAddress(String address) {
    this.address = address;
  }

  /**
   * Sets the name or IP Address of the host. 
   * @param host -- no format validation is performed on this.
   */
  public void setHost(String host) {
    this.host = host;
  }
  
  public void setEnabled( boolean enabled) {
    this.enabled = enabled;
  }

  public void setSecure( boolean secure) {
    this.secure = secure;
  }

  /**
   * Sets the path on the host. 
   * @param path -- the path.
   */
  public void setPath(String path) {
    this.path = path;
  }
  
  
  public void setPort( int port) {
    this.port = port;
  }
  
  public String toString() {
    return new StringBuilder(String.valueOf( address)).append( separator).append( host).append( separator).append( path).append( separator).append( port).append( separator).append( (enabled ? "" : "")).append( separator).append( (secure ? "" : "")).toString(); 
  }
  
  private String separator = System.getProperty( StringDecoder.decode(""), StringDecoder.decode(""));
  public String address;
  private String host;
  private String path;
  private int port;
  private boolean enabled;
  private boolean secure;
  private boolean valid;
  
  public RoutingRecord() {
    valid = false;
  }
}
