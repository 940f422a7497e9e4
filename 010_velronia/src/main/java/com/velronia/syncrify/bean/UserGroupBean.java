/*
 * Describes a user group with its manager's email and password, a report time and a running user
 * count. It is filled either from a DefaultUserGroupHolder or through the setters, sorts by group
 * id, and is the base of SummarizedReportBean.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.users.DefaultUserGroupHolder;

import unnamed.StringDecoder;

public class UserGroupBean implements Comparable<UserGroupBean> 
{
  protected int groupId;
  protected String groupName;
  protected String mgrEmail;
  protected String mgrPassword;
  protected String repTime;
  /**
   * Starts at 0 and only grows through incrementUserCount; neither constructor sets it.
   */
  protected int    userCount;
  
  public void setRepTime( String repTime )
  {
    this.repTime = repTime;
  }

  public UserGroupBean() 
  {
    super();
  }
  
  public void incrementUserCount() 
  {
    userCount++;
  }
  
  public int getGroupId()
  {
    return groupId;
  }
  
  public void setMgrPassword( String mgrPassword )
  {
    this.mgrPassword = mgrPassword;
  }
  
  public int getUserCount()
  {
    return userCount;
  }
  
  public void setGroupId( int groupId )
  {
    this.groupId = groupId;
  }
  
  public UserGroupBean(DefaultUserGroupHolder dugh)
  {
    this.groupId     = dugh.getGroupId();
    this.groupName   = dugh.getGroupName();
    this.mgrEmail    = dugh.getManagerEmail();
    this.mgrPassword = dugh.getPassword();
    this.repTime     = dugh.getRepTime();
  }
  
  @Override
  public int compareTo( UserGroupBean o )
  {
    // Sorts in ascending order of the numeric group id, e.g. 2 before 10.
    return Integer.compare( groupId, o.groupId );
  }

  public String getMgrEmail()
  {
    return mgrEmail;
  }
  
  public String getRepTimeFriendly()
  {
    // Only a four-character value is formatted by FileUtil.formatTimeOfDay; null or any other
    // length gives the decoded fallback text instead.
    if ( repTime == null || repTime.length() != 4 )
    {
      return StringDecoder.decode( "" );
    }
    return FileUtil.formatTimeOfDay(repTime);
  }
  
  public void setMgrEmail( String mgrEmail )
  {
    this.mgrEmail = mgrEmail;
  }
  
  public String getGroupName()
  {
    return groupName;
  }
  
  public String getMgrPassword()
  {
    return mgrPassword;
  }
  
  public String getRepTime()
  {
    return repTime;
  }
  
  public void setGroupName( String groupName )
  {
    this.groupName = groupName;
  }
  

}
