/*
 * Deletes a backup profile folder, or a sub-folder of one, for a user identified by a token and a
 * profile name. The checks run in order: the request tracker, the user lookup, the read-only list,
 * a global configuration flag, and path containment. Any failed check sends 401 or 500 and stops.
 * After that it deletes the matching settings folder and the repository folder, removes two
 * sibling files, queues backups of the affected paths and replies with a text message.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.ReadOnlyFlag;
import com.velronia.syncrify.util.SettingsStore;
import com.velronia.syncrify.backup.BackupScheduler;

import java.io.File;

import unnamed.StringDecoder;

public class DeleteProfile extends PageHandler
{
  /**
   * Deletes a backup profile, or a sub-folder of a backup profile, on the server 
   */
  @Override
  public boolean handle()
  {
    String ls_targetSubFolder = request.getParameter (StringDecoder.decode("")) ;
    String ls_token           = request.getParameter ("uid") ;
    String ls_profileName     = request.getParameter ("");
    
    // When the tracker takes the request, 401 is sent before any user lookup.
    if (RequestTracker.getInstance().tryHandle (request, ls_token, ls_profileName))
    {
      LoggingFW.log (30000, this, StringDecoder.decode("") + ls_token + StringDecoder.decode(""));
      send401 ();
      return true;
    }
    
    DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(ls_token, ls_profileName);
    // A failed lookup is audited and reported to the tracker as unsuccessful before returning 401.
    if( userHolder == null ){
      Auditor.getInstance().log(request, 14, StringDecoder.decode("") + ls_token + StringDecoder.decode("") + ls_targetSubFolder);
      send401() ;
      RequestTracker.getInstance().onRequest (request, ls_token, ls_profileName, false) ;
      return true ;
    }
    
    ReadOnlyFlag roFlag = new ReadOnlyFlag (userHolder, ls_targetSubFolder) ;
    // A requesting user listed on the read-only flag for this sub-folder gets 500 and nothing is
    // deleted.
    if (roFlag.isRequestUserListed (request)) 
    {
      LoggingFW.log (30000, this, StringDecoder.decode("") + ClientIpResolver.getClientAddress (request) + StringDecoder.decode(""));
      send500 ();
      return true;
    }
    
    if (AppConfig.getInstance().getBooleanValue ("")) 
    {
      LoggingFW.log (30000, this, StringDecoder.decode("") + ClientIpResolver.getClientAddress (request) + StringDecoder.decode(""));
      send500 ();
      return true;
    }
    File file = new File(userHolder.getFullRepositoryPath(), ls_targetSubFolder);
    // The target must lie strictly below the repository. A sub-folder such as "../other" resolves
    // outside and gets 500, and an empty sub-folder resolves to the repository itself and also
    // gets 500.
    if (!isInsideFolder (new File (userHolder.getFullRepositoryPath(), "."), file))
    {
      send500 ();
      return true;
    }
    
    LoggingFW.log (20000, this, StringDecoder.decode("") + ClientIpResolver.getClientAddress (request) + StringDecoder.decode("") + ls_targetSubFolder + StringDecoder.decode("") + ls_token);
    
    boolean lb_exists = false ;
    // When a settings folder exists, it is deleted and queued for backup. lb_exists then makes the
    // request count as a success even if the repository delete fails.
    File file_lastBackup = SettingsStore.getInstance().getOrCreateFolder (ls_token, ls_targetSubFolder);
    if (file_lastBackup != null)
    {
      lb_exists = true; 
      FileUtil.deleteRecursively (file_lastBackup);
      BackupScheduler.getInstance().backupFileAsync (file_lastBackup);      
    }
    
    // deleteRecursively(file) always runs. The failure reply is sent only when that delete fails
    // and there was no settings folder.
    if (!FileUtil.deleteRecursively (file) && !lb_exists) 
    {
        LoggingFW.log (30000, this, StringDecoder.decode("") + ls_targetSubFolder + StringDecoder.decode("") + ls_token);
        displayText (StringDecoder.decode(""));
    }
    else
    {
      // The results of delete() are ignored, so missing sibling files do not matter.
      new File (file.getParent(), file.getName() + "").delete () ; 
      new File (file.getParent(), file.getName() + BackupProfile.FILE_SUFFIX).delete () ;
      
      // Backups are queued for the deleted folder and both sibling files, whether or not each
      // still exists.
      BackupScheduler.getInstance().backupFileAsync (file);
      BackupScheduler.getInstance().backupFileAsync (new File (file.getParent(), file.getName() + "")) ;
      BackupScheduler.getInstance().backupFileAsync (new File (file.getParent(), file.getName() + BackupProfile.FILE_SUFFIX)) ;
      displayText (StringDecoder.decode(""));
    }
    return true ;
  }

  /**
   * Returns true if the target lies below the given base folder
   */
  private static boolean isInsideFolder (File base, File target)
  {
    try
    {
      String ls_base   = base.getCanonicalPath () ;
      String ls_target = target.getCanonicalPath () ;
      // The trailing separator stops a sibling like "/data/repo2" from matching the base
      // "/data/repo". Canonical paths resolve ".." first.
      String ls_prefix = ls_base.endsWith (File.separator) ? ls_base : ls_base + File.separator ;
      return ls_target.startsWith (ls_prefix) && ls_target.length () > ls_prefix.length () ;
    }
    catch (java.io.IOException err)
    {
      // A path that cannot be resolved counts as outside, so the caller sends 500.
      return false ;
    }
  }
}
