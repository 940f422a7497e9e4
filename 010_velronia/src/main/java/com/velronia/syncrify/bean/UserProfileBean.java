/*
 * Holds one backup profile's figures for display: disk use, savings, file counts, the bytes held
 * in delta and versioned files, some flags and two state codes. The setters take raw numbers while
 * most getters return text from FileUtil, so a caller that needs the raw savings value uses
 * getTotalSavingsAsBytes. The size strings in mebibytes are derived from the same byte totals, and
 * compareTo orders profiles by disk use.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.FileUtil;

public class UserProfileBean implements Comparable<UserProfileBean>
{
  private String  lastAccessDate;
  private String  profileName;
  private boolean readonly;
  private boolean cloudable;
  private boolean manualRestoreDisabled;
  private long    diskUsed;     // bytes

  private long totalSavings;
  private long totalFiles;
  private String encrypted;
  private long totalDeltaFiles;
  /**
   * Starts at 0, which is RWP_STATE_UNKNOWN; setRwpState accepts any int, not only the defined
   * codes.
   */
  private int rwpState = 0; // State of RWP, refer to RWP_STATE_* definitions
  
  /**
   * The defined codes run from 0 to 2, and setDrState does not check that range.
   */
  private int drState = 0; // State of delta removal; refer to DRS_* definitions
  public static final byte DRS_DISABLED = 0;
  public static final byte DRS_CURRENTLY_RUNNING = 1;
  public static final byte DRS_DISPLAY_FILE_DIFF = 2;

  private long totalBytesForDeltaFiles;
  private long totalVersionedFiles;
  private long totalBytesForFilesWithVersion;
  public static final byte RWP_STATE_UNKNOWN = 0;
  public static final byte RWP_STATE_ACTIVE = 1;
  public static final byte RWP_STATE_DISABLED = -1;
  public static final byte RWP_STATE_RESET_REQUESTED = 2;
  
  public String getLastAccessDate()
  {
    return lastAccessDate;
  }

  public String getEncrypted() 
  {
    return encrypted;
  }
  
  public int getRwpState() 
  {
    return rwpState;
  }
  public String getProfileName()
  {
    return profileName;
  }

  public void setTotalVersionedFiles( long totalVersionedFiles )
  {
    this.totalVersionedFiles = totalVersionedFiles;
  }

  public void setTotalDeltaFiles( long totalDeltaFiles )
  {
    this.totalDeltaFiles = totalDeltaFiles;
  }

  public void setManualRestoreDisabled( boolean manualRestoreDisabled ) 
  {
    this.manualRestoreDisabled = manualRestoreDisabled;
  }

  public void setEncrypted( String encrypted )
  {
    this.encrypted = encrypted;
  }

  public void setProfileName(String profileName) {
    this.profileName = profileName;
  }

  public boolean isManualRestoreDisabled() {
    return manualRestoreDisabled;
  }

  public String getTotalFiles() {
    return FileUtil.formatNumber(this.totalFiles);
  }

  public void setTotalFiles( long totalFiles )
  {
    this.totalFiles = totalFiles;
  }

  public int getDrState() 
  {
    return drState;
  }

  public void setTotalSavings( long totalSavings )
  {
    this.totalSavings = totalSavings;
  }

  public boolean isReadonly()
  {
    return readonly;
  }

  public long getTotalSavingsAsBytes()
  {
    return totalSavings;
  }
  
  public void setCloudable( boolean cloudable )
  {
    this.cloudable = cloudable;
  }

  public String getTotalSavings()
  {
    return FileUtil.formatBytes(totalSavings);
  }

  @Override
  public int compareTo( UserProfileBean upb )
  {
    // The arguments are reversed, so sorting puts the profile using the most disk first, e.g. 5 GB
    // before 2 GB.
    return Long.compare( upb.diskUsed, this.diskUsed );
  }
  
  public void setDrState( int drState ) 
  {
    this.drState = drState;
  }

  @SuppressWarnings("nls")
  public String getNonVersionedSizeStr()
  {
   // Gives the bytes not held in delta or versioned files, in whole mebibytes. For example,
   // 10,485,760 bytes used minus 2,097,152 delta and 3,145,728 versioned leaves 5,242,880, shown
   // as "5". A negative difference is not clamped, and Java integer division rounds it toward
   // zero.
   return ( diskUsed - ( totalBytesForDeltaFiles + totalBytesForFilesWithVersion ) )/1048576L +"";
  }

  public UserProfileBean()
  {
    // Sets the same value the field already has by default, since DRS_DISABLED is 0.
    drState = DRS_DISABLED;
  }
  
  public void setTotalBytesForDeltaFiles( long totalBytesForDeltaFiles )
  {
    this.totalBytesForDeltaFiles = totalBytesForDeltaFiles;
  }


  /**
   * Returns formatted text, unlike setDiskUsed, which takes bytes; compareTo and the MB strings
   * use the raw field instead.
   */
  public String getDiskUsed() 
  {
    return FileUtil.formatBytes(diskUsed);
  }

  public String getTotalVersionedFiles()
  {
    return FileUtil.formatNumber(totalVersionedFiles);
  }


  public String getTotalBytesForFilesWithVersion()
  {
    return FileUtil.formatBytes(this.totalBytesForFilesWithVersion);
  }

  public String getTotalBytesForDeltaFiles() 
  {
    return FileUtil.formatBytes(totalBytesForDeltaFiles);
  }

  public void setLastAccessDate( String lastAccessDate )
  {
    this.lastAccessDate = lastAccessDate;
  }

  public void setTotalBytesForFilesWithVersion( long totalBytesForFilesWithVersion )
  {
    this.totalBytesForFilesWithVersion = totalBytesForFilesWithVersion;
  }

  public boolean isCloudable() 
  {
    return cloudable;
  }

  public void setRwpState( int rwpState )
  {
    this.rwpState = rwpState;
  }

  @SuppressWarnings("nls")
  public String getDeltaSizeStr()
  {
    // Truncated to whole mebibytes, so anything under 1,048,576 bytes shows "0".
    return this.totalBytesForDeltaFiles/1048576L+"";
  }

  @SuppressWarnings("nls")
  public String getVersionedSizeStr()
  {
    return this.totalBytesForFilesWithVersion/1048576L+"";
  }

  public String getTotalDeltaFiles() 
  {
    return FileUtil.formatNumber(totalDeltaFiles);
  }

  public void setDiskUsed( long diskUsed )
  {
    this.diskUsed = diskUsed;
  }

  public void setReadonly( boolean readonly )
  {
    this.readonly = readonly;
  }
  
}
