/*
 * Keeps a map of user names to passwords, each stamped with the time it was last set, backed by an
 * XML store file whose path comes from a system property. The single instance loads the store when
 * it is first built and works on the map in memory after that. setPassword marks the map dirty.
 * After register() adds the instance as a configuration listener, each change event saves the map,
 * but only when it is dirty. Each save rebuilds the whole document from the map and writes it to
 * the store file.
 */
package com.velronia.auth;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.core.util.config.ConfigChangeNotifier;
import com.velronia.core.util.config.ConfigListener;
import com.velronia.xml.XmlConfigBase;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class DownstreamPasswordManager extends XmlConfigBase implements ConfigListener {
  
  /**
   * Filled from the store file by loadUsers and changed by setPassword; saveUsers writes all of it
   * each time.
   */
  private Hashtable<String, UserEntry> users;
  private boolean registered = false;
  /**
   * Set by every change in setPassword and cleared after each save attempt, whether or not the
   * write succeeded.
   */
  private boolean dirty = false; 
  /**
   * Created on the first getInstance call.
   */
  private static DownstreamPasswordManager instance = null;

  private static final String DOWNSTREAM_USERS_TAG = "DownstreamUsers";
  private static final String USERS_TAG = "Users";
  private static final String USER_TAG = "User";
  public static final String ENABLE_PROPERTY = "enable.downstream.password.manager";
  private static final String USER_NAME_TAG = "UserName";
  private static final String EMPTY = "";
  private static final String PASSWORD_TAG = "Password";

  private static class UserEntry {
    long timestamp;
    String password;
  }

  private DownstreamPasswordManager(){
    users = new Hashtable<String, UserEntry>();
    // If the store file is missing or cannot be parsed, the map stays empty.
    loadUsers();
  }
  

  public void deleteStore(){
    File file = getStoreFile();
    file.delete();
  }
  
  
  public boolean isDownstreamEnabled(){     
    // True only when the enable property, with its default, matches the expected value and the
    // store file exists.
    return System.getProperty(ENABLE_PROPERTY, StringDecoder.decode("")).equals(StringDecoder.decode("")) && getStoreFile().exists();
  }
  

  /**
   * Causes this class to listen for configuration change events so it can store users if necessary, when the configuration data changes. 
   */
  public void register(){ 
    // Stops repeated calls from adding the listener more than once.
    if (registered){
      return;
    }
    
    LoggingFW.log(20000, this, StringDecoder.decode(""));
    ConfigChangeNotifier.getInstance().addListener(this);
    registered = true;
  }

  
  @Override
  public void configChanged(boolean success) {
    // The result of the save is ignored here.
    saveUsers();
  }

  
  private boolean loadUsers() {
    File file;
    if (!(file=getStoreFile()).exists()){
      return false;
    }
    else if (!loadDocument(file)){
      return false;
    }
    else {
      // Only reached once the document has loaded, so a bad file leaves the current map untouched.
      users.clear();          // Clear the current list of users
      // If no Users element is found, the map stays empty and the load still returns true.
      Node root, rootNode = findNode(USERS_TAG, 2);
      if ((root = rootNode)!= null) {
        NodeList nodeList = root.getChildNodes();
        Node node;
        for (int i=0; i < nodeList.getLength(); i++){
          // Only element children become entries, so whitespace text nodes are skipped.
          if ((node=nodeList.item(i)).getNodeType() == Node.ELEMENT_NODE){
            UserEntry userEntry = new UserEntry();
            userEntry.timestamp = getLongValue(node, EMPTY, 0);
            String name, password = getSecureValue(node, PASSWORD_TAG);
            // Entries whose user name is empty are dropped.
            if (!((name = getValue(node, USER_NAME_TAG)).isEmpty())){
              userEntry.password = password;
              users.put(name, userEntry);
            }
          }
        }
        return true;
      }
      else {
        return true;
      }
    }
  }

  private boolean saveUsers() {
    if (!dirty){
      return true;
    }
    else {
      // A new document is built on each save, so the file always matches the current map.
      document = newDocument();
      
      // Create top level node
      Node downstreamUsers = document.createElement(DOWNSTREAM_USERS_TAG);
      Node usersNode       = document.createElement(USERS_TAG);
      for (Enumeration<String> userIDs = users.keys(); userIDs.hasMoreElements();){
        String name = userIDs.nextElement();
        UserEntry userEntry = users.get(name); 
        Element userNode = document.createElement(USER_TAG);     
        setValue(userNode, USER_NAME_TAG, name);
        setSecureValue(userNode, PASSWORD_TAG, userEntry.password);
        setValue(userNode, EMPTY, userEntry.timestamp+EMPTY);
        usersNode.appendChild(userNode);
      }
      downstreamUsers.appendChild(usersNode);
      document.appendChild(downstreamUsers);
      
      boolean success;
      success = saveDocument(getStoreFile());
      dirty = false;
      return success;
    }
  }  
  
  private File getStoreFile(){
    // The store path comes from a system property, which has a default.
    String path = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
    File file =  new File(path);
    return file;
  }
  
  public static DownstreamPasswordManager getInstance(){
    if (instance == null){
      instance = new DownstreamPasswordManager();
    }
    return instance;
  }

  public void setPassword(String userName, String password){
    if (userName == null){
      return;
    }
    UserEntry userEntry;
    // Names are lowercased, so "Alice" and "alice" share one entry.
    userName = userName.toLowerCase();
    userEntry = (users.get(userName));
    // A new name always gets an entry, even when the password is null. For an existing name, a
    // null password removes the entry instead.
    if (userEntry == null){
      userEntry = new UserEntry();
      users.put(userName, userEntry);
    }
    else {
      if (password == null){
        users.remove(userName);
        dirty = true;
        return;
      }
    }
    
    // Records when the password was last set. This value is saved alongside it.
    userEntry.timestamp = System.currentTimeMillis();
    userEntry.password = password;
    
    dirty = true;
  }
  
  public String getPassword(String userName){
    if (userName == null){
      return null;
    }
    
    UserEntry userEntry;
    userName = userName.toLowerCase();
    // Returns null for an unknown name.
    if ((userEntry = users.get(userName.toLowerCase())) == null){
      return null;
    }
    else {
      return userEntry.password;
    }    
  }


  @Override
  public String getName() {
    // Name this listener reports to the change notifier.
    return StringDecoder.decode("");
  }
}
