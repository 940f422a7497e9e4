package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.util.LicenseManager2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes care of emails that are supposed to be rejected right at the front door
 */
public class FrontDoorRejector implements ScheduledTask {
  
  private static FrontDoorRejector instance = null;
  
  private List<String> rejectPatterns;
  
  private File configFile = new File(AppConfig.getConfigPath(), unnamed.h.k(""));
  
  public static final String LOG_TAG = "FrontDoorRejector";

  public static FrontDoorRejector getInstance() {
    if (instance == null) {
      instance = new FrontDoorRejector();
    }
    return instance;
  }
  
  /**
   * Checks the lower-cased raw headers and the message text against the
   * loaded reject patterns.
   * 
   * @param mp  Email message received, may be null
   * @param rawHeader - Raw headers of the message
   * 
   * @return  True if the message should be rejected, false otherwise
   */
  public boolean isRejected(MailParser mp, String rawHeader) {
    if (mp == null) {
      return false;
    }
    if (!LicenseManager2.getInstance().isLicenseValid()) {
      return false;
    }
    try {
      if (rawHeader == null) {
        rawHeader = "";
      }
      rawHeader = rawHeader.toLowerCase() + "\r\n" + mp.getMainBody();
      if (rejectPatterns == null) {
        return false;
      }
      for (String pattern : rejectPatterns) {
        if (rawHeader.indexOf(pattern) >= 0) {
          if (LoggingFW.isDebugEnabled(LOG_TAG)) {
            LoggingFW.log(10000, LOG_TAG, new StringBuilder().append(unnamed.h.k("")).append(mp.getFrom()).append(unnamed.h.k("")).append(TGlob.arrayToStr(mp.getAllRecipients(),"")).append(", Subject: ").append(mp.getSubject()).toString());
          }
          return true;
        } 
      }
    } catch (Throwable th) {
      LoggingFW.log(40000, this, new StringBuilder().append(unnamed.h.k("")).append(th.getMessage()).toString());
      return false;
    }
    return false;
  }
  
  /**
   * Loads the reject patterns from the configuration file, one per line.
   */
  private void loadPatterns() {
    if (!configFile.exists()) {
      return;
    }
    try {
      List<String> temp = new ArrayList<String>();
      TGlob.fillSetWithFileEntries(temp, configFile, true);
      rejectPatterns = temp;
    } catch (Exception ex) {
      LoggingFW.log(40000, this, new StringBuilder().append(unnamed.h.k("")).append(configFile).append(unnamed.h.k(""))
           .append(ex.getMessage()).toString());
    }
  }

  @Override
  public void runScheduledTask(boolean cancelled) {
    if (cancelled) {
      return;
    }
    loadPatterns();
  }

  @Override
  public String getScheduledTaskName() {
    return LOG_TAG;
  }

  private FrontDoorRejector() {
    TaskScheduler.getInstance().addTask(this);
    loadPatterns();
  }
}
