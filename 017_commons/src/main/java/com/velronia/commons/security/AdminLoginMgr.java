package com.velronia.commons.security;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TwoFactorAuthManager;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Manages admin login credentials 
 */
public class AdminLoginMgr extends ConfigurationAdapter {

	//---------------------------------------------------------------------------------
	// Private constants
	//---------------------------------------------------------------------------------
	private final static String				DEFAULT_LOGIN 				= "admin";
	private final static String 			ADMIN_HOLDER 				= "admin";
	private final static String 			ADMINS 						= "admins";
	private final static String 			ALLOWED_IP 					= "allowedIPs";
	private final static String 			LEVEL 						= "level";
	private final static String 			PWD 						= "pwd"; 
	private final static String 			ROLE 						= "role";
	private final static String 			ROOT_NODE 					= "adminLogins";
	private final static String 			UID 						= "uid";

	//---------------------------------------------------------------------------------
	// Static variables
	//---------------------------------------------------------------------------------
	private static AdminLoginMgr			singleton					= null;
	
	public static AdminLoginMgr getInstance() {
		if (singleton == null) {
			singleton = new AdminLoginMgr();
		}
		return singleton;
	}
	
	//---------------------------------------------------------------------------------
	// Internal Fields 
	//---------------------------------------------------------------------------------

	private static File 							pwdFile 				= new File("config", "admins.xml");
	
	/** 
	 * A list of all the admin holders 
	 */
	private List<AdminLoginHolder>	admins;
		
	//---------------------------------------------------------------------------------
	// Constructors
	//---------------------------------------------------------------------------------

	/**
	 * Singleton. Calling constructor is not allowed
	 */
	private AdminLoginMgr() {
		admins			= new ArrayList<AdminLoginHolder>();		
		read();
	}

	//---------------------------------------------------------------------------------
	// Public Methods
	//---------------------------------------------------------------------------------

	/**
	 * Adds one admin role, or updates it if the user ID already exists 
	 * 
	 * @return <b>true</b> if new entry was added, <b>false</b> otherwise.
	 * @throws InvalidInputException 
	 */
	public boolean addLogin(String uid, String pwd, int roleId, int level, String allowedIP) throws InvalidInputException {
		
		AdminLoginHolder existing = getHolder(uid);
		if (existing == null) {
			if (uid == null || uid.isEmpty()) {
				throw new InvalidInputException("User ID cannot be left blank");
			}
			
			if (pwd == null || pwd.isEmpty()) {
				throw new InvalidInputException("Password cannot be left blank");
			}
						
			AdminLoginHolder aNewHolder = new AdminLoginHolder();
			aNewHolder.uid = uid; 
			aNewHolder.pwd = pwd; 
			aNewHolder.level = level; 
			aNewHolder.roleId = roleId;
			aNewHolder.allowedIP = allowedIP == null ? "" : allowedIP;
			admins.add(aNewHolder);			
			return true;
		} else {
			// Modify existing user's info
			if (pwd != null && pwd.length() > 0) {				
				existing.pwd = pwd; 
			}
			existing.roleId = roleId;
			existing.level = level;
			existing.allowedIP = allowedIP; 
			return false;
		}
		
	}
	
	/**
	 * Authenticates a user. This method does not enforce TFA. It is up to the user to decide to invoke
	 * a secondary authentication. 
	 * 
	 * @param uid
	 * @param pwd
	 * @param ip The IP address of the caller, or null to skip the IP check
	 * 
	 * @return A token whose role is -1 for an unknown user, -2 for a wrong password and -3 for an IP that is not allowed.
	 */
	public LoginToken authenticate(String uid, String pwd, String ip) {
		int isLoggedIn = -1; 
		
		// Find a holder
		AdminLoginHolder aHolder = getHolder(uid);
		if (aHolder == null) {
			return new LoginToken(uid, isLoggedIn, 0);
		}
		
		// Password does not match
		if (!aHolder.pwd.equals(pwd)) {
			return new LoginToken(uid, -2, 0);
		}
		
		// Check on IP if IP is given
		if (ip == null) {
			// No IP validation is needed
			return new LoginToken(uid, aHolder.roleId, aHolder.level);
		}
						
		IPRestriction ipRes = new IPRestriction();
		if (ipRes.addMultipleIP(aHolder.allowedIP)) {			
			// Check to see if the IP is allowed
			if (ipRes.isIPAllowed(ip)) {
				return new LoginToken(uid, aHolder.roleId, aHolder.level);
			} else {
				return new LoginToken(uid, -3, 0);
			}
		} else {
			// No IP restriction
			return new LoginToken(uid, aHolder.roleId, aHolder.level);
		}
		
	}

	/**
	 * Returns a list of clients and each's current 2FA state in Map where key is UserID and value is 2FA state
	 */
	public Map<String, Integer> get2FAStates(){
		Hashtable<String, Integer> answer = new Hashtable<String, Integer>();
		for (AdminLoginHolder aHolder : admins) {
			answer.put(aHolder.uid, getTfaState(aHolder.uid).getNumVal());
		}
		return answer;
	}
	
	/**
	 * @return The number of admin IDs. A -1 indicates that the password file does not exist (i.e. the first run)
	 */
	public int getAdminCount() {
		if (!pwdFile.exists()) {
			return -1;
		}
		return admins.size();
	}
	
	/**
	 * Fetches allowed IP for the given admin ID.
	 * 
	 * @param uid
	 * @return The allowed IP, or an empty string if the admin ID is not found
	 */
	public String getAllowedIP(String uid) {
		AdminLoginHolder holder = getHolder(uid);
		if (holder != null) {
			return holder.allowedIP;
		}
		return "";
	}

	/**
	 * @return An alphabetically sorted list of admin names. 
	 */
	public List<String> getAvailableAdmins() {
		List<String> admList = new ArrayList<String>();
		for (AdminLoginHolder holder : admins) {
			admList.add(holder.uid);
		}
		Collections.sort(admList);
		return admList;
	}
	
	/**
	 * Returns a list of allowed IP address indexed by the User ID
	 */
	public Map<String, String> getIPRestrictions(){
		Hashtable<String, String> answer = new Hashtable<String, String>();
		for (AdminLoginHolder aHolder : admins) {
			answer.put(aHolder.uid, aHolder.allowedIP == null ? "" : aHolder.allowedIP);
		}
		return answer;
	}
	
	/**
	 * Fetches password for the given admin ID.
	 * 
	 * @param uid
	 * @return The password, or an empty string if the admin ID is not found
	 */
	public String getPwd(String uid) {
		AdminLoginHolder holder = getHolder(uid);
		if (holder != null) {
			return holder.pwd;
		}
		return "";
	}
	
	/**
	 * Fetches the TFA current state
	 */
	public TfaState getTfaState(String uid) {
		TFARecord record = TwoFactorAuthManager.getInstance().getRecord(uid);
		if (record != null && record.isActive()) {
			if (record.getDisabledUntil() > System.currentTimeMillis()) {
				return TfaState.tsTemporarilyDisabled;
			}
			return TfaState.tsEnabled;
		}
		return TfaState.tsDisabled;
	}
	
	/**
	 * @param userId The user ID in question
	 * 
	 * @return true if the user ID is a known admin or the default login, false otherwise
	 */
	public boolean isValidLogin(String userId) {
		if (userId == null || userId.isEmpty()) {
			return false;
		}
		AdminLoginHolder aHolder = getHolder(userId);
		if (aHolder != null) {
			return true;
		}
		
		if (userId.equalsIgnoreCase(DEFAULT_LOGIN)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Reloads administrator data
	 */
	public void reload() {
		admins.clear();
		read();		
	}
	
	/**
	 * Removes an admin ID 
	 * 
	 * @param uid
	 * @return <b>true</b> if an admin row was removed, <b>false</b> otherwise
	 */
	public boolean removeAdmin(String uid) {
		for (AdminLoginHolder holder : admins) {
			if (holder.uid.equalsIgnoreCase(uid)) {
				return admins.remove(holder);
			}
		}
		return false;
	}
	
	/**
	 * Saves all administrator information. One row per admin goes to the pwd file.
	 * 
	 * @return <b>true</b> if a record was saved to the admin XML file. <b>false</b> otherwise.
	 */
	public boolean saveAdmins() {
		document = createNewDocument();			
		Node rootNode = document.createElement(ROOT_NODE);
		document.appendChild(rootNode);

		Node aNode = document.createElement(ADMINS);
		for (AdminLoginHolder oneHolder : admins) {
			Element child = document.createElement(ADMIN_HOLDER);
			addElementWithValue(child, UID, oneHolder.uid);
			addElementWithValue(child, ROLE, "" + oneHolder.roleId);
			addElementWithValue(child, LEVEL, "" + oneHolder.level);
			addPasswordElement(child, PWD, oneHolder.pwd);
			addElementWithValue(child, ALLOWED_IP, oneHolder.allowedIP);
			aNode.appendChild(child);			
		}
		rootNode.appendChild(aNode);

		return savePretty(pwdFile);
	}

	/**
	 * Updates the password and saves all admins. 
	 * 
	 * @param uid The Admin ID 
	 * @param pwd The new password to set
	 */
	public void setPwd(String uid, String pwd) {
		AdminLoginHolder holder = getHolder(uid);
		if (holder != null) {
			holder.pwd = pwd;
			saveAdmins();
		}		
	}
	
	public void setPwdFile(File theFile) {
		pwdFile = theFile;
	}


	//---------------------------------------------------------------------------------
	// Private (Utility) Methods
	//---------------------------------------------------------------------------------
	/**
	 * 
	 * @param uid - The admin ID, matched case-insensitively.
	 * 
	 * @return An admin holder related to the admin ID specified in the parameter; null in case where
	 * the uid is null or cannot locate the admin ID
	 */
	private AdminLoginHolder getHolder(String uid) {
		if (uid == null) {
			return null;
		}
		for (AdminLoginHolder aHolder : admins) {
			if (aHolder.uid.equalsIgnoreCase(uid)) {
				return aHolder;
			}
		}		
		return null;
	}

	/**
	 * Reads in user names and passwords for admins 
	 */
	private boolean read() {
		InputStream theInput;

		if (!pwdFile.exists()) {
			return false;
		}

		try {
			theInput = new FileInputStream(pwdFile);
			if (!readConfig(theInput)) {
				LoggingFW.log(40000, this, "Unable to read adminLogin config. Cannot continue.");				
				theInput.close();
				return false;
			} 
			
			// Extract each administrator
			Node holdersNodes = goDeepAndGetElementNode(ADMINS, 2);
			if (holdersNodes != null) {
				NodeList children = holdersNodes.getChildNodes();				
				for (int i=0; i < children.getLength(); i++) {
					Node candidate = children.item(i);
					if (candidate.getNodeType() == Node.ELEMENT_NODE) {						
						AdminLoginHolder oneHolder = new AdminLoginHolder();
						oneHolder.uid = getEmbeddedNodeValue(candidate, UID, "");						
						oneHolder.roleId = getEmbeddedNodeValueInt(candidate, ROLE, 0);
						oneHolder.level = getEmbeddedNodeValueInt(candidate, LEVEL, 0);
						oneHolder.pwd = getEmbeddedPassword(candidate, PWD);
						oneHolder.allowedIP = getEmbeddedNodeValue(candidate, ALLOWED_IP, "");
						admins.add(oneHolder);
					}
				}
			}
			
			theInput.close();
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read " + pwdFile + ". Error: " + e.getMessage());
			return false;
		} 
		
	}

}
