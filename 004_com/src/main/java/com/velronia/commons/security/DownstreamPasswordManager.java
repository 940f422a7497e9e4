/*
 * Singleton holding per-user downstream passwords in memory, keyed by lower-cased user name. The
 * constructor loads them from an XML file whose path comes from a system property. setPassword
 * marks the map dirty. Once registerScheduler has added the instance to TaskScheduler, each
 * scheduled run rewrites the whole file if anything has changed.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.commons.util.xml.XmlDocumentHelper;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class DownstreamPasswordManager extends XmlDocumentHelper implements ScheduledTask {

  private static final String PASSWORD_KEY = "Password";
  private static final String USER_KEY = "User";
  private static final String USER_NAME_KEY = "UserName";
  private static final String DOWNSTREAM_USERS_KEY = "DownstreamUsers";
  private static final String USERS_KEY = "Users"; 

  /**
   * Set by each stored password and cleared by saveUsers, which skips writing while it is false.
   */
  private boolean dirty = false;
  private boolean listenerRegistered = false;

  private Hashtable<String, PasswordEntry> passwords = new Hashtable<String, PasswordEntry>();
  private static final String TIMESTAMP_KEY = "";

  private static DownstreamPasswordManager instance = null;

  public static final String PASSWORD_MANAGER_PROPERTY = "enable.downstream.password.manager";

  @Override
  public String getScheduledTaskName() {
    return StringDecoder.decode("");
  }

  /**
   * Lower-cases the name before the lookup, so names set through setPassword match in any case. A
   * null name or an unknown user gives null.
   */
  public String getPassword(final String user) {
    if (user == null)
      return null;
    String userName = user.toLowerCase();
    DownstreamPasswordManager.PasswordEntry entry = passwords.get(userName.toLowerCase());
    if (entry == null) {
      return null;
    } else {
      return entry.password;
    }
  }

  private DownstreamPasswordManager() {
    loadUsers();
  }

  private File getStorageFile() {
    String path = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
    return new File(path);
  }

  @Override
  public void runScheduledTask(final boolean force) {
    saveUsers();
  }

  /**
   * timestamp holds the time of the last setPassword call, or the value read back from the file.
   */
  private static class PasswordEntry {
    long timestamp;
    String password;
  }

  public void setPassword(final String user, String password) {
    if (user == null) {
      return;
    }

    String userName = user.toLowerCase();

    PasswordEntry entry;
      entry = passwords.get(userName);
    if (entry == null) {
      entry = new PasswordEntry();
      passwords.put(userName, entry);
    } else if (password == null) {
      passwords.remove(userName);
      return;
    }
    entry.timestamp = System.currentTimeMillis();
    entry.password = password;
    dirty = true;
  }

  public void deleteStorageFile() {
    File del = getStorageFile();
      del.delete();
  }

  /**
   * Rebuilds the document from scratch as DownstreamUsers, then Users, then one User element per
   * entry, and writes it with savePretty. An unchanged map returns true without touching the file.
   */
  private boolean saveUsers() {
    if (dirty == false) {
      return true;
    }
    document = createNewDocument();

    Element users = document.createElement(DOWNSTREAM_USERS_KEY);
    Element subUsers = document.createElement(USERS_KEY);
    Enumeration<String> e = passwords.keys();
    while (e.hasMoreElements()) {
      String userName = e.nextElement();
      DownstreamPasswordManager.PasswordEntry entry = passwords.get(userName);
      Element user = document.createElement(USER_KEY);
      addElementWithValue(user, USER_NAME_KEY, userName);
      addPasswordElement(user, PASSWORD_KEY, entry.password);
      addElementWithValue(user, TIMESTAMP_KEY, String.valueOf(entry.timestamp));
      subUsers.appendChild(user);
    }
    users.appendChild(subUsers);

    document.appendChild(users);

    boolean success = savePretty(getStorageFile());
    dirty = false;
    return success;
  }

  /**
   * True only when the property matches the expected value and the storage file exists.
   */
  public boolean isPasswordManagerEnabled() {
    if (System.getProperty(PASSWORD_MANAGER_PROPERTY, StringDecoder.decode("")).equals(StringDecoder.decode("")) && getStorageFile().exists()) {
      return true;
    }
    return false;
  }

  /**
   * A missing or unreadable file leaves the map as it was and returns false.
   */
  private boolean loadUsers() {
    File storageFile = getStorageFile();
    if (!storageFile.exists()) {
      return false;
    }

    if (!readConfigFile(storageFile)) {
      return false;
    }

    passwords.clear();
    Node user = null;
    // Looks up the Users element, which saveUsers places inside DownstreamUsers.
    Node users = goDeepAndGetElementNode(USERS_KEY, 2);
    if (users != null) {
      NodeList list = users.getChildNodes();
      for (int i = 0; i < list.getLength(); i++) {
        user = list.item(i);
        // Skips nodes that are not elements, such as the whitespace text between elements in a
        // pretty-printed file.
        if (user.getNodeType() == Node.ELEMENT_NODE) {
          DownstreamPasswordManager.PasswordEntry entry = new PasswordEntry();
          entry.timestamp = getEmbeddedNodeValueLong(user, TIMESTAMP_KEY, 0);
          entry.password = getEmbeddedPassword(user, PASSWORD_KEY);
          String userName = getEmbeddedNodeValue(user, USER_NAME_KEY);
          // Entries without a user name are dropped.
          if (!userName.isEmpty()) {
            passwords.put(userName, entry);
          }
        }
      }
      return true;
    }
    return true;
  }

  /**
   * A flag guards this method, so repeated calls add the task to the scheduler only once.
   */
  public void registerScheduler() {
    if (listenerRegistered) {
      return;
    }
    LoggingFW.log(20000, this, StringDecoder.decode(""));
    TaskScheduler.getInstance().addTask(this);
    listenerRegistered = true;
  }

  /**
   * The first call builds the instance and so reads the storage file.
   */
  public static DownstreamPasswordManager getInstance() {
    if (instance == null) {
      instance = new DownstreamPasswordManager();
    }
    return instance;
  }
}
