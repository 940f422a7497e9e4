/*
 * Identifies a repository-path exception by login email, profile name and path, which are filled
 * through the three-argument constructor or through the setters.
 */
package com.velronia.syncrify.bean;

public class RepositoryPathExceptionBean
{
  private String loginEmail;
  private String profileName;
  private String path;
  
  /**
   * This does not override Object.hashCode, so hash collections still use identity. The fields are
   * joined with no separator, so ("ab","c","/x") and ("a","bc","/x") give the same text and the
   * same value, and a null field adds the text "null".
   */
  public int getHashCode()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( loginEmail );
    sb.append( profileName );
    sb.append( path );
    return sb.toString().hashCode();
  }
  
  public String getPath()
  {
    return path;
  }
  
  public void setLoginEmail( String loginEmail )
  {
    this.loginEmail = loginEmail;
  }
  
  public String getProfileName()
  {
    return profileName;
  }
  
  public RepositoryPathExceptionBean()
  {
    super();
  }
  
  public void setProfileName( String profileName )
  {
    this.profileName = profileName;
  }
  
  public RepositoryPathExceptionBean( String loginEmail, String profileName, String path )
  {
    super();
    
    this.loginEmail   = loginEmail;
    this.profileName = profileName;
    this.path        = path;
  }
  
  public void setPath( String path )
  {
    this.path = path;
  }
  
  public String getLoginEmail()
  {
    return loginEmail;
  }
}
