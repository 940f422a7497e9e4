/*
 * Parses one history line written by UserBean.stringifyHistory into public fields, and formats its
 * disk use and date for display.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

public class UserHistoryBean
{
  public long diskUsed;
  public long dateRecorded;
  public int  numVersions;
  public int  delRetentionDays;
  public int  profileCount;

  {
    // Runs before the constructor body, so -1 marks a record that was never parsed;
    // UserBean.fetchHistoryRecords drops such records.
    diskUsed        = -1;
  }
  
  public long getDiskUsageInMB()
  {
    // Zero and the -1 marker both give 0 MB; any other value gives whole mebibytes rounded down.
    return diskUsed>0 ? diskUsed/1048576L : 0;
  }
  
  public String getDateStr()
  {
    return FileUtil.formatDate(dateRecorded);
  }
  
  /**
   * Recreates object from serialized data
   * @param tabDelimitedString string representation obtained 
   * by calling UserBean.stringifyHistory(); fields stay unset if it is empty or invalid.
   */
  @SuppressWarnings("nls")
  public UserHistoryBean( String tabDelimitedString )
  {

    String[] sa = null;
    if ( tabDelimitedString == null || tabDelimitedString.isEmpty() )
    {
      return; // Return empty object
    }

    // Fewer than five fields leaves every field unset, and extra fields are ignored. A number that
    // cannot be parsed falls back to 0.
    if ( (sa = tabDelimitedString.split( StringDecoder.decode( "" ) )) != null && sa.length >= 5 )
    {
      this.dateRecorded   = FileUtil.parseLong(sa[0], 0);
      this.diskUsed       = FileUtil.parseLong(sa[1], 0);
      this.profileCount   = FileUtil.parseInt(sa[2], 0);
      this.numVersions    = FileUtil.parseInt(sa[3], 0);
      this.delRetentionDays = FileUtil.parseInt(sa[4], 0);
    }
  }

  public String getDiskUsageStr()
  {
    return FileUtil.formatBytes(diskUsed);
  }

}
