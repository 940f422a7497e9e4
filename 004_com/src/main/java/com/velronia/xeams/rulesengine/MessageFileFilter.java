package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.MessageFileHolder;

import java.io.File;
import java.io.FilenameFilter;

public class MessageFileFilter implements FilenameFilter {

  private int profileId;

  private String minFileDate;

  /* (non-Javadoc)
   * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
   */
  @Override
  public boolean accept(File dir, String name) {
    if (!name.toLowerCase().endsWith(unnamed.h.k(""))) {
      return false;
    }
    dir = null;

    MessageFileHolder msgFileHolder = null;
    try {
      msgFileHolder = new MessageFileHolder(name, 1);
    } catch (VelroniaException ex) {
      LoggingFW.log(10000, this, ex.getMessage());
      return false;
    }
    if (profileId != -1) {
      if (msgFileHolder.getProfileId() != profileId) {
        return false;
      }
    }

    if (minFileDate == null || minFileDate.trim().length() == 0) {
      return true;
    }
    return (msgFileHolder.getFileDate().compareTo(minFileDate) >= 0);
  }

  /**
   * Filters files in the folder based on the profile id and given date. 
   * 
   * @param   minDate the earliest date based on the file date. If null or blank, all files are included.
   * @param   profileId the profile id to match, or -1 to include all profiles
   */
  public MessageFileFilter(String minDate, int profileId) {
    minFileDate = minDate;
    this.profileId = profileId;
  }



}
