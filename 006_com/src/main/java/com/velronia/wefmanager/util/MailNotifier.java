package com.velronia.wefmanager.util;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.Bits;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.address.AddressParser;
import com.velronia.commons.util.address.ParsedAddress;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.installer.ExportHandler;
import com.velronia.sradef.util.RequestThrottle;
import com.velronia.wefmanager.users.UserFlagsManager;
import com.velronia.wefmanager.users.UserHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Helper class to send notification emails
 *  
 */
public class MailNotifier implements ExportHandler
{
  final static public int TYPE_DISABLED = 0;
  final static public int TYPE_FAILED_LOGIN = 1;
  final static public int TYPE_LOCKED = 2;
  final static public int TYPE_ACCOUNT_CHANGE = 3;
  final static public int TYPE_QUOTA = 4;
  final static public int TYPE_CONFIG = 5;
  final static public int TYPE_PASSWORD_EXPIRING = 6;
  final static public int TYPE_RESTRICTED = 7;
  final static public int TYPE_OTHER = 8;
  final static public int TYPE_ADMIN = 9;

  private static MailNotifier instance = null;
  
  // Store when events of various type were sent
  // key is an event identifier. Value is the time stamp when it was last sent.
  private Hashtable <String, Long> lastSentTimes = new Hashtable <String, Long> ();
  
  private MailNotifier()
  {
    RequestThrottle.getInstance().addListener(this);
    RequestThrottle.getInstance().setMonitoring(AppConfig.getInstance().getBooleanValue(""));
  }

  
  /**
   * Sends a templated notification message to the specified address 
   * 
   * @param requesterId
   * @param email
   */
  public void sendMessage (String requesterId, String email)
  {
    if (! Mailer.isValidAddress(email))
    {
      LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(email).append(
          StringDecoder.decode("")).toString());
      return;
    }

    String fileName = new StringBuilder(String.valueOf(StaticConfig.getInstance().getConfigFolder())).append(StringDecoder.decode("")).toString();
    File templateFile = new File(fileName);
    if (!templateFile.exists())
    {
      // Create the template from the bundled default
      String fileRelPath = StringDecoder.decode("");
      try
      {
        FileUtils.writeFile(templateFile, FileUtils.readResource(fileRelPath, 5000));
      }
      catch (Throwable ex)
      {
        LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(fileRelPath).append(StringDecoder.decode("")).append(
            ex.getMessage()).toString());
        return;
      }
    }
    
    if (!templateFile.exists())
    {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      return;
    }
    
    try
    {
      String template = FileUtils.readFile(templateFile);
      
      String subject = System.getProperty("", StringDecoder.decode(""));
      String fromEmailAddr = AppConfig.getInstance().getStringValue("");

      Hashtable ht = new Hashtable();
      ht.put(StringDecoder.decode(""), requesterId == null ? "" : requesterId);
      ht.put(StringDecoder.decode(""), fromEmailAddr);

      String result = FileUtils.replaceVariables(template, ht, StringDecoder.decode(""));
      MailSender mail = new MailSender();
      mail.sendText(email, subject, result);
    }
    catch (IOException ex)
    {
      LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(ex.getMessage()).toString());
    }
  }
  
  
  /**
   * Sends the system status report 
   */
  public void sendStatusReport()
  {
    Long lastMailSent = lastSentTimes.get(StringDecoder.decode(""));
    if (lastMailSent != null)
    {
      // Don't send more often than once every 10 minutes
      if (lastMailSent > System.currentTimeMillis() - 600000L)
      {
        return;
      }
    }
    
    lastSentTimes.put(StringDecoder.decode(""), new Long(System.currentTimeMillis()));    
    purgeOldEntries();
    
    LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode(""));
    File configFolder = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
    
    StringBuffer sb = new StringBuffer();
    
    sb.append(StringDecoder.decode(""))
        .append(NetworkUtils.getHostName())
        .append(StringDecoder.decode(""))
        .append(NetworkUtils.getHostAddress())
        .append(StringDecoder.decode(""));
    sb.append(StringDecoder.decode(""))
        .append(new StringBuilder(StringDecoder.decode(""))
            .append(configFolder.getAbsolutePath())
            .append(StringDecoder.decode("")).toString())
        .append(StringDecoder.decode(""));
    
    sendMail(StringDecoder.decode(""), sb.toString());
  }
  
  
  /**
   * Sends a report about the installation
   */
  public void sendSystemStatus()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(buildHeader());
    sb.append(StringDecoder.decode(""))
    .append(KeyProvider.getInstance().getFolder().getAbsolutePath())
    .append(StringDecoder.decode(""))
    .append(StringDecoder.decode(""))
    .append(StringDecoder.decode(""))
    .append(FileUtils.formatDateTime(KeyProvider.getInstance().getTimestamp()))
    .append("\r\n")
    .append(StringDecoder.decode(""))
    .append(KeyProvider.getInstance().getDetails());

    sendMail(StringDecoder.decode(""), sb.toString());
  }

  /**
   * Removes old entries that were saved in {@link #lastSentTimes}.
   */
  private void purgeOldEntries ()
  {
    Enumeration<String> keys = lastSentTimes.keys();
    List <String> keysToRemove = new ArrayList <String> ();
    while (keys.hasMoreElements())
    {
      String key = keys.nextElement();
      Long lastSent = lastSentTimes.get(key);
      
      if (lastSent != null)
      {
        // If an entry was saved longer than an hour ago, it can be removed.
        if (lastSent < System.currentTimeMillis() - 3600000L)
        {
          keysToRemove.add(key);
        }
      }
    }
    
    for (int i = 0; i < keysToRemove.size(); i++)
    {
      lastSentTimes.remove(keysToRemove.get(i));
    }
  }

  /**
   * Logs the specified event and, if notification for the event type is enabled, sends an email about it.
   * 
   * @param userRequest
   * @param type
   * @param message
   * @param requesterId
   * @return <code>true</code> if an email was sent
   */
  public boolean notifyEvent (HttpServletRequest userRequest, int type, String message, String requesterId)
  {
    String text = new StringBuilder(StringDecoder.decode("")).append(FileUtils.padRight(getMessageForType(type), 15, ' ')).append(StringDecoder.decode("")).append(message).toString();
    LoggingFW.log(10000, StringDecoder.decode(""), text);
    if (isEventEnabled(type))
    {
      LoggingFW.log(20000, this, StringDecoder.decode(""));
      sendEventMail(userRequest, type, message, requesterId);
      return true;
    }
    LoggingFW.log(20000, this, StringDecoder.decode(""));
    return false;
  }

  
  /**
   * Sends email for the specified event type.  This is invoked from {@link #notifyEvent(HttpServletRequest, int, String, String)}
   * ONLY IF the appropriate flag to send the email is on.  Otherwise no email will be sent.
   * 
   * @param type
   * @param message
   */
  private void sendEventMail (HttpServletRequest userRequest, int type, String message, String requesterId)
  {
    String fromEmailAddr = AppConfig.getInstance().getStringValue("");
    String subject = StringDecoder.decode("");
    
    try
    {
      String fileName = new StringBuilder(String.valueOf(StaticConfig.getInstance().getConfigFolder())).append(StringDecoder.decode("")).toString();
      File notificationTemplateFile = new File(fileName);
      if (!notificationTemplateFile.exists())
      {
        // Write a default template
        StringBuffer sb = new StringBuffer(351);
        sb.append(StringDecoder.decode(""));
        sb.append("\r\n");
        sb.append(StringDecoder.decode(""));
        sb.append("\r\n");
        sb.append("\r\n");
        sb.append(StringDecoder.decode(""));
        sb.append("\r\n");
        sb.append(StringDecoder.decode(""));
        sb.append("\r\n");
        sb.append(StringDecoder.decode(""));
        sb.append("\r\n");
        sb.append(StringDecoder.decode(""));
        sb.append("\r\n");
        sb.append(StringDecoder.decode(""));
        
        FileUtils.writeFile(notificationTemplateFile, sb.toString());
      }
      
      String template = FileUtils.readFile(notificationTemplateFile);

      Hashtable ht = new Hashtable();
      ht.put(StringDecoder.decode(""), ClientIpResolver.getClientAddress(userRequest));
      ht.put(StringDecoder.decode(""), FileUtils.currentTimestamp());
      ht.put(StringDecoder.decode(""), requesterId);
      ht.put(StringDecoder.decode(""), getMessageForType(type));
      ht.put(StringDecoder.decode(""), message);

      template = FileUtils.fillTemplate(template, ht);

      new MailSender().sendMail(fromEmailAddr, StringDecoder.decode(""), fromEmailAddr, "", "", subject, template, null, false, true, true);
    }
    catch (FileNotFoundException e)
    {
      LoggingFW.log(40000, this, e.getMessage());
    }
    catch (IOException e)
    {
      LoggingFW.log(40000, this, e.getMessage());
    }
    catch (VelroniaException e)
    {
      LoggingFW.log(40000, this, e.getMessage(), e);
    }
  }

  
  /**
   * Returns a message string that describes the specified type
   * @param type
   * @return
   */
  private String getMessageForType (int type)
  {
    switch (type)
    {
      case TYPE_ADMIN:
      {
        return StringDecoder.decode("");
      }
      case TYPE_DISABLED:
      {
        return StringDecoder.decode("");
      }
  
      case TYPE_FAILED_LOGIN:
      {
        return StringDecoder.decode("");
      }
  
      case TYPE_LOCKED:
      {
        return StringDecoder.decode("");
      }
  
      case TYPE_ACCOUNT_CHANGE:
      {
        return StringDecoder.decode("");
      }
  
      case TYPE_QUOTA:
      {
        return StringDecoder.decode("");
      }
  
      case TYPE_PASSWORD_EXPIRING:
      {
        return StringDecoder.decode("");
      }
  
      case TYPE_RESTRICTED:
      {
        return StringDecoder.decode("");
      }
      
      default:
      {
        return "";
      }
    }
  }

  
  /**
   * Returns <code>true</code> if notification of events of type <code>type</code> are enabled for this installation.
   * 
   * @param type
   * @return
   */
  private boolean isEventEnabled (int type)
  {
    boolean enabled = false;
    switch (type)
    {
      case TYPE_ADMIN:
      {
        enabled = AppConfig.getInstance().getBooleanValue("");
        break;
      }
      case TYPE_DISABLED:
      {
        AppConfig config = AppConfig.getInstance();
        
        String email = config.getStringValue(StringDecoder.decode(""));
        // Enabled only when a recipient is configured
        enabled = !email.equals("");
        break;
      }
      case TYPE_FAILED_LOGIN:
      {
        AppConfig config = AppConfig.getInstance();
        
        String email = config.getStringValue(StringDecoder.decode(""));
        // Enabled only when a recipient is configured
        enabled = !email.equals("");
        break;
      }
      case TYPE_LOCKED:
      {
        enabled = AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""));
        break;
      }
      case TYPE_ACCOUNT_CHANGE:
      {
        enabled = AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""));
        break;
      }
      case TYPE_QUOTA:
      {
        enabled = AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""));
        break;
      }
      case TYPE_CONFIG:
      case TYPE_PASSWORD_EXPIRING:
      case TYPE_RESTRICTED:
      case TYPE_OTHER:
      {
        enabled = true;
        break;
      }
    }

    return enabled;
  }

  /**
   * Returns the name of this handler.
   * 
   * @return The name of this handler
   */
  @Override
  public String getFileName()
  {
    return StringDecoder.decode("");
  }

  
  /**
   * Checks if the call is allowed for the specified request.  When the request's level reaches the
   * configured limit, an event to notify that condition is triggered.
   * 
   * @param userRequest
   * @param requesterId
   * @param servletName
   * @param level
   * @param isRestUserId
   * @return
   */
  @Override
  public boolean isExportAllowed (HttpServletRequest userRequest, String requesterId, String servletName, int level, boolean isRestUserId)
  {
    if (isRestUserId)
    {
      int limitLevelAdmin = Integer.parseInt(System.getProperty("", StringDecoder.decode("")));
      if (level == limitLevelAdmin)
      {
        notifyEvent(userRequest, TYPE_ADMIN, StringDecoder.decode("")
                + requesterId + StringDecoder.decode("") + StringDecoder.decode(""), requesterId);
      }

      if (level >= limitLevelAdmin && isEventEnabled(TYPE_ADMIN))
      {
        return true;
      }
    }
    else
    {
      int limitLevelFailure = Integer.parseInt(System.getProperty("", StringDecoder.decode("")));
      if (level == limitLevelFailure)
      {
        notifyEvent(userRequest, TYPE_FAILED_LOGIN, StringDecoder.decode("")
                + ClientIpResolver.getClientAddress(userRequest) + StringDecoder.decode("") + StringDecoder.decode(""), requesterId);
      }

      if (level >= limitLevelFailure && isEventEnabled(TYPE_FAILED_LOGIN))
      {
        return true;
      }
    }
    return false;
  }

  
  /**
   * Records the outcome of a request in the audit log and, for a failed request whose level has
   * reached the configured limit, triggers a notification.
   * 
   * @param userRequest
   * @param requesterId
   * @param servletName
   * @param isMessageDeliveredToClient
   * @param level
   * @param isRestUserId
   */
  @Override
  public void writeExport (HttpServletRequest userRequest, String requesterId, String servletName, boolean isMessageDeliveredToClient, int level, boolean isRestUserId)
  {
    if (isRestUserId)
    {
      return;
    }

    if (!isMessageDeliveredToClient)
    {
      // Check if level has reached.
      int limitLevel = Integer.parseInt(System.getProperty("", StringDecoder.decode("")));
      if (level >= limitLevel)
      {
        StringBuilder message = new StringBuilder(StringDecoder.decode(""))
                .append(requesterId);
        notifyEvent(userRequest, TYPE_DISABLED, message.toString(), requesterId);
      }
    }
    
    if (isMessageDeliveredToClient)
    {
      Auditor.getInstance().log(userRequest, 1, new StringBuilder(String.valueOf(requesterId)).append(StringDecoder.decode("")).toString());

      UserFlagsManager.getInstance().updateLastAccess(requesterId);
    }
    else
    {
      Auditor.getInstance().log(userRequest, 1, new StringBuilder(String.valueOf(requesterId)).append(StringDecoder.decode("")).toString());
    }
  }


  /**
   * Sends a templated notification to the user that includes the specified list of entries.
   * 
   * @param user
   * @param unusedUsers
   * @param daysOut
   */
  public void notifyUserWithList (UserHolder user, List<String> unusedUsers, int daysOut)
  {
    String ct = System.getProperty("", StringDecoder.decode(""));
    if (ct.equalsIgnoreCase(""))
    {
      return;
    }

    String notificationFileReference = StringDecoder.decode("");
    String template = FileUtils.loadTemplate(notificationFileReference, new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("")));
    if (template == null || template.isEmpty())
    {
      LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(notificationFileReference).append(StringDecoder.decode("")).toString());
      return;
    }

    long tagesSekunden = System.currentTimeMillis() - 86400000L * daysOut;

    Hashtable ht = new Hashtable();
    ht.put("", user.getFullNameNeverBlank());
    ht.put(StringDecoder.decode(""), FileUtils.formatDateTime(tagesSekunden));
    ht.put(StringDecoder.decode(""), new StringBuilder().append(daysOut).toString());
    ht.put(StringDecoder.decode(""), FileUtils.join(unusedUsers, "\r\n"));
    try
    {
      ht.put(StringDecoder.decode(""), SessionManager.listSessions(true, false));
    }
    catch (VelroniaException ex)
    {
      LoggingFW.log(30000, this, StringDecoder.decode("") + ex.getMessage());
      ht.put(StringDecoder.decode(""), "");
    }

    template = FileUtils.replaceVariables(template, ht, StringDecoder.decode(""));

    String subj = System.getProperty("", StringDecoder.decode(""));
    // Put the number of days into the subject
    subj = subj.replace(StringDecoder.decode(""), new StringBuilder().append(daysOut).toString());
    sendMailFromTemplate(user.getEmail(), subj, template, null);

  }


  /**
   * Sends the statistics of the specified scan to the configured address, attaching the
   * report file when something was found or could not be scanned.
   * 
   * @param scanProcessor
   */
  public void sendStatistics (FileScanTask scanProcessor)
  {
    // Create a string buffer with info
    String crlf = "\r\n";
    String subj = StringDecoder.decode("");
    StringBuffer sb = new StringBuffer();
    sb.append(buildHeader()).append(StringDecoder.decode("")).append(crlf)
    .append(crlf).append(new StringBuilder(StringDecoder.decode("")).append(FileUtils.formatDateTime(scanProcessor.getStartTime())).toString()).append(crlf)
    .append(new StringBuilder(StringDecoder.decode("")).append(FileUtils.formatDateTime(scanProcessor.getEndTime())).toString()).append(crlf)
    .append(new StringBuilder(StringDecoder.decode("")).append(scanProcessor.getDetectedCount()).toString()).append(crlf)
    .append(new StringBuilder(StringDecoder.decode("")).append(scanProcessor.getFlaggedCount()).toString()).append(crlf)
    .append(new StringBuilder(StringDecoder.decode("")).append(scanProcessor.getFailedCount()).toString()).append(crlf);
    if (scanProcessor.getRemovedCount() > 0)
    {
      sb.append(new StringBuilder(StringDecoder.decode("")).append(scanProcessor.getRemovedCount()).toString()).append(crlf);
    }
    if (scanProcessor.getFailedCount() > 0)
    {
      sb.append(crlf)
      .append(StringDecoder.decode(""))
      .append(crlf);
      sb.append(StringDecoder.decode(""));
      sb.append(crlf)
      .append(StringDecoder.decode(""))
      .append(crlf);
    }
    sb.append(crlf);
    List<File> attach = null;
    if (scanProcessor.getDetectedCount() > 0 || scanProcessor.getFailedCount() > 0)
    {
      sb.append(StringDecoder.decode(""));
      
      attach = new ArrayList<>();
      File file = scanProcessor.getReportFile();
      attach.add(file);
    }
    else
    {
      sb.append(StringDecoder.decode(""));
    }

    sendMailWithAttachments(subj, sb.toString(), attach);
  }


  /**
   * Sends a templated email to the configured sender address, if templated mail is enabled.
   * The <code>body</code> is parsed as an address whose parts are used as template fields.
   * 
   * @param recipient
   * @param subject
   * @param body
   */
  public void sendTemplatedMail (String recipient, String subject, String body)
  {
    String fromAddress  = AppConfig.getInstance().getStringValue("");

    if (!Mailer.isValidAddress(fromAddress))
    {
      LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(fromAddress).toString());
      return;
    }
    
    // Check if sender is enabled to send templated mail.
    long opts = AppConfig.getInstance().getLongValue("");
    if (!Bits.isSet(opts, 128L))
    {
      return;
    }
    
    String fileName = new StringBuilder(String.valueOf(StaticConfig.getInstance().getConfigFolder())).append(StringDecoder.decode("")).toString();
    File templateFile = new File(fileName);
    if (!templateFile.exists())
    {
      // Create the template from the bundled default
      String fileRelPath = StringDecoder.decode("");
      try
      {
        FileUtils.writeFile(templateFile, FileUtils.readResource(fileRelPath, 5000));
      }
      catch (Throwable ex)
      {
        LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(fileRelPath).append(StringDecoder.decode("")).append(
            ex.getMessage()).toString());
        return;
      }
    }
    
    
    if (!templateFile.exists())
    {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      return;
    }
    
    try
    {
      // Initialize template file
      String template = FileUtils.readFile(templateFile);
      
      String tmpSubj = System.getProperty("", new StringBuilder(StringDecoder.decode("")).append(subject).toString());
      
      ParsedAddress pa = (new AddressParser(body)).parse();

      
      Hashtable ht = new Hashtable();
      ht.put(StringDecoder.decode(""), recipient == null ? "" : recipient);
      ht.put(StringDecoder.decode(""), pa.getProvider());
      ht.put(StringDecoder.decode(""), pa.getAddress());
      ht.put(StringDecoder.decode(""), pa.getFirstName());
      ht.put(StringDecoder.decode(""), pa.getLastName());
      ht.put(StringDecoder.decode(""), pa.getOriginal());
      ht.put(StringDecoder.decode(""), subject);
      ht.put(StringDecoder.decode(""), FileUtils.currentTimestamp());
      ht.put(StringDecoder.decode(""), NetworkUtils.getHostName());
      
      template = FileUtils.replaceVariables(template, ht, StringDecoder.decode(""));

      MailSender mail = new MailSender();
      mail.sendText(fromAddress, tmpSubj, template);
 
    }
    catch (IOException ex)
    {
      LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(ex.getMessage()).toString());
      return;
    }
    catch (Throwable ex)
    {
      LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(ex.getClass().getName()).append(StringDecoder.decode("")).append(
          ex.getMessage()).toString(), ex);
      return;
    }

  }


  /**
   * Returns the shared instance, creating it on first use
   * 
   * @return
   */
  public static MailNotifier getInstance ()
  {
    if (instance == null)
    {
      instance = new MailNotifier();
    }
    return instance;
  }
  
  
  /**
   * Sends a templated notification to the user.
   * 
   * @param user
   * @param subject
   * @param daysOut
   */
  public void notifyUser (UserHolder user, String subject, int daysOut)
  {
    String notificationFileReference = StringDecoder.decode("");
    String template = FileUtils.loadTemplate(notificationFileReference, new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("")));
    if (template == null || template.isEmpty())
    {
      LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(notificationFileReference).append(StringDecoder.decode("")).toString());
      return;
    }
    
    long tagesSekunden = System.currentTimeMillis() - 86400000L * daysOut;

    Hashtable ht = new Hashtable();
    ht.put("", user.getFullNameNeverBlank());
    ht.put(StringDecoder.decode(""), FileUtils.formatDateTime(tagesSekunden));
    ht.put(StringDecoder.decode(""), new StringBuilder().append(daysOut).toString());
    ht.put(StringDecoder.decode(""), subject);
    try
    {
      ht.put(StringDecoder.decode(""), SessionManager.listSessions(true, false));
    }
    catch (VelroniaException ex)
    {
      LoggingFW.log(30000, this, StringDecoder.decode("") + ex.getMessage());
      ht.put(StringDecoder.decode(""), "");
    }

    template = FileUtils.replaceVariables(template, ht, StringDecoder.decode(""));

    subject = System.getProperty("", StringDecoder.decode(""));
    sendMailFromTemplate(user.getEmail(), subject, template, null);

  }
  
  
  /**
   * Sends the specified mail to the specified address.
   * 
   * @param emailAddress
   * @param subject
   * @param body
   * @param attachments
   */
  private void sendMailFromTemplate (String emailAddress, String subject, String body, List<File> attachments)
  {
    String fromEmailAddr = AppConfig.getInstance().getStringValue("");

    try
    {
      new MailSender().sendMail(fromEmailAddr, StringDecoder.decode(""), emailAddress, "", "", subject, body, attachments, true, true, true);
    }
    catch (VelroniaException ex)
    {
      LoggingFW.log(40000, this, StringDecoder.decode("") + emailAddress + StringDecoder.decode("") + subject + StringDecoder.decode("") + ex.getMessage());
    }
  }
  
  public String buildHeader()
  {
    String crlf = "\r\n";
    StringBuffer sb = new StringBuffer();
    sb.append(StringDecoder.decode("")).append(crlf)
    .append(StringDecoder.decode("")).append(crlf)
    .append(StringDecoder.decode("")).append(NetworkUtils.getHostName()).append(crlf)
    .append(StringDecoder.decode(""))
    .append(NetworkUtils.getHostAddress())
    .append(crlf).append(StringDecoder.decode(""))
    .append(crlf).append(crlf);
    return sb.toString();
    
  }


  /**
   * Sends an email using the specified <code>subject</code> and <code>body</code>.
   *
   * @param subject
   * @param body
   * @see #sendMailWithAttachments(String, String, List)
   */
  private void sendMail (String subject, String body)
  {
    sendMailWithAttachments(subject, body, (List <File>) null);
  }

  
  
  /**
   * Sends the specified message with specified attachment to the email specified in configuration
   * 
   * @param subject
   * @param body
   * @param attachments
   */
  private void sendMailWithAttachments (String subject, String body, List<File> attachments)
  {
    String fromEmailAddr = AppConfig.getInstance().getStringValue("");

    try
    {
      new MailSender().sendMail(fromEmailAddr, StringDecoder.decode(""), fromEmailAddr, "", "", subject, body, attachments, false, true, true);
    }
    catch (VelroniaException ex)
    {
      LoggingFW.log(40000, this, StringDecoder.decode("") + subject + StringDecoder.decode("") + ex.getMessage());
    }
  }
}
