/*
 * Records one client connection as host name, IP address and uid, plus a last-access time in
 * milliseconds that the constructor stamps and updateLastAccessed refreshes. Identity rests on the
 * three strings alone. equals compares them, and hashCode hashes the same text that toString
 * builds. So equal holders always share a hash, and changing the time never moves a holder within
 * a hash-based collection.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.FileUtil;

public class ProjectLogHolder
{
  private String hostName;
  private long   lastAccessed;
  private String uid;
  private String ipAddress;
  
  public void setLastAccessed( long lastAccessed )
  {
    this.lastAccessed = lastAccessed;
  }

  public void updateLastAccessed()
  {
    this.lastAccessed = System.currentTimeMillis();
  }
  
  @Override
  public int hashCode()
  {
    return this.toString().hashCode();
  }
  
  @Override
  public boolean equals( Object o )
  {
    if ( !( o instanceof ProjectLogHolder) )
      return false;
    ProjectLogHolder plh = (ProjectLogHolder) o;

    // The access time is left out of the comparison, so two holders for the same host, IP and uid
    // are equal however far apart their access times are.
    if ( !plh.hostName.equals( hostName ))
      return false;
    
    if ( !plh.ipAddress.equals( ipAddress ))
      return false;
    
    if ( !plh.uid.equals( uid ))
      return false;

    return true;
  }
  
  /**
   * The setters change the identity fields that equals and hashCode use, so a holder must not be
   * altered while it sits in a hash-based collection, or it can no longer be found there.
   */
  public void setUid( String uid )
  {
    this.uid = uid;
  }
  
  public String getLastAccessedAsStr() 
  {
    return FileUtil.formatDateTime( lastAccessed );
  }
  public void setIpAddress( String ipAddress )
  {
    this.ipAddress = ipAddress;
  }
  
  public ProjectLogHolder( String hostName, String ipAddress, String uid )
  {
    this.hostName  = hostName;
    this.ipAddress = ipAddress;
    this.uid       = uid;
    this.lastAccessed = System.currentTimeMillis();
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( hostName );
    sb.append( "-" );
    sb.append( ipAddress );
    sb.append( "-" );
    sb.append( uid );
    return sb.toString();
  }
  
  public String getUid()
  {
    return uid;
  }
  
  public long getLastAccessed()
  {
    return this.lastAccessed;
  }
  
  // ------------------------------------------------------------------------------------------
  // Setters and getters
  // ------------------------------------------------------------------------------------------

  public String getHostName()
  {
    return hostName;
  }
  
  public String getIpAddress()
  {
    return ipAddress;
  }
  public void setHostName( String hostName )
  {
    this.hostName = hostName;
  }

}
