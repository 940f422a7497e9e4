/*
 * Pairs a login with a read-only flag for one project member; the flag stays false until
 * setReadonly is called, and neither value is checked.
 */
package com.velronia.syncrify.bean;

public class ProjectUserBean 
{
  protected boolean readonly;
  protected String  login;

  public void setLogin( String login )
  {
    this.login = login;
  }

  // ------------------------------------------------------------------------------------------
  // Setters and Getters
  // ------------------------------------------------------------------------------------------
  
  public boolean isReadonly()
  {
    return readonly;
  }
  
  public void setReadonly( boolean readonly )
  {
    this.readonly = readonly;
  }
  
  public String getLogin() 
  {
    return this.login;
  }
  
}
