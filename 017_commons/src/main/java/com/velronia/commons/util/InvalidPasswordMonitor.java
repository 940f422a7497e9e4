package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Counts failed logins in memory, per IP address and source. Without a listener nothing is ever
 * reported as blocked.
 */
public class InvalidPasswordMonitor {
  public static final byte ST_POP3_SERVER=1, ST_IMAP_SERVER=2, ST_SMTP_SERVER=3, ST_WEB_SERVER=4, ST_OTHER=5; 
  
  public class IntruderDataHolder {
    /**
     * firstAttempt is fixed at creation. lastAttempt is what cleanup compares against the block
     * time.
     */
    long firstAttempt=System.currentTimeMillis(), lastAttempt=firstAttempt;
    int totalAttempts=0; 
    
    IntruderDataHolder() {
    }
    
    public String toString() {
      return new StringBuffer().append(firstAttempt).append("|").append(lastAttempt).append("|").append(totalAttempts).toString(); 
    }
  }
  
  private static InvalidPasswordMonitor singleton=null;
  private InvalidPasswordEventListener listener; 
  
  /**
   * Every call may also run the periodic cleanup, so expired entries are removed only when
   * getInstance is called.
   */
  public static InvalidPasswordMonitor getInstance() {
    if( singleton==null )
      singleton=new InvalidPasswordMonitor(); 
    singleton.cleanupIfNecessary(); 
    return singleton; 
  }
  
  private Hashtable<String, IntruderDataHolder> invalidAttemptTable=new Hashtable<String, IntruderDataHolder>(); 
  /**
   * Starting at 0 makes the first getInstance call run a cleanup right away.
   */
  long lastCleanup=0; 
  
  private InvalidPasswordMonitor() {    
  }
  
  /**
   * Adds a data entry to the the table that keeps track of invalid attempts. A successful attempt removes 
   * the entry for the IP and source. A failed attempt from a friendly IP is only reported to the listener 
   * and not recorded. 
   * 
   * @param ipAddress
   * @param pwd
   * @param type
   *  - ST_POP3_SERVER
   *  - ST_IMAP_SERVER
   *  - ST_SMTP_SERVER
   *  - ST_WEB_SERVER
   *  - ST_OTHER
   * @param success false if the attempt was a failed attempt and needs to added to the table that keeps track 
   *  of the failed attempts; else true. 
   * @return for a successful attempt, the number of failed attempts that were removed (0 if none). For a failed 
   * attempt, 0 if the call was from a friendly IP; else the total number of attempts. 
   */
  public int addEntry(String ipAddress, String ID, String pwd, byte type, boolean success) {
    if( success ) 
      return addSuccessAttempt(ipAddress, type); 
    return addFailureAttempt(ipAddress, ID, pwd, type); 
  }

  private int addFailureAttempt(String ipAddress, String ID, String pwd, byte type) {
    // Friendly IPs are reported to the listener but never counted, so they can never be blocked.
    if( FriendlyIPAddresses.getInstance().isIPFriendly(ipAddress) ) {
      if( this.listener!=null ) 
        this.listener.invalidPasswordEncountered(ipAddress, ID, pwd, 0, type);
      return 0;
    }
    
    String key=getKey(ipAddress, type); 
    IntruderDataHolder possibleIntruder=invalidAttemptTable.get(key); 
    if( possibleIntruder==null ) {
      possibleIntruder=this.new IntruderDataHolder(); 
      invalidAttemptTable.put(key, possibleIntruder); 
    } 
    // Refreshing lastAttempt on each failure keeps steadily failing entries from expiring in
    // cleanup.
    possibleIntruder.lastAttempt=System.currentTimeMillis(); 
    possibleIntruder.totalAttempts++; 
    
    if( listener!=null )
        listener.invalidPasswordEncountered(ipAddress, ID, pwd, possibleIntruder.totalAttempts, type);
    
    return possibleIntruder.totalAttempts; 
  }
  
  private int addSuccessAttempt(String ipAddress, byte type) {
    String key=getKey(ipAddress, type); 
    IntruderDataHolder possibleIntruder=invalidAttemptTable.get(key); 
    if( possibleIntruder==null ) 
      return 0; 
    
    // You have successfully logged in; hence the lock on the user may be removed. 
    invalidAttemptTable.remove(key); 
    // Returns how many failed attempts were discarded by this success.
    return possibleIntruder.totalAttempts; 
  }
  
  /**
   * Clean up entries that haven't had invalid attempts for a while. It goes through the invalidAttemptTable and 
   * removes the entries whose last attempt is older than the blocked time in minutes. The blocked time comes 
   * from the listener or, without a listener, from the system property invalid.pwd.blocked.time (default 10). 
   */
  private void cleanupEntries() {
    Enumeration<String>enu=invalidAttemptTable.keys();
    List<String>deletionCandidates=new ArrayList<String>();
    int  blockedTime;
    
    if( listener==null ) {
      // The property is in minutes. A non-numeric value throws NumberFormatException, which
      // cleanupIfNecessary catches and logs.
      blockedTime = Integer.parseInt(System.getProperty("invalid.pwd.blocked.time", "10")); 
    } else { 
      blockedTime = listener.getBlockedTimeInMinutes();
    }
    
    // Keys are collected first and removed in a second loop, so the table is not modified while
    // being enumerated.
    while( enu.hasMoreElements() ) {
      String key = enu.nextElement();
      
      // blockedTime minutes ago. In other words, if the system date is 7:06 PM 
      // and blockedTime is 10, then 10 minutes ago is 06:56 PM or whatever value 
      // is returned by System.currentTimeMillis(). 
      if( invalidAttemptTable.get(key).lastAttempt < System.currentTimeMillis() - 60000L * blockedTime) {
        deletionCandidates.add(key); 
      }
    }
    
    // Example: with blockedTime 10 the cutoff is 600000 ms, so an entry last touched 11 minutes
    // ago is removed here.
    for( String key: deletionCandidates ) {
      invalidAttemptTable.remove(key); 
    }
  }
  
  /**
   * If 10 minutes has elapsed since we cleaned up the invalid attempt table, cleanupEntries() is called. 
   */
  private void cleanupIfNecessary() { 
    // 600000 ms is 10 minutes. lastCleanup is updated before the cleanup runs, so a failing
    // cleanup is not retried until the next interval.
    if( lastCleanup + 600000 < System.currentTimeMillis() ) {
      lastCleanup=System.currentTimeMillis(); 
      try {
        cleanupEntries();
      } catch(Throwable t) {
        LoggingFW.log(40000, this, "Unable to perform Invalid password cleanup. " + t.getMessage()); 
      }
    }
  }
  
  public int getBlockedCount() {
    if( listener==null )
      return 0; 
    Iterator<IntruderDataHolder> ids=invalidAttemptTable.values().iterator();
    int totalBlocked=0; 
    int maxAllowed=listener.getNumberOfAttemptsBeforeBlockingTheIP();
    while( ids.hasNext() ) {
      // Counts only entries above the threshold, while isBlockingThresholdReached uses >=. With a
      // threshold of 3, an entry with exactly 3 attempts shows as blocked in getData but is not
      // counted here.
      if( ids.next().totalAttempts > maxAllowed ) {
        totalBlocked++; 
      }
    }
    return totalBlocked; 
  }
  
  /**
   * Returns the invalid password data in a tabular format. 
   *   <ul>
   *     <li>String[0]=IP Address</li>
   *     <li>String[1]=Source - One of Pop3 Server, Imap Server, Smtp Server, Http Server, Other</li>
   *     <li>String[2]=First Attempt date in string format</li>
   *     <li>String[3]=Last Attempt date in string format</li>
   *     <li>String[4]=Invalid Attempt counts</li>
   *     <li>String[5]=isBlocked?</li>
   *     <li>String[6]=Internal Key (for removing this person from the lock table).</li>
   *   </ul>
   * 
   * @return a 2D list with records holding the Invalid password information. 
   */
  public List<String[]> getData() {
    List<String[]> answer=new ArrayList<String[]> (); 
    
    Enumeration<String> addresses=invalidAttemptTable.keys();
    while(addresses.hasMoreElements() ) {
      String oneIPKey=addresses.nextElement(); 
      IntruderDataHolder data=invalidAttemptTable.get(oneIPKey); 
      // Column layout is as listed in the javadoc above. Column 6 is the key that removeOneIP
      // expects.
      String[] oneRec=new String[7]; 
      oneRec[0]=getIP(oneIPKey); 
      oneRec[1]=getSourceFromKey(oneIPKey); 
      oneRec[2]=TGlob.formatDate(data.firstAttempt); 
      oneRec[3]=TGlob.formatDate(data.lastAttempt); 
      oneRec[4]=""+data.totalAttempts; 
      oneRec[5]=isBlockingThresholdReached(data.totalAttempts)+""; 
      oneRec[6]=oneIPKey; 
      answer.add(oneRec);
    }
    return answer; 
  }
  
  /**
   * Returns the IP address from a string. The string is in the following format:
   * 
   * a.b.c.d-e
   *   where e is one of the values of ST_POP3_SERVER, ST_IMAP_SERVER and so on. 
   * 
   * @param key the IP address with the postfix type. Example: 1.1.1.1-2 where 2 means ST_IMAP_SERVER
   * @return the IP address in the a.b.c.d format; else full input 
   */
  String getIP(String key) {
    if( key==null )
      return ""; 
    int lastDash=key.lastIndexOf('-');
    if( lastDash==-1 )
      return key; 
    return key.substring(0, lastDash); 
  }
  
  /**
   * Returns a unique key for a given IP address. If a person is locked for POP3, Imap or Web, that should
   * not prevent him from going through other layers. Hence, each IP is assined multiple accounts - one per 
   * source. 
   *  
   * @param ipAddress
   * @param type
   *  - ST_POP3_SERVER (1) 
   *  - ST_IMAP_SERVER (2)
   *  - ST_SMTP_SERVER (3) 
   *  - ST_WEB_SERVER (4)
   *  - ST_OTHER (5)
   * @return the key in the ipAddress-type format
   */
  private String getKey(String ipAddress, byte type) {
    // String.valueOf turns a null IP into the text "null", giving keys such as "null-1".
    return new StringBuffer(String.valueOf(ipAddress)).append("-").append(type).toString(); 
  }

  public InvalidPasswordEventListener getListener() {
    return listener;
  }
  
  /**
   * Returns the source name from a string. The string is in the following format:
   * 
   *   a.b.c.d-e
   *     where e is one of the values ST_POP3_SERVER, ST_IMAP_SERVER and so on
   *   
   * @param key the IP address with the postfix type. Example: 1.1.1.1-2 where 2 means ST_IMAP_SERVER
   * @return the name of the source; empty if the source is unknown 
   */
  String getSourceFromKey(String key) {
    if( key==null )
      return ""; 
    int lastDash=key.lastIndexOf('-');
    if( lastDash==-1 )
      return getTypeDefinition((byte) -1); 
    
    // An unparseable suffix gives -1, which maps to "". The byte cast wraps larger numbers:
    // "x-257" becomes (byte)257 == 1, which is Pop3 Server.
    int type=TGlob.strToInt(key.substring(lastDash + 1), -1); 
    return getTypeDefinition((byte)type);
  }
  
  /**
   * Returns the String Version of the type. 
   * 
   * @param type The ID - one of ST_POP3_SERVER, ST_IMAP_SERVER and so on
   * @return the name of the type; empty if the type is unknown 
   */
  public String getTypeDefinition(byte type) {

    switch(type) {
        case ST_POP3_SERVER : return "Pop3 Server"; 
        case ST_IMAP_SERVER : return "Imap Server"; 
        case ST_SMTP_SERVER : return "Smtp Server";
        case ST_WEB_SERVER : return "Http Server"; 
        case ST_OTHER : return "Other"; 
    }
    
    return ""; 
  }
  
  /**
   * This method is called before the password validation is done. Without a listener, false is returned. 
   * If the totalAttempts for an IP is lower than numberOfAttemptsBeforeBlockingTheIP, then false is returned. 
   * Else the attempt is counted, listener.userBlockedEvent() is called and true is returned. 
   * 
   * @param ipAddress
   * @param ID
   * @param password
   * @param type One of ST_POP3_SERVER, ST_IMAP_SERVER and so on. 
   * @return true if the user should receive an invalid password message; else false. 
   * @see #addEntry(String, String, String, byte, boolean)
   * 
   * It returns true whenever the number of attempts reaches the allowed number of attempts, even if the 
   * login itself would succeed. That way the caller does not have to reset the lock after a successful login. 
   */
  public boolean isBlocked(String ipAddress, String ID, String password, byte type) {
    if( listener == null ) 
      return false; 
    
    String key=getKey(ipAddress, type); 
    
    IntruderDataHolder possibleIntruder=invalidAttemptTable.get(key);
    if( possibleIntruder==null )
      return false; 
    
    boolean returnValue=isBlockingThresholdReached(possibleIntruder.totalAttempts); 

    // Subtle behavior - the main reason for calling this method is to know if you should allow the 
    // login to proceed. Once the login process is done, you will call addEntry() to keep track of 
    // number of attempts - in other words - increment the totalAttempts value. To take care, increment 
    // that now. That way, the threshold is not crossed in one call. Besides, we treat this call as if the 
    // user just attempted to go. I prefer a safer side to keep the account locked rather than opening
    // the portal for hackers. 
    if( returnValue ) {
      // Counting the blocked try refreshes lastAttempt, so repeated tries push expiry further out.
      // Example: with a threshold of 3, the fourth try is refused and recorded as attempt 4.
      possibleIntruder.totalAttempts++; 
      possibleIntruder.lastAttempt=System.currentTimeMillis(); 
      listener.userBlockedEvent(ipAddress, ID, password, possibleIntruder.totalAttempts, type);
    } 
    return returnValue;
  }

  private boolean isBlockingThresholdReached(int totalAttempts) {
    if( listener==null )
      return false; 
    // The threshold is inclusive: with 3, the third recorded failure blocks the next try.
    if( totalAttempts >= listener.getNumberOfAttemptsBeforeBlockingTheIP() )
      return true; 
    return false;
  }
  
  /**
   * Returns the invalid password data in a string format. Each line in the final output is in 
   * the key|value format. 
   * 
   * @return a stringified version of the table in which the data is kept. 
   */
  public String printData() {
    StringBuffer results=new StringBuffer(); 
    
    Enumeration<String> keys=invalidAttemptTable.keys(); 
    while( keys.hasMoreElements() ) {
      String key=keys.nextElement(); 
      // One CRLF-terminated line per entry, in the form
      // key|firstAttempt|lastAttempt|totalAttempts.
      results.append(key).append("|").append(invalidAttemptTable.get(key).toString()).append("\r\n"); 
    }
   
    return results.toString(); 
  }

  /**
   * Reset the lock out state of all users. 
   */
  public void removeAllLocks() {
    invalidAttemptTable.clear();
  }
  
  /**
   * When a person is locked, after a while, he will be unlocked automatically by cleanupEntries. If 
   * someone intervenes and un-blocks a person, he may choose to do this as the data here represents 
   * the raw data. In other words, it does not know when this IP address can be re-enabled. 
   *  
   * @param key the internal key (IP address with the source postfix) to be removed from the in-memory repository. 
   */ 
  public void removeOneIP(String key) {
    if( key==null )
      return; 
    invalidAttemptTable.remove(key); 
  }
  
  public void setListener(InvalidPasswordEventListener listener) {
    this.listener = listener;
  }
}
