/*
 * Serves the pages for a list of remote servers and their license status, the backup profile
 * statistics, and an on-demand backup cycle. dealWithIt picks a branch from a submit parameter.
 * The settings-save branch runs before the feature-availability check, and every other branch runs
 * after it. Adding and removing servers both change the list returned by
 * BackupScheduler.getUserList(), join it into one string, write that string to AppConfig and save.
 * Most branches end in showConfigPage, which reads the license state and the same server list and
 * then dispatches to a JSP.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.backup.DRProfileRegistry;
import com.velronia.syncrify.backup.BackupScheduler;

import java.util.List;

import unnamed.StringDecoder;

public class DRServerConfig extends SyncrifyHandler
{
  private void removeServerEntry()
  {
    // Integer.parseInt throws on a missing or non-numeric parameter, so such a request never
    // reaches showConfigPage.
    int li_idx = Integer.parseInt (request.getParameter(StringDecoder.decode("")));
    List list = BackupScheduler.getInstance().getUserList ();
    // The entry is removed only when the index is below the list size. For example, with 3 servers
    // an index of 3 skips removal and just redisplays the page without touching the configuration.
    if (li_idx < list.size ())
    {
      list.remove (li_idx);
      String ls_userList = FileUtil.join (list, StringDecoder.decode("")) ;
      
      try
      {
        // setConfigValue returning false means the key could not be updated, so it is created with
        // addConfigValue instead. addServerEntry uses the same pattern.
        if (!AppConfig.getInstance().setConfigValue("", ls_userList)) 
          AppConfig.getInstance().addConfigValue("", ls_userList, (short) 1) ;
      }
      catch (InvalidInputException err)
      {
        LoggingFW.log (40000, this, err.getMessage()) ;
      }
      
      // The save runs even after an InvalidInputException was logged.
      AppConfig.getInstance().saveConfig () ; 
    }
    showConfigPage();    
  }
  
  /**
   * Returns the error message corresponding to the status code
   */
  private String statusMessage (int ai_status)
  {
    String ls_msg ;
    // Only -2, -1, 0, 2 and 3 have their own messages; any other code, including 1, gets the
    // default text. addServerEntry calls this only for codes other than 1.
    switch (ai_status)
    {
      case -2:
        ls_msg = StringDecoder.decode("");
      break ;
      
      case -1:
        ls_msg = StringDecoder.decode("");
      break ;
      
      case 0:
        ls_msg = StringDecoder.decode("");
      break ;
      
      case 2:
        ls_msg = StringDecoder.decode("") ;
      break ;
      
      case 3:
        ls_msg = StringDecoder.decode("");
      break ;
      
      default:
        ls_msg = StringDecoder.decode("");
    }
    
    return ls_msg;
  }

  /** 
   * Displays the configuration page
   */
  private void showConfigPage ()
  {
    // Each of states 0, 1 and 2 fills its own attribute and leaves the other two empty. Any other
    // state leaves all three empty.
    int li_licenseState = BackupScheduler.getInstance().getLicenseState () ;
    List   list_users   = BackupScheduler.getInstance().getUserList () ;
    
    request.setAttribute (StringDecoder.decode(""), li_licenseState == 0 ? StringDecoder.decode("") : "") ;
    request.setAttribute (StringDecoder.decode(""), li_licenseState == 1 ? StringDecoder.decode("") : "") ;
    request.setAttribute (StringDecoder.decode(""), li_licenseState == 2 ? StringDecoder.decode("") : "") ;
    request.setAttribute (StringDecoder.decode(""), list_users) ;
    addBreadcrum (new BreadcrumbHolder (StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
    dispatchToJsp (StringDecoder.decode(""));
    
  }
  /** 
   * Shows the statistics of the backup profiles
   */
  private void showStatistics ()
  {
    // Uses the same sorted profile list as showStatisticsPage, but adds no breadcrumb and renders
    // a different JSP.
    request.setAttribute (StringDecoder.decode(""), DRProfileRegistry.getInstance().getSortedProfiles()) ;
    dispatchToJsp (StringDecoder.decode(""));
  }
  
  /**
   * Shows the latest license status as HTML
   */
  private void showStatusHtml ()
  {
    
    String ls_server = request.getParameter (StringDecoder.decode("")) ;
    String ls_serverIdx = request.getParameter (StringDecoder.decode(""));
    // When an index parameter is present, it replaces the server name parameter with the entry at
    // that position. An index outside the list makes List.get throw.
    if (ls_serverIdx != null)
    {
      List list_users  = BackupScheduler.getInstance().getUserList () ;
      ls_server = (String ) list_users.get (FileUtil.toInt (ls_serverIdx, 0)) ;
    }
    
    
    // 1000 is the status used when no server was given. It matches none of the branches below, so
    // the reply keeps the initial HTML. For example, an empty server name gives status 1000 and
    // that initial value.
    int li_status = 1000 ;
    if (ls_server != null && !ls_server.isEmpty ())
    {
      BackupScheduler backupScheduler = BackupScheduler.getInstance();
      li_status = backupScheduler.validateRemoteLicense(ls_server);
    }
    
    String ls_html = StringDecoder.decode("");
   
      
      // Every negative status shares one reply here, unlike statusMessage, which tells -2 and -1
      // apart.
      if (li_status <= -1)
      {
        ls_html = StringDecoder.decode("");
      }
      else if (li_status == 0)
      {
        ls_html = StringDecoder.decode("");
      }
      else if (li_status == 1)
      {
        ls_html = StringDecoder.decode("");
      }
      else if (li_status == 2)
      {
        ls_html = StringDecoder.decode("");
      }
      else if (li_status == 3)
      {
        ls_html = StringDecoder.decode("");
      }
      
      
   displayRawHtml (ls_html) ;
  }
  
  /**
   * Saves the settings and adds a new server into the list of servers
   */
  private void addServerEntry ()
  {
    String ls_refresh = request.getParameter ("");
    
    // Without this parameter nothing is saved and the page is simply shown.
    if (ls_refresh == null)
    {
      showConfigPage ();
      return;
    }
    
    // This branch fires when the value matches and isQuotaExceeded() returns false. It stores a
    // message and redisplays the page before any configuration is written.
    if (ls_refresh.equals (StringDecoder.decode("")) && !isQuotaExceeded())
    {
      request.setAttribute (StringDecoder.decode(""), 
          StringDecoder.decode(""));
      showConfigPage();
      return; 
    }
    
    String ls_server = request.getParameter (StringDecoder.decode("")) ;
    String ls_newServer = null;
    try
    {
      // The parameter value is stored before the server is validated, so it is kept even when the
      // server is rejected.
      if (!AppConfig.getInstance().setConfigValue("", ls_refresh)) 
        AppConfig.getInstance().addConfigValue("", ls_refresh, (short) 2) ;           
      
      if (ls_server != null && ls_server.trim().length() > 0)
      {
        // The name is lowercased before validation and before the duplicate check, so "Host" and
        // "host" count as one entry.
        ls_server = ls_server.toLowerCase () ;
        int li_status = BackupScheduler.getInstance().validateRemoteLicense (ls_server) ;
        if (li_status == 1)
        {
          
          List list_users  = BackupScheduler.getInstance().getUserList () ;
          // A duplicate is not added and ls_newServer stays null, so no immediate backup is
          // scheduled. The list string is still rewritten.
          if (!list_users.contains (ls_server))
          {
            list_users.add (ls_server) ;
            ls_newServer = ls_server;
          }
          
          String ls_userList = FileUtil.join (list_users, StringDecoder.decode(""));;
          if (!AppConfig.getInstance().setConfigValue("", ls_userList)) 
            AppConfig.getInstance().addConfigValue("", ls_userList, (short) 1) ;                                  
        }
        else
        {
          String ls_msg = statusMessage (li_status);
          request.setAttribute (StringDecoder.decode("")
              , new StringBuilder (StringDecoder.decode(""))
              .append (ls_msg).toString()) ;
        }
      }

      // The save and the per-user backup run happen whether the server was added, rejected or left
      // blank.
      AppConfig.getInstance().saveConfig () ;
      BackupScheduler.getInstance()
      .runPerUserBackups() ;
      
      if (ls_newServer!= null)
      {
        // Only a server added by this request gets an immediate scheduled backup.
        BackupScheduler.getInstance().scheduleBackup (ls_newServer, true);
      }
      
    }
    catch (InvalidInputException err)
    {
      LoggingFW.log (40000, this, err.getMessage()) ;
    }
    showConfigPage();
  }

  /** 
   * Returns true if the current license has expired or its type is 2 or higher
   */
  private boolean isQuotaExceeded()
  {
    LicenseManager licenseManager = new LicenseManager () ;
    boolean        lb_out         = false ;
    
    // Expiry is checked first. An unexpired license of type 0 or 1 gives false, while type 2 or 3
    // gives true.
    if (licenseManager.isExpired())
    {
      lb_out = true; 
    }
    else if (licenseManager.getLicenseType() >= 2)
    {
      lb_out = true ;
    }
    
    return lb_out;
  }
  @Override
  protected void dealWithIt ()
  {
    String ls_submit = request.getParameter (StringDecoder.decode(""));
    // Saving settings is handled before isFeatureNotAvailable, so it still works when that check
    // would stop the request. It returns early after showing the page.
    if (ls_submit != null && ls_submit.equals (StringDecoder.decode("") ))
    {
      saveSettings () ;
      showConfigPage ();
      return ;
    }
    
    // When this returns true, the method returns without dispatching anything.
    if (isFeatureNotAvailable ())
      return ;
    
    // This attribute is set for every branch that follows.
    request.setAttribute (StringDecoder.decode(""), StringDecoder.decode(""));
    if (ls_submit != null && ls_submit.equals (StringDecoder.decode("")))
      addServerEntry ();
    else if (ls_submit != null && ls_submit.equals (""))
      removeServerEntry () ;
    else if (ls_submit != null && ls_submit.equals (StringDecoder.decode("")))
    {
      showStatusHtml ();
    }
    else if (ls_submit != null && ls_submit.equals (StringDecoder.decode("")))
    {
      showStatisticsPage () ;
    }
    else if (ls_submit != null && ls_submit.equals (StringDecoder.decode("")))
    {
      showStatistics () ;
    }
    else if (ls_submit != null && ls_submit.equals (StringDecoder.decode("")))
    {
      timeRefresh () ;
    }
    else
    {
      // A null or unrecognised submit value falls through to the configuration page.
      showConfigPage ();
    }
  }
  /** 
   * Stores the setting and saves the configuration file
   */
  private void saveSettings ()
  {
    try
    {
      AppConfig.getInstance().setConfigValue ("",
                                              "",
                                              (short) 2) ;
      
      AppConfig.getInstance().saveConfig () ;
    } 
    catch (InvalidInputException err)
    {
      // A failure is only logged. dealWithIt still shows the configuration page afterwards.
      LoggingFW.log (40000, this, StringDecoder.decode("") + err.getMessage());
    }
  }
  
  /**
   * Triggers an immediate backup cycle and reports the time it took. 
   */
  private void timeRefresh ()
  {
    // The duration covers only the time until runBackupCycle returns.
    long start = System.currentTimeMillis() ;
    BackupScheduler.getInstance()
    .runBackupCycle()  ;
    long end   = System.currentTimeMillis() ;
    
    request.setAttribute (StringDecoder.decode(""), StringDecoder.decode("") + FileUtil.formatDuration (end - start)) ;
    showConfigPage () ;
    
  }
  
  /** 
   * Renders the main statistics page
   */
  private void showStatisticsPage()
  {
    // Builds two breadcrumb levels, where showConfigPage builds one.
    addBreadcrum (new BreadcrumbHolder (StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")),
                new BreadcrumbHolder (StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")),
                StringDecoder.decode("")) ;

    request.setAttribute (StringDecoder.decode(""), DRProfileRegistry.getInstance().getSortedProfiles()) ;
    dispatchToJsp (StringDecoder.decode(""));
  }
  
 
}
