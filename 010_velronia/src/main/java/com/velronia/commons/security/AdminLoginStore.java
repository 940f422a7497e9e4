/*
 * Keeps the admin accounts read from an XML config file in memory and answers lookups, login
 * checks, IP allow-list queries and two-factor state queries from that list. The private
 * constructor, reached through getInstance, loads the file once. reload clears the list and reads
 * the file again. addOrUpdateAdmin and removeAdmin change only memory until save rewrites the
 * whole file, while setPassword saves at once. Name lookups go through findRecord, which ignores
 * case. authenticate checks the password and then hands the record's pipe-separated IP patterns to
 * IpAllowList.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TFAManager;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class AdminLoginStore extends XmlConfigFile {

  private static final String EMPTY = "";
  private static final String ROLE_ELEMENT = "role";
  /**
   * Created on the first getInstance call and reused after that.
   */
  private static AdminLoginStore  INSTANCE = null;

  
  /**
   * isAdmin accepts this name even when no record exists for it.
   */
  private static final String ADMIN_USER_NAME = "admin";

  private static final String ADMINS_ELEMENT = "admins";
  private static final String DEFAULT_ADMIN_NAME = "admin";
  private static final String ALLOWED_IPS_ELEMENT = "allowedIPs";
  /**
   * Static, so it is shared across the class and replaced by setConfigFile; it is read by
   * loadConfig, save and getRecordCount.
   */
  private static File configFile = new File (StringDecoder.decode(""), StringDecoder.decode(""));
  /**
   * Filled by loadConfig and edited in memory by addOrUpdateAdmin and removeAdmin; save writes it
   * out.
   */
  private List<AdminRecord> records = new ArrayList<AdminRecord>();
  private static final String UID_ELEMENT = "uid";
  private static final String ROOT_ELEMENT = "adminLogins";
  private static final String LEVEL_ELEMENT = "level";

  public static AdminLoginStore getInstance(){
    if (INSTANCE == null) {
      INSTANCE = new AdminLoginStore();
    }
    return INSTANCE;
  }
  
  /**
   * Returns an empty string for a null or unknown user.
   */
  public String getPassword (String userName){
    AdminRecord rec = findRecord(userName);
    if (rec != null) {
      return rec.password;
    }
    return "";
  }
  
  /**
   * Only later reload, save and getRecordCount use the new file; records already loaded stay as
   * they are.
   */
  public void setConfigFile (File file) {
    configFile = file;
  }
  
  /**
   * An active TFA record whose disabledUntil is still in the future reports temporarily disabled;
   * for example, disabledUntil = now + 60000 gives tsTemporarilyDisabled. An active record with a
   * past disabledUntil gives tsEnabled, and no record or an inactive one gives tsDisabled.
   */
  public TfaState getTfaState(String uid) {
    TFARecord tfaRecord = TFAManager.getInstance().getRecord(uid);
    if (tfaRecord != null && tfaRecord.isActive() ) {
      if (tfaRecord.getDisabledUntil() > System.currentTimeMillis()) {
        return TfaState.tsTemporarilyDisabled;
      } else {
        return TfaState.tsEnabled;
      }
    }
    
    return TfaState.tsDisabled;
  }

  /**
   * Maps each record's user name to the numeric value of its TFA state.
   */
  public Map<String, Integer> getTfaStateValues() {
    Map<String, Integer> tfaValues = new Hashtable<String, Integer>();
    for (AdminRecord record : records) {
      tfaValues.put(record.username, getTfaState(record.username).getNumVal());
    }
    return tfaValues;
  }

  /**
   * Linear, case-insensitive scan where the first match wins, so "Admin" finds a record stored as
   * "admin".
   */
  private AdminRecord findRecord(String userName){
    if (userName == null) {
      return null;
    }
    for (AdminRecord record : records) {
      if (record.username.equalsIgnoreCase(userName)) {
        return record;
      }
    }
    return null;
  }

  /**
   * Returns false if the file is missing, cannot be parsed or throws IOException. It appends to
   * records without clearing them, which is why reload clears the list first.
   */
  private boolean loadConfig() {
    if (!configFile.exists()) {
      return false;
    }
    try {
      InputStream is = new FileInputStream (configFile);
      
      if (!readConfig(is)) {
        LoggingFW.log(40000, this, StringDecoder.decode(""));
        is.close();
        return false;
      }
      
      Node admins = goDeepAndGetElementNode(ADMINS_ELEMENT, 2);
      
      if( admins != null ){
        NodeList children = admins.getChildNodes();
        for( int i = 0 ; i < children.getLength() ; ++i ){
          Node n = children.item(i);
          
          // Whitespace and other non-element children are skipped; each element child becomes one
          // record.
          if( n.getNodeType() != Node.ELEMENT_NODE ) 
              continue;
          
          AdminRecord record = new AdminRecord();
          // Missing child elements fall back to an empty name, role 0, level 0, an empty password
          // and no IPs.
          record.username = getEmbeddedNodeValue(n, UID_ELEMENT, EMPTY);
          record.role = getEmbeddedNodeValueInt(n, ROLE_ELEMENT, 0);
          record.level = getEmbeddedNodeValueInt(n, LEVEL_ELEMENT,0);
          record.password = getEmbeddedPassword (n, EMPTY); 
          record.allowedIPs = getEmbeddedNodeValue(n, ALLOWED_IPS_ELEMENT, EMPTY); 
          records.add(record);
        }
      }
      is.close();
      return true;
    } catch (IOException ioe){
      LoggingFW.log(40000, this, StringDecoder.decode("") + configFile + StringDecoder.decode("") + ioe.getMessage());
    }
    return false;
  }
  /**
   * A null allowedIPs value is reported as an empty string.
   */
  public Map<String, String> getAllowedIpMap(){
    Map<String, String> m = new Hashtable<String, String>();
    
    for (AdminRecord record : records) {
      m.put(record.username, record.allowedIPs == null ? EMPTY : record.allowedIPs);
    }
    return m;
  }
  
  /**
   * An unknown user gives an empty string; a known user's value is returned as stored.
   */
  public String getAllowedIps (String uid){
    AdminRecord rec = findRecord(uid);
    if (rec == null) {
      return "";
    }
    return rec.allowedIPs;
    
  }

  /**
   * Returns -1 when the config file does not exist, which tells "no file" apart from a file with
   * zero admins.
   */
  public int getRecordCount (){
    if (!configFile.exists()) {
      return -1;
    }
    return records.size();
  }
  
  /**
   * If loading fails, the store simply starts with an empty list.
   */
  private AdminLoginStore() {
    loadConfig();
  }
  
  /**
   * Adds a new admin, or updates role, level, allowed IPs and (if given) the password of an existing one.
   * @param allowedIps Should be blank or null if there are no IPs
   * @return true if a new admin was added, false if an existing one was updated
   * @throws InvalidInputException if a new admin has no user name or no password
   */
  public boolean addOrUpdateAdmin(String username, String password, int role, int level, String allowedIps) throws InvalidInputException {
    // The match ignores case, so updating "ADMIN" changes an existing "admin" record and keeps its
    // stored name.
    AdminRecord found = findRecord(username);
    if (found == null) {
      // The name and password checks apply only when a new admin is added.
      if (username == null || username.isEmpty()) {
        throw new InvalidInputException(StringDecoder.decode(""));
      }
      if (password == null || password.isEmpty()) {
        throw new InvalidInputException(StringDecoder.decode(""));
      }
      AdminRecord rec = new AdminRecord();
      rec.username = username;
      rec.password = password;
      rec.level = level;
      rec.role = role;
      rec.allowedIPs = allowedIps == null ? EMPTY : allowedIps;
      records.add(rec);
      return true;
    } else {
      // A null or empty password keeps the current one. Role, level and IPs are overwritten as
      // given, including a null IP string.
      if (password != null && password.length() > 0) { 
        found.password = password;
      }
      found.role = role;
      found.level = level;
      found.allowedIPs = allowedIps;
      return false;
    }
  }

  /**
   * Changes that were never saved are dropped.
   */
  public void reload () {
    records.clear();
    loadConfig();
  }

  /**
   * Returns a sorted copy, so callers cannot change the records through it.
   */
  public List<String> getUserNames(){
    List<String> names = new ArrayList<String>();
    for (AdminRecord rec : records){
      names.add(rec.username);
    }
    Collections.sort(names);
    return names;
    
  }
  /**
   * Sets the password of an admin and saves the file
   * @param userId - Must be an existing user
   */
  public void setPassword ( String userId, String password){
    // An unknown user is ignored and nothing is saved.
    AdminRecord rec = findRecord(userId);
    if (rec == null) {
      return;
    }
    rec.password = password;
    save();
  }
  
  public boolean isAdmin (String userName) {
    if (userName == null || userName.isEmpty()) {
      return false;
    }
    AdminRecord record = findRecord(userName);
    if (record != null) {
      return true;
    }
    return userName.equalsIgnoreCase(ADMIN_USER_NAME);
  }
  
  /**
   * Builds a fresh document from the in-memory records and writes it over configFile, returning
   * the result of savePretty. Each record becomes one element holding uid, role, level, password
   * and allowedIPs.
   */
  public boolean save () {
    // Replaces the inherited document, so the file is written only from the records, not from what
    // was last read.
    document = createNewDocument();
    
    Node rootNode = document.createElement(ROOT_ELEMENT);
    document.appendChild(rootNode);
    Node admins = document.createElement(ADMINS_ELEMENT);
    for (AdminRecord record : records) {
      Element node = document.createElement(DEFAULT_ADMIN_NAME);
      addElementWithValue(node, UID_ELEMENT, record.username);
      addElementWithValue(node, ROLE_ELEMENT, record.role + EMPTY);
      addElementWithValue(node, LEVEL_ELEMENT, record.level + EMPTY);
      addPasswordElement(node, "", record.password);
      addElementWithValue(node, ALLOWED_IPS_ELEMENT, record.allowedIPs);
      admins.appendChild(node);
    }
    rootNode.appendChild(admins);
    
    return savePretty (configFile);
  }
  
  /**
   * Result codes are -1 for an unknown user, -2 for a wrong password and -3 for an address that is
   * not allowed; otherwise the code is the record's role. The password comparison is exact and
   * case-sensitive.
   */
  public LoginResult authenticate ( String userName, String password, String requestorsIpAddress){
    AdminRecord record = findRecord(userName);
    if (record == null) {
      return new LoginResult(userName, -1, 0);
    }
    
    if (!record.password.equals(password)) {
      return new LoginResult(userName, -2, 0);
    }
    
    // A null address skips the IP check completely.
    if (requestorsIpAddress == null) {
      // LoginResult marks success only when the code is above 0, so a role of 0 gives isSuccess
      // false even with the right password.
      return new LoginResult(userName, record.role, record.level);
    }
    
    IpAllowList ipList = new IpAllowList();
    // An empty or null pattern list makes addPatterns return false, which means the account has no
    // IP restriction.
    if (!ipList.addPatterns(record.allowedIPs)) {
      return new LoginResult(userName, record.role, record.level);
    }
    if (ipList.isAllowed(requestorsIpAddress)) {
      return new LoginResult(userName, record.role, record.level);
    }
    
    return new LoginResult(userName, -3, 0);
  }

  /**
   * Matches names ignoring case and returns right after removing, so the loop never continues over
   * the changed list. The change is not saved.
   */
  public boolean removeAdmin (String userName){
    for (AdminRecord record : records) {
      if (record.username.equalsIgnoreCase(userName)) {
        return records.remove(record);
      }
    }
    return false;
  }
  
}
