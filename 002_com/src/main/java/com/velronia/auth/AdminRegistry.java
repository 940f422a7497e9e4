package com.velronia.auth;

import com.velronia.core.cache.CacheManager;
import com.velronia.core.cache.CacheRecord;
import com.velronia.crypto.AppCheckedException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.XmlConfigBase;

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

/**********
 * 
 * This class maintains the admin logins and passwords. They are stored in an XML file.
 *
 */
public class AdminRegistry extends XmlConfigBase {
	
	private static final String ADMINS_TAG  = "admins";
	private static final String ADMIN_LOGINS_TAG  = "adminLogins";
	private static final String ADMIN_NAME  = "admin";
	
	private static final String EMPTY_STRING = "";
	private static final String ALLOWED_IPS_ATTRIBUTE = "allowedIPs";
	private static final String ROLE_ATTRIBUTE = "role";
	private static final String LEVEL_ATTRIBUTE = "level";
	private static final String UID_ATTRIBUTE = "uid";
	private List<KeyedRecord> admins = new ArrayList<KeyedRecord>();
	
	private static final String DEFAULT_ADMIN_UID = "admin";
	
	private static AdminRegistry instance = null;
	private static File configFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
	
	public List<String> listUids() {
		List<String> out = new ArrayList<String>();
		for(KeyedRecord r : admins) {
			out.add(r.name);
		}
		Collections.sort(out);
				
		return out;
	}
	public Map<String, String> getAllowedIpsByUid() {
		Map<String, String >out = new Hashtable<String, String>();
		for(KeyedRecord r : admins) {
			out.put(r.name, r.tags==null?EMPTY_STRING:r.tags);
		}
		return out;
	}

	public boolean addOrUpdateAdmin(String uid, String password, int privilege, int maxTries, String allowedIps) throws AppCheckedException {
		KeyedRecord admin = findAdmin(uid);
		if(admin == null) {
			if(uid == null || uid.isEmpty()) {
				throw new AppCheckedException(StringDecoder.decode(""));
			}
			if(password == null || password.isEmpty()) {
				throw new AppCheckedException(StringDecoder.decode(""));
			}
			
			admin = new KeyedRecord();
			admin.name = uid;
			admin.key = password;
			admin.retries = maxTries;
			admin.priority = privilege;
			admin.tags = allowedIps==null?EMPTY_STRING:allowedIps;
			admins.add(admin);
			return true;
		}
			
		// Update and return false
		if(password != null && password.length() > 0) {
			admin.key= password;
		}
		admin.priority = privilege;
		admin.retries = maxTries;
		admin.tags = allowedIps;
		return false;
		
	}
	
	/**************
	 * Get the lock status of the user from its cache record
	 * @param uid
	 */
	public AdminStatus getStatus(String uid) {
		CacheRecord r = CacheManager.getInstance().getRecord(uid);
		if(r == null || !r.isEnabled()) {
			return AdminStatus.ACTIVE;
		}
		if(r.getExpiry() > System.currentTimeMillis()) {
			return AdminStatus.LOCKED;
		} 
		return AdminStatus.EXPIRED;
	}
	
	public boolean isAdmin(String id) {
		if(id == null || id.isEmpty()) {
			return false;
		}
		// Known admin
		if(findAdmin(id) != null) {
			return true;
		}
		// Otherwise only the default UID is valid. 
		return id.equalsIgnoreCase(DEFAULT_ADMIN_UID);
	}
	
	
	
	public int getAdminCount() {
		if(!configFile.exists()) {
			return -1;
		}
		return admins.size();
	}
	
	public String getAllowedIps(String userId) {
		KeyedRecord admin = findAdmin(userId);
		if(admin != null) {
			return admin.tags;
		}
		return EMPTY_STRING;
	}
	
	
	/************
	 * Authenticate the supplied credentials and returns the privilege level of the matching user.
	 * If the ip address pattern associated with the user doesn't match the specified ip address then no auth is given. 
	 * @param userId
	 * @param userPwd
	 * @param ip_address
	 */
	public LogSource authenticate(String userId, String userPwd, String ip_address) {
		KeyedRecord admin = findAdmin(userId);
		if(admin == null) {
			return new LogSource(userId, -1, 0);
		}
		if(!admin.key.equals(userPwd)) {
			return new LogSource(userId, -2, 0);
		}
		
		if(ip_address == null) {
			return  new LogSource(userId, admin.priority, admin.retries);
		}
		
		IpAllowList list = new IpAllowList();
			
		// Empty list means everything is fine. 
		if(!list.loadEntries(admin.tags)) {
			return  new LogSource(userId, admin.priority, admin.retries);
		}
		if(list.matchesAny(ip_address)) {
			return  new LogSource(userId, admin.priority, admin.retries);
		}
		return new LogSource(userId, -3, 0);
	}
	
	/**********
	 * Set password if there is an matching admin in the admins list
	 * @param uid
	 * @param pwd
	 */
	public void setPassword(String uid, String pwd) {
		KeyedRecord admin = findAdmin(uid);
		if(admin != null) {
			admin.key = pwd;
			saveConfig();
		}
	}
	
	public void setConfigFile(File f) {
		configFile = f;
	}
	
	/*******
	 * Loads the XML file containing users and their passwords. 
	 * @return True if successfully loaded from the XML file, false otherwise 
	 */
	private boolean loadConfig() {
		if(!configFile.exists()) {
			return false;
		}
		try {
			InputStream fis = new FileInputStream(configFile);
			if(!load(fis)) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				fis.close();
				return false;
			}
			
			Node adminsNode = findChildNode(ADMINS_TAG, 2);
			if(adminsNode != null){
				NodeList childList = adminsNode.getChildNodes();
				for(int i=0; i<childList.getLength(); i++) {
					Node child = childList.item(i);
				    if(child.getNodeType() == Node.ELEMENT_NODE){
				    	KeyedRecord admin = new KeyedRecord();
				    	admin.name = getStringAttribute(child, UID_ATTRIBUTE, EMPTY_STRING);
				    	admin.priority = getIntAttribute(child, ROLE_ATTRIBUTE, 0);
				    	admin.retries = getIntAttribute(child, LEVEL_ATTRIBUTE, 0);
				    	admin.key = getText(child, EMPTY_STRING);
				    	admin.tags = getStringAttribute(child, ALLOWED_IPS_ATTRIBUTE, EMPTY_STRING);
				    	admins.add(admin);
				    }
				}
			} 
			fis.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+configFile+StringDecoder.decode("")+e.getMessage());
			return false;
		}
		return true;
	}
	
	/*********
	 *  Reloads the admin list from the config file
	 */
	public void reload() {
		admins.clear();
		loadConfig();
	}
	
	public boolean removeAdmin(String name) {
		for(KeyedRecord r : admins) {
			if(r.name.equalsIgnoreCase(name)) {
				return admins.remove(r);
			}
		}
		return false;
	}
	
	private AdminRegistry() {
		loadConfig();
	}
	
	/***********
	 * Get the status code for all the names in this registry
	 */
	public Map<String, Integer> getStatusCodes() {
		Map<String, Integer> out = new Hashtable<String, Integer>();
		for(KeyedRecord r : admins) {
			out.put(r.name, getStatus(r.name).getCode());
		}
		return out;
	}
	
	/*********
	 * Get the password associated with the supplied uid
	 * @return The password of the matching admin, an empty string if no matching entry exists 
	 */
	public String getPassword(String uid) {
		KeyedRecord admin = findAdmin(uid);
		if(admin != null) {
			return admin.key;
		}
		return EMPTY_STRING;
	}

	/***********
	 * Find and return the admin with the supplied uid
	 * @param uid
	 */
	private KeyedRecord findAdmin(String uid) {
		if(uid == null) {
			return null;
		}
		for(KeyedRecord r : admins) {
			if(r.name.equalsIgnoreCase(uid)) {
				return r;
			}
		}
		return null;
	}
	
	/*************
	 * Saves the admins currently held by this registry to the config file
	 */
	public boolean saveConfig() {
		document = createDocument();
		Node root = document.createElement(ADMIN_LOGINS_TAG);
		document.appendChild(root);

		Element e;
		Element adminsNode = document.createElement(ADMINS_TAG);
		for(KeyedRecord record : admins) {
			e = document.createElement(ADMIN_NAME);
			setValue(e, UID_ATTRIBUTE , record.name);
			setValue(e, ROLE_ATTRIBUTE, record.priority + EMPTY_STRING);
			setValue(e, LEVEL_ATTRIBUTE, record.retries + EMPTY_STRING);
			setText(e, EMPTY_STRING, record.key);
			setValue(e, ALLOWED_IPS_ATTRIBUTE, record.tags);
			adminsNode.appendChild(e);
		}	
		root.appendChild(adminsNode);
		return save(configFile);
	}
	
	public static AdminRegistry getInstance() {
		if(instance == null) {
			instance = new AdminRegistry();
		}
		return instance;
	}
}
