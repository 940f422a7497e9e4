/*
 * Stores downstream passwords in a Hashtable keyed by user name, loaded from an XML file whose
 * path comes from a system property. getInstance creates the store and loads the file. setPassword
 * changes only memory and marks the store dirty. Once register has added the store to the
 * Watchdog, each scheduled run writes the file if it is dirty. isEnabled needs both the property
 * value and an existing file.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.watchdog.ScheduledTask;
import com.velronia.commons.util.watchdog.Watchdog;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class DownstreamPasswordStore extends XmlConfigFile implements ScheduledTask {
	
  private static final String EMPTY = "";

  public static final String ENABLE_PROPERTY = "enable.downstream.password.manager";

  private static final String PASSWORD_ELEMENT = "Password";

  private static DownstreamPasswordStore instance=null;
  
  private static class UserEntry{
		long lastModified;
		String password;
	}
	
	/**
	 * Keys are lowercased by setPassword and getPassword; loadUsers stores names exactly as they
	 * appear in the file.
	 */
	private Hashtable<String, UserEntry> users;
	private static  final String USERS_ELEMENT = "Users", USER_ELEMENT = "User", USER_NAME_ELEMENT= "UserName", DOWNSTREAM_ROOT_ELEMENT = "DownstreamUsers";
	private boolean registered = false;
	/**
	 * Set by every setPassword call that changes something, and cleared by saveIfDirty.
	 */
	private boolean dirty = false;
	
	public void deleteFile () {
		getStoreFile().delete();
	}
	
	public boolean isEnabled () {
    // Returns true only when the enable property has the expected value and the store file exists.
    if (System.getProperty(ENABLE_PROPERTY, StringDecoder.decode("")).equals(StringDecoder.decode("")) && getStoreFile().exists()) {
      return true;
		}
		return false;
	}
	
	@Override
	public void runScheduledTask(boolean forced) {
		saveIfDirty();
	}

	/**
	 * Returns true without writing when nothing changed. dirty is cleared whatever savePretty
	 * returns, so a failed write is tried again only after the next change.
	 */
	private boolean saveIfDirty () {
		if (!dirty) {return true;}
		document = createNewDocument();
		Node rootNode = document.createElement(DOWNSTREAM_ROOT_ELEMENT);
		Node node = document.createElement(USERS_ELEMENT);
		for (Enumeration<String> eh = users.keys(); eh.hasMoreElements(); ) {
			String key = eh.nextElement();
			UserEntry entry = users.get(key);
			Element element = document.createElement(USER_ELEMENT);
			addElementWithValue(element, USER_NAME_ELEMENT, key);
			addPasswordElement(element, PASSWORD_ELEMENT, entry.password);
			// lastModified is written as a decimal string and read back by loadUsers with 0 as the
			// default.
			addElementWithValue(element, EMPTY, entry.lastModified + EMPTY);
			node.appendChild(element);
		}
		rootNode.appendChild(node);
		document.appendChild ( rootNode);
		boolean retVal = savePretty(getStoreFile());
		dirty = false;
		return retVal;
	}


	/**
	 * The registered flag keeps the task from being added to the Watchdog more than once.
	 */
	public void register() {
		if (registered) {return;}
    LoggingFW.log(20000, this, StringDecoder.decode(""));
		Watchdog.getInstance().addTask(this);
		registered = true;
	}
	
	private File getStoreFile() {
    String path = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		return new File (path);
	}

	@Override
	public String getScheduledTaskName() {
    return StringDecoder.decode("");
	}

	public static DownstreamPasswordStore getInstance (){
		if (instance == null){
			instance = new DownstreamPasswordStore();
		}
		return instance;
	}
	
	private DownstreamPasswordStore() {
		users = new Hashtable<String, DownstreamPasswordStore.UserEntry>();
		loadUsers();
	}

	/**
	 * Returns false if the file is missing or unreadable, and in that case leaves the current
	 * entries untouched. Entries with an empty user name are dropped.
	 */
	private boolean loadUsers() {
		File storeFile = getStoreFile();
		if(!storeFile.exists()){
			return false;
		}

		if ( !readConfigFile(storeFile) ) {
			return false;
		}

		users.clear();
		Node usersElement = goDeepAndGetElementNode(USERS_ELEMENT, 2);
		if (usersElement != null) {
			NodeList children = usersElement.getChildNodes();
			for( int i = 0 ; i < children.getLength() ; ++i ){
				Node n = children.item(i);
				if( n.getNodeType() != Node.ELEMENT_NODE ) continue;
				UserEntry entry = new UserEntry();
				entry.lastModified = getEmbeddedNodeValueLong(n, EMPTY, 0);
				entry.password = getEmbeddedPassword(n, PASSWORD_ELEMENT);

				String userName = getEmbeddedNodeValue(n, USER_NAME_ELEMENT);
				if( !userName.isEmpty()){
					users.put(userName, entry);
				}
			}
		}
		return true;
	}

	/** A null password removes an existing user. */
	public void setPassword(String userName, String password){
		if(userName == null){
			return;
		}
		userName = userName.toLowerCase();
		UserEntry entry = users.get(userName);
		if(entry == null){
			entry = new UserEntry();
			users.put(userName, entry);
		}
		else if(password == null){
			users.remove(userName);
			dirty = true;
			return;
		}
		entry.lastModified = System.currentTimeMillis();
		entry.password = password;
		dirty = true;
	}

	/**
	 * Lowercases the name before lookup and returns null for a null or unknown user.
	 */
	public String getPassword(String userName) {
		if (userName == null) {
			return null;
		}
		UserEntry entry = users.get(userName.toLowerCase());
		if (entry == null) {
			return null;
		}
		return entry.password;
	}
}
