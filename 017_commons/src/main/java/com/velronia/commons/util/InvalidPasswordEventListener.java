package com.velronia.commons.util;

/**
 * Callback for InvalidPasswordMonitor. It supplies the blocking threshold and block duration, and
 * is told of failures and blocks. The source is one of the monitor's ST_ constants.
 */
public interface InvalidPasswordEventListener {
  public int getBlockedTimeInMinutes(); 
  public int getNumberOfAttemptsBeforeBlockingTheIP();
  /**
   * totalAttempts is 0 when the IP is friendly, because such attempts are not recorded.
   */
  public void invalidPasswordEncountered(String ipAddress, String ID, String password, int totalAttempts, byte source); 
  
  /**
   * This method is called when the call to InvalidPasswordMonitor.isBlocked() returns true.  
   * 
   * @param ipAddress
   * @param ID
   * @param password
   * @param totalAttempts
   * @param source
   *  - ST_POP3_SERVER (1)
   *  - ST_IMAP_SERVER (2)
   *  - ST_SMTP_SERVER (3)
   *  - ST_WEB_SERVER (4) 
   *  - ST_OTHER (5)
   */
  public void userBlockedEvent(String ipAddress, String ID, String password, int totalAttempts, byte source); 
}
