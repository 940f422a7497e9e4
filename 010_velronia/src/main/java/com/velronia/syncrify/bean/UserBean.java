/*
 * Holds one user's account settings (login, name, password, quota, bandwidth, group and retention)
 * together with a TransferStats snapshot, from which it derives disk use and size strings for
 * display. Each getter that reads the snapshot first checks that it is set and otherwise falls
 * back to 0, an empty string or an equal comparison. saveUserHistory appends one record built by
 * stringifyHistory to a per-user file under the config folder. fetchHistoryRecords reads the
 * newest lines of that same file back as UserHistoryBean objects, so the field order in
 * stringifyHistory must match the parsing in UserHistoryBean.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.FileTail;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.util.TransferStats;

import java.io.File;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class UserBean implements Comparable<UserBean>
{
  private String  login;
  private String  fullName;
  private String  password;
  private String  selFilter;
  /**
   * Filled only by setDiskQuotaString, which parses it from text; zero or less means no quota when
   * getFormattedDiskUsage builds its text.
   */
  private long    diskQuota;
  private int     bandwidth;
  private boolean active;
  private String  diskQuotaString;
  private int     groupId;
  private String  reportRecipient;
  private String  repositoryPath;
  /**
   * Stays null until setDiskUsed is called, and while it is null the derived getters report 0 or
   * an empty string.
   */
  private TransferStats diskUsed;
  private int     profileCount;
  private int     numVersionsToKeep;
  private int     daysForDeleteRetention;
  
  public void setBandwidth( int bandwidth )
  {
    this.bandwidth = bandwidth;
  }

  public void setRepositoryPath( String repositoryPath )
  {
    this.repositoryPath = repositoryPath;
  }

  public boolean isActive()
  {
    return active;
  }

  /**
   * Saves user stats to the History file
   */
  @SuppressWarnings("nls")
  public void saveUserHistory()
  {
    // Append to the historical file for this user
    try {
      File file = getHistoryFile();
      // The writer is opened in append mode, so each call adds one line and keeps the earlier
      // records.
      FileWriter fw = new FileWriter( file, true );
      fw.append( this.stringifyHistory()  + FileUtil.LINE_SEPARATOR );
      fw.close();
    } catch ( Exception e ) {
      // Any failure, including a file that cannot be created, is logged together with the login
      // and then swallowed, so the caller receives no signal.
      LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + getLogin() + StringDecoder.decode( "" ) + e.getMessage() );
    }
  }
  
  public int getProfileCount()
  {
    return profileCount;
  }

  public String getFullName()
  {
    return fullName;
  }

  public String getRepositoryPath()
  {
    return repositoryPath;
  }

  public long getSavingsDueToDelta()
  {
    if ( diskUsed == null )
      return 0;
    return diskUsed.getDeltaSavings();
  }

  @SuppressWarnings("nls")
  public String getVersionedSizeStr()
  {
    if ( diskUsed == null )
    {
      return "";
    }
    // A negative total is logged with the login and shown as blank text rather than as a negative
    // size.
    long l = diskUsed.getBytesRemoved();
    if ( l < 0 )
    {
      LoggingFW.log( 30000, this, StringDecoder.decode( "" ) +login );
      return "";
    }
    // Integer division gives whole mebibytes rounded down, e.g. 3,000,000 bytes gives "2".
    return l/1048576L +"";
  }

  public String getSelFilter()
  {
    return selFilter;
  }

  public void setNumVersionsToKeep( int numVersionsToKeep )
  {
    this.numVersionsToKeep = numVersionsToKeep;
  }

  public String getPassword()
  {
    return password;
  }

  public void setProfileCount( int profileCount )
  {
    this.profileCount = profileCount;
  }

  @SuppressWarnings("nls")
  public String getLoginEncoded()
  {
    try {
      // If UnsupportedEncodingException is thrown, the login is returned unencoded.
      return URLEncoder.encode( login, "" );
    } catch ( UnsupportedEncodingException e ) {
      return login;
    }
  }

  @SuppressWarnings("nls")
  public String getFormattedLogin()
  {
    // Puts fullName first when the login is an email address and login first otherwise, with
    // decoded text pieces around them.
    return Mailer.isEmailAddress(login) ? StringDecoder.decode( "" ) +fullName +StringDecoder.decode( "" ) +login +StringDecoder.decode( "" ) :
                                          StringDecoder.decode( "" ) +login +StringDecoder.decode( "" ) +fullName +StringDecoder.decode( "" );
  }

  @SuppressWarnings("nls")
  private File getHistoryFile()
  {
    // Creates the history folder under the config folder on first use. The file name is built from
    // the login, so history is only found again under the same login.
    File folder = new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode( "" ) );
    if ( !folder.exists() )
      folder.mkdirs();
    return new File( folder, getLogin()+StringDecoder.decode( "" ) );
  }

  public void setDaysForDeleteRetention( int daysForDeleteRetention )
  {
    this.daysForDeleteRetention = daysForDeleteRetention;
  }

  public int getNumVersionsToKeep()
  {
    return numVersionsToKeep;
  }

  public void setGroupId( int groupId )
  {
    this.groupId = groupId ;
  }



  public void setSelFilter( String selFilter )
  {
    this.selFilter = selFilter;
  }

  public int getDaysForDeleteRetention()
  {
    return daysForDeleteRetention;
  }

  public String getLogin()
  {
    return login;
  }

  public void setDiskUsed( TransferStats transferStats )
  {
    this.diskUsed = transferStats;
  }

  public void setReportRecipient( String reportRecipient )
  {
    this.reportRecipient = reportRecipient;
  }

  public void setFullName( String nickname )
  {
    this.fullName = nickname;
  }
  
  @SuppressWarnings("nls")
  public String getFormattedDiskUsage()
  {
    
    if ( diskQuota <= 0 )
    {
      return FileUtil.formatBytes( this.getDiskUsed() ) +StringDecoder.decode( "" );
    }
    // The percentage is truncated to a whole number; e.g. 950 MB used of a 1000 MB quota gives 95.
    // Anything over 90 percent, or over the quota, takes the decorated form below.
    int percent = (int) ( this.getDiskUsed()*100/diskQuota ) ;
    String s = FileUtil.formatBytes( this.getDiskUsed() ) +StringDecoder.decode( "" )+ FileUtil.formatBytes( diskQuota ) ;
    return ( this.getDiskUsed() <= diskQuota && percent <= 90 ) ? s :
        StringDecoder.decode( "" ) +s +StringDecoder.decode( "" ); 
  }

  public String getReportRecipient()
  {
    return reportRecipient;
  }

  /**
   * Returns the version of this object which should be saved in the history file.
   */
  @SuppressWarnings("nls")
  public String stringifyHistory()
  {
    StringBuilder sb = new StringBuilder();
    // Writes the fields in this order: time, bytes used, profile count, versions to keep,
    // retention days. UserHistoryBean reads fields 0 to 4 in the same order, so both must change
    // together.
    sb.append( System.currentTimeMillis() ).append( StringDecoder.decode( "" ) );
    sb.append( this.getDiskUsed() ).append( StringDecoder.decode( "" ) );
    sb.append( this.getProfileCount() ).append( StringDecoder.decode( "" ) );
    sb.append( this.getNumVersionsToKeep() ).append( StringDecoder.decode( "" ) );
    sb.append( this.getDaysForDeleteRetention() );
    return sb.toString(); 
  }
  
  /**
   * Size in MB of the used bytes that are neither versioned nor delta
   */
  @SuppressWarnings("nls")
  public String getNonVersionedSizeStr()
  {
    if ( diskUsed == null )
    {
      return "";
    }
    // Subtracts the bytes-removed and elapsed-millis totals of the snapshot from its bytes sent,
    // then converts the result to mebibytes; a negative result is logged and shown blank.
    long l = diskUsed.getBytesSent() - ( diskUsed.getBytesRemoved() + diskUsed.getElapsedMillis() );
    if ( l < 0 )
    {
      LoggingFW.log( 30000, this, StringDecoder.decode( "" ) +login );
      return "";
    }
    return l/1048576L +""; 
  }
  
  public void setDiskQuotaString( String quota )
  {
    this.diskQuotaString= quota;
    // Keeps the quota text and its parsed byte value together, so the quota must be changed
    // through this method for the two to agree.
    diskQuota = FileUtil.parseSize( quota );
  }
  
  public void setActive( boolean active )
  {
    this.active = active;
  }

  public void setPassword( String password )
  {
    this.password = password;
  }

  public int getGroupId()
  {
    return groupId;
  }

  public long getDiskQuota()
  {
    return diskQuota;
  }

  public long getDiskUsed()
  {
    if ( diskUsed == null )
      return 0;
    return diskUsed.getBytesSent();
  }

  public String getDiskQuotaString()
  {
    return diskQuotaString;
  }

  /**
   * Reads the last history records from the file and returns the valid ones.
   */
  @SuppressWarnings("nls")
  public List<UserHistoryBean> fetchHistoryRecords( int maxRecords )
  {
    // maxRecords is used both as the list capacity and as the line count passed to tail, so it
    // must not be negative.
    List<UserHistoryBean> list = new ArrayList<>( maxRecords );
    
    File file = getHistoryFile();
    
    FileTail ft = new FileTail( file );
    List<String> l = new ArrayList<>();
    ft.tail( maxRecords, "", false, l );
    
    for ( String s : l )
    {
      UserHistoryBean uhb = new UserHistoryBean(s);
      // A line that failed to parse keeps dateRecorded 0, or diskUsed at its initial -1, and is
      // dropped, so the list can be shorter than maxRecords.
      if ( uhb.dateRecorded > 0 && uhb.diskUsed > -1)
        list.add( uhb );
    }
    
    return list;
  }

  public int getBandwidth()
  {
    return bandwidth;
  }

  @Override
  public int compareTo( UserBean ub )
  {
    // Beans without stats, or a null argument, compare as equal to anything, so disk use does not
    // define their position in a sort.
    if ( diskUsed == null || ub == null || ub.diskUsed == null)
    {
      return 0;
    }
    // The arguments are reversed, so sorting puts the user with the most bytes sent first.
    return Long.compare( ub.diskUsed.getBytesSent(), diskUsed.getBytesSent() );
  }

  @SuppressWarnings("nls")
  public String getDeltaSizeStr()
  {
    if ( diskUsed == null )
    {
      return "";
    }
    // Reports the elapsed-millis total of the snapshot divided by 1048576, with the same check for
    // negative values.
    long l = diskUsed.getElapsedMillis() ;
    if ( l < 0 )
    {
      LoggingFW.log( 30000, this, StringDecoder.decode( "" ) +login );
      return "";
    }
    return l/1048576L +""; 
  }

  
  public void setLogin( String login )
  {
    this.login = login;
  }
  
}
