package com.velronia.syncrify.bean;

import com.velronia.commons.util.FileUtil;

/**
 * Extends a user group with report totals: users, jobs, jobs with errors and transferred bytes.
 * The counters start at zero and are either built up through the inc methods or set outright.
 * getTotalTransferredBytesStr formats the byte total for display.
 */
public class SummarizedReportBean extends UserGroupBean 
{
  protected int  totalUsers;
  protected int  totalJobs;
  protected int  jobWithErrors;
  protected long totalTransferredBytes;
  
  public int getTotalJobs() {
	  return this.totalJobs;
  }

  public void incUsers() 
  {
    totalUsers++;
  }
  public void setTotalUsers( int totalUsers )
  {
    this.totalUsers = totalUsers;
  }
  
  public int getJobWithErrors()
  {
    return jobWithErrors;
  }
  
  public String getTotalTransferredBytesStr()
  {
    return FileUtil.formatBytes(totalTransferredBytes);
  }
  
  public void setTotalTransferredBytes( long totalTransferredBytes )
  {
    this.totalTransferredBytes = totalTransferredBytes;
  }
  
  /**
   * Copies only the group id, name and manager email, so the manager password, report time and
   * userCount keep their defaults. totalUsers is counted separately from the inherited userCount.
   */
  public SummarizedReportBean(UserGroupBean userGroupBean)
  {
    this.groupId     = userGroupBean.groupId;
    this.groupName   = userGroupBean.groupName;
    this.mgrEmail    = userGroupBean.mgrEmail;
  }
  
  public void setTotalJobs( int totalJobs )
  {
    this.totalJobs = totalJobs;
  }
  public void setJobWithErrors( int jobWithErrors )
  {
    this.jobWithErrors = jobWithErrors;
  }
  
  public void incJobs()   { totalJobs++;   }
  public void incErrors() { jobWithErrors++; }

  public long getTotalTransferredBytes() 
  {
    return totalTransferredBytes;
  }
  
  /**
   * Adds l exactly as given, so a negative argument lowers the total.
   */
  public void incTransferredBytes(long l) 
  {
    this.totalTransferredBytes+=l;
  }

  public int getTotalUsers()
  {
    return totalUsers;
  }
}
