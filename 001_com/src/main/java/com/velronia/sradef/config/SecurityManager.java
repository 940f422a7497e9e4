package com.velronia.sradef.config;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig2;
import com.velronia.sradef.api.RequestValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * 
 * This is a singleton class. It is obtained this way:
 * 
 * com.velronia.sradef.config.SecurityManager securityManager = 	
 * com.velronia.sradef.config.SecurityManager.getInstance();
 * 
 * This class makes an assumption that names of the user can be case insensitive but the passwords are case sensitive.
 * 
 *
 */
public class SecurityManager extends XmlConfig2 {
	
	/*
	 * Users have IP restrictions and password lifetime.
	 */
	public class SecurityHolder {

		private String userName, allowedIP, password;
		private int level;
		private long lastModifiedDate;
		private boolean encrypted;
		/*
		 * This equals TRUE if the client is allowed to connect from the
		 * IP address passed in.
		 *
		 */
		private boolean isIPAllowed (String iPtoCheck) {
			return searchForAllowedIP (allowedIP, iPtoCheck);
		}
		
		/*
		 * Privately store the passed in password - taking into account all
		 * possible levels of the encryption.
		 */
		private void storePassword (String decPassword) {
			if (encrypted) {
				if (System.getProperty (StringDecoder.decode(""), StringDecoder.decode("")).equals (StringDecoder.decode(""))) {
					try {
						password = FileUtil.encrypt (decPassword);
					} catch (VelroniaException se) { /* If this fails, encrypt it old way */
						password = FileUtil.encryptLegacy(decPassword, 32);
					}
				} else {
					password = FileUtil.encryptLegacy(decPassword, 32);
				}
			} else {
				password = decPassword;
			}
		}
		
		/*
		 * Get a decrypted version of the password we already have.
		 */
		private String getDecryptedPassword () {
			if (encrypted) {
				try {
					return FileUtil.decrypt (password);
				} catch (VelroniaException se) {
					/*
					 * Fall back to the older decryption.
					 */
					return FileUtil.decryptLegacy(password, 32);
				}
			} else {
				return password;
			}
		}
		
		/*
		 * Set the password up so that the user will be prompted to change the password at the next
		 * login
		 */
		public void setLmdToForcePwdChange () {
			lastModifiedDate = 1;
		}
	}
	
	/*
	 * An entry in the Roles section of the configuration document.
	 */
	public class RoleHolder {
		private String roleName;
		private int level;
		public String getRoleName () {
			return roleName;
		}
		@Override
		public String toString () {
			return roleName + StringDecoder.decode("") + level;
		}
		public int getLevel () {
			return level;
		}
	}
	
	/*
	 * An entry for this pair goes into the UserRoles section of the configuration
	 * document.
	 */
	class UserRoleHolder {
		private String userName, roleName;
	}
	
	public static final String PUBLIC_ROLE		= "public";
	
	/*
	 * List of the listeners - whose registerEvent is called when user credentials are
	 * modified.
	 */
	private List<SecurityEventListener> eventListeners;

	/*
	 * The list of the users
	 */
	private List<SecurityHolder> holders;
	
	/*
	 * The List of the roles
	 */
	private List<RoleHolder> roles;
	
	/*
	 * Role to User mappings
	 */
	private List<UserRoleHolder> userRoles;
	
	/*
	 * Was role based security enabled?
	 */
	private boolean rolesEnabled = false;
	
	/**
	 * The singleton object
	 */
	private static SecurityManager instance = null;
	
	/*
	 * Repeatedly used strings as 'NAME' etc.
	 */
	private static final String 
		NAME_ATTR			= "name",
		PASSWORD_ATTR		= "password",
		ENCRYPTED_ATTR		= "encrypted",
		LEVEL_ATTR			= "level",
		ALLOWED_IP_ATTR		= "allowedIP",
		USERS_TAG			= "users",
		USER_TAG			= "user";
	
	public void ensurePublicRole () {
		if (!rolesEnabled) {
			return;
		}
		
		boolean changed = false;
		
		if (getRoleLevel (SecurityManager.PUBLIC_ROLE) == -1) {
			addRole (SecurityManager.PUBLIC_ROLE, 0);
			changed = true;
		}
		
		for (int i = 0; i < holders.size(); i++) {
			List<RoleHolder> roles = getRolesForUser (holders.get(i).userName);
			boolean found = false;
			for (int k = 0; k < roles.size(); k++) {
				RoleHolder h = roles.get(k);
				if (h.roleName.equals (SecurityManager.PUBLIC_ROLE)) {
					found = true;
					break;
				}
			}
			if (!found) {
				// user is not in the 'public' role yet
				UserRoleHolder urh = new UserRoleHolder();
				urh.roleName = SecurityManager.PUBLIC_ROLE;
				urh.userName = holders.get(i).userName;
				userRoles.add (urh);
				changed = true;
			}
			
		}
		
		if (changed) {
			saveConfig(); // Rewrite to file since something got changed in here.
		}
		
		return;
	}
	
	/*
	 * Function used through private defined methods to fire any registered
	 * events.
	 */
	private void fireSecurityEvent (HttpServletRequest req, SecurityEventListener.SecurityEvent event, String uName) {
		if (eventListeners == null) {
			return;
		}
		for (SecurityEventListener eventL : eventListeners) {
			eventL.registerEvent (req, event, uName);
		}
	}
	
	/*
	 * Removes duplicate user names (case sensitive) keeping first and skipping rest of the entries.
	 * Returns TRUE if any duplicates were removed, FALSE otherwise.
	 */
	public boolean removeDuplicateUsers () {
		HashSet<String> hs = new HashSet<String>();
		java.util.List<String> dupList = new ArrayList<String>(); 
		for (int k = 0; k < holders.size(); k++) {
			SecurityHolder h = holders.get(k);
			String current = h.userName;
			if (hs.contains (current)) {
				dupList.add (current);
			} else {
				hs.add (current);
			}
		}
		for (int k = 0; k < dupList.size(); k++) {
			removeUser (dupList.get (k));
		}
		if (dupList.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Adds the event listeners
	 * 
	 * @param eventL
	 */
	public void addEventListeners (SecurityEventListener eventL) {
		if (eventListeners == null) {
			eventListeners = new ArrayList<SecurityEventListener>();
		}
		eventListeners.add (eventL);
	}
	
	/*
	 * Used when creating add role entries
	 */
	public void addRole (String roleName, int roleLevel) {
		RoleHolder h = new RoleHolder();
		h.roleName = roleName;
		h.level = roleLevel;
		roles.add (h);
	}
	
	/*
	 * A delegate instance, if one has been set.
	 */
	private RequestValidator delegate = null;
	
	/**
	 * 
	 * @param delegate
	 */
	public void setSecurityDelegate (RequestValidator delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Identify the role level this string represents
	 * 
	 * @param roleName
	 * @return
	 */
	public int getRoleLevel (String roleName) {
		for (int k = 0; k < roles.size(); k++) {
			if (roles.get (k).roleName.equalsIgnoreCase(roleName)) {
				return roles.get (k).level;
			}
		}
		return -1;
	}
	
	/**
	 * Delete the user
	 * 
	 * @param userName
	 * @return
	 */
	public boolean removeUser (String userName) {
		return removeUser (null, userName);
	}

	/**
	 * Delete the user
	 * 
	 * @param userName
	 * @return
	 */
	public boolean removeUser (HttpServletRequest req, String userName) {
		int found = -1;
		for (int k = 0; k < holders.size(); k++) {
			if (holders.get (k).userName.equals (userName)) {
				found = k;
				break;
			}
		}
		
		/*
		 * Remove user from the existing roles.
		 */
		for (int k = userRoles.size() - 1; k >= 0; k--) {
			if (userRoles.get (k).userName.equals (userName)) {
				userRoles.remove (k);
			}
		}
		
		if (found >= 0) {
			fireSecurityEvent (req, SecurityEventListener.SecurityEvent.existingUserRemoved, userName);

			holders.remove (found);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Used to get a list of the Roles.
	 * 
	 * @return
	 */
	public List<RoleHolder> getRolesForUser (String userName) {
		List<RoleHolder> ret = new ArrayList<RoleHolder>();
		for (int k = 0; k < userRoles.size(); k++) {
			if (userRoles.get (k).userName.equals (userName)) {
				RoleHolder rh = findRoleByName (userRoles.get (k).roleName);
				if (rh != null) {
					ret.add (rh);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Used to get a list of all the Roles.
	 * 
	 * @return
	 */
	public List<String> getAllRoles () {
		List<String> ret = new ArrayList<String>();
		for (int k = 0; k < roles.size(); k++) {
			ret.add (roles.get(k).toString());
		}
		return ret;
	}
	
	/*
	 * Find the role holder.
	 */
	private RoleHolder findRoleByName (String roleName) {
		for (int k = 0; k < roles.size(); k++) {
			if (roles.get(k).roleName.equalsIgnoreCase(roleName)) {
				return roles.get (k);
			}
		}
		return null;
	}
	
	/**
	 * Alter the user name of the given user to the new user name.
	 * 
	 * @param user
	 * @param newUserId
	 * @return
	 */
	public boolean alterUserId (String user, String newUserId) {
		
		for (int k = 0; k < holders.size(); k++) {
			SecurityHolder uMat = holders.get (k);
			if (uMat.userName.equals (user)) {
				uMat.userName = newUserId;
				return true;
			}
		}
		return false;
	}

	/**
	 * Renames a user (matched case insensitively); the new name is stored in lower case.
	 * Returns FALSE for empty names or when both names are equal ignoring case.
	 * 
	 * @param user
	 * @param newUserId
	 * @return
	 */
	public boolean modifyUserId (String user, String newUserId) {
		if (newUserId == null || newUserId.isEmpty()) {
			return false;
		}
		if (user == null || user.isEmpty()) {
			return false;
		}
		if (user.equalsIgnoreCase (newUserId)) {
			return false;
		}
		for (SecurityHolder uMat : holders) {
			if (uMat.userName.equalsIgnoreCase (user)) {
				uMat.userName = newUserId.toLowerCase();
				return true;
			}
		}
		return false;
	}

	/*
	 * Given the user name, used to find the user we are looking for
	 */
	private SecurityHolder findHolderByUser (String userName) {
		for (int k = 0; k < holders.size(); k++) {
			SecurityHolder uMat = holders.get (k);
			if (uMat.userName.equals (userName)) {
				return uMat;
			}
		}
		return null;
	}
	
	/**
	 * Add user. Overwrites the existing values, if any. It is assumed that the password being passed
	 * is NOT encrypted. The level integer represents an OR of all the levels that the user has.
	 * 
	 * @param uName
	 * @param pw
	 */
	public SecurityHolder addUser (String uName, String pw, String allowedIP, int level) {
		return addUser (uName, pw, allowedIP, level, true);
	}

	/**
	 * Add user. Overwrites the existing values, if any. This one does not set the last modified
	 * timestamp.
	 * 
	 * @param uName
	 * @param pw
	 * @param allowedIP
	 * @param encrypted
	 * @return
	 */
	public SecurityHolder addUser (String uName, String pw, String allowedIP, int level, boolean encrypted) {
		return addUser (null, uName, pw, allowedIP, level, encrypted);
	}

	/**
	 * 
	 * Add user. Overwrites the existing values, if any. A newUserAdded event is fired when a request
	 * is passed in.
	 * 
	 * @param req
	 * @param uName
	 * @param pw
	 * @param allowedIP
	 * @param encrypted
	 * @return
	 */
	public SecurityHolder addUser (HttpServletRequest req, String uName, String pw, String allowedIP, int level, boolean encrypted) {
		SecurityHolder uMat = findHolderByUser (uName);
		if (uMat == null) {
			uMat = new SecurityHolder ();
			holders.add (uMat);
		}
		uMat.encrypted = encrypted;
		uMat.userName = uName;
		uMat.allowedIP = (allowedIP == null) ? "" : allowedIP;
		uMat.level = level;
		uMat.storePassword (pw);
		
		/*
		 * The last modified date is not touched here.
		 */
		if (req != null) {
			fireSecurityEvent (req, SecurityEventListener.SecurityEvent.newUserAdded, uName);
		}
		return uMat;
	}

	/**
	 * Changes the password and IP restriction of an existing user.
	 * 
	 * @param userName
	 * @param pw
	 * @param allowedIP
	 * @return
	 */
	public boolean alterPwd (String userName, String pw, String allowedIP) {
		return alterPwd (null, userName, pw, allowedIP);
	}

	/**
	 * Changes the password and IP restriction of an existing user, updates the last modified
	 * date and fires a passwordChanged event.
	 * 
	 * @param req
	 * @param userName
	 * @param pw
	 * @param allowedIP
	 * @return
	 */
	public boolean alterPwd (HttpServletRequest req, String userName, String pw, String allowedIP) {
		for (int k = 0; k < holders.size(); k++) {
			SecurityHolder uMat = holders.get (k);
			if (uMat.userName.equals (userName)) {
				uMat.storePassword (pw);
				uMat.lastModifiedDate = System.currentTimeMillis();
				if (allowedIP != null) {
					uMat.allowedIP = allowedIP.trim();
				} else {
					uMat.allowedIP = "";
				}
				fireSecurityEvent (req, SecurityEventListener.SecurityEvent.passwordChanged, userName);
				return true;
			}
		}
		return false;
	}

	/**
	 * Return the password in it's original form.
	 * 
	 * @param userName
	 * @return
	 */
	public String getPassword (String userName) {
		return getPassword (userName, true);
	}

	/**
	 * Return the password in it's original form.
	 * 
	 * @param userName
	 * @param isCaseSensitive
	 * @return
	 */
	public String getPassword (String userName, boolean isCaseSensitive) {
		for (int k = 0; k < holders.size(); k++) {
			SecurityHolder sh = holders.get (k);
			if (isCaseSensitive) {
				if (sh.userName.equals (userName)) {
					return sh.getDecryptedPassword();
				}
			} else {
				if (sh.userName.equalsIgnoreCase(userName)) {
					return sh.getDecryptedPassword();
				}
			}
		}
		
		if (delegate != null) {
			return delegate.lookupMessage(userName);
		}
		return null;
	}

	/**
	 * Get the IP restriction of the first user with the given level.
	 * An empty string is returned if there is none.
	 * 
	 * @param accessLevel
	 * @return
	 */
	public String getIPRestriction (int accessLevel) {
		for (int k = 0; k < holders.size(); k++) {
			SecurityHolder sh = holders.get (k);
			if (sh.level == accessLevel) {
				if (sh.allowedIP == null) {
					return "";
				}
				return sh.allowedIP;
			}
		}
		return "";
	}

	/**
	 * Alter IP Restriction of all users with the given level.
	 * 
	 * @param level
	 * @param uIP
	 * @return
	 */
	public boolean alterIPRestriction (int level, String uIP) {
		boolean was = false;
		for (int k = 0; k < holders.size(); k++) {
			SecurityHolder sh = holders.get (k);
			if (sh.level == level) {
				if (uIP != null) {
					sh.allowedIP = uIP.trim();
				} else {
					sh.allowedIP = "";
				}
				was = true;
			}
		}
		return was;
	}

	/**
	 * Get the IP restriction of the user. If the user is not found, the delegate is asked;
	 * without a delegate an empty string is returned.
	 * 
	 * @param userName
	 * @return
	 */
	public String getIPRestriction (String userName) {
		for (int k = 0; k < holders.size(); k++) {
			SecurityHolder sh = holders.get (k);
			if (sh.userName.equalsIgnoreCase(userName)) {
				if (sh.allowedIP == null) {
					return "";
				}
				return sh.allowedIP;
			}
		}
		
		if (delegate != null) {
			return delegate.buildKey(userName);
		}
		return "";
	}
	
	/**
	 * Alter IP Restriction.
	 * 
	 * @param user
	 * @param uIP
	 * @return
	 */
	public boolean alterIPRestriction (String user, String uIP) {
		for (int k = 0; k < holders.size(); k++) {
			SecurityHolder uMat = holders.get (k);
			if (uMat.userName.equals (user)) {
				if (uIP != null) {
					uMat.allowedIP = uIP.trim();
				} else {
					uMat.allowedIP = "";
				}
				return true;
			}
		}
		
		return false;

	}
	
	/*
	 * Get a list of users with a particular level.
	 */
	public List<String> getUsersForALevel (int level) {
		List<String> al = new ArrayList<String>();
		for (SecurityHolder sh : holders) {
			if (sh.level == level) {
				al.add (sh.userName);
			}
		}
		return al;
	}
	
	/*
	 * Gets the count of the users for a level.
	 */
	public int getUserCountForALevel (int level) {
		int cnt = 0;
		for (int k = 0; k < holders.size(); k++) {
			if (holders.get(k).level == level) {
				cnt++;
			}
		}
		return cnt;
	}

	/*
	 * Gets the level of the user (case sensitive), or -1 if not found.
	 */
	public int getUserLevel (String userName) {
		for (int k = 0; k < holders.size(); k++) {
			SecurityHolder sh = holders.get (k);
			if (sh.userName.equals (userName)) {
				return sh.level;
			}
		}
		return -1;
	}
	
	/*
	 * Creates the configuration file with a single user, unless it already exists.
	 * An existing file is deleted first when remExisting is set.
	 */
	public boolean initializeSecurity (String userName, String password, boolean remExisting) {
		String configFile = getConfigFileName();
		File f = new File (configFile);
		if (f.exists() && remExisting) {
			f.delete();
		}
		f = new File (configFile);
		if (f.exists()) {
			return false;
		}
		addUser( userName, password, "", 1);
		saveConfig();
		return true;
	}
	
	/**
	 * Save the users and roles back into the file.
	 * 
	 */
	public boolean saveConfig () {
		boolean success = true;
		LoggingFW.log (10000, this, StringDecoder.decode("") + configFilePath);
		document = createNewDocument ();
		Element root = document.createElement (StringDecoder.decode(""));
		document.appendChild (root);

		addElementWithValue (root, StringDecoder.decode(""), "" + rolesEnabled, 1);
		
		Node uNode = document.createElement (USERS_TAG);
		root.appendChild (extraPadding(1));
		root.appendChild (uNode);
		for (int k = 0; k < holders.size(); k++) {
			SecurityHolder sh = holders.get (k);
			Element e = document.createElement (USER_TAG);
			// Passwords still held in clear text are encrypted before saving.
			if (!sh.encrypted) {
				String clearTxtPwd = sh.password;
				sh.encrypted = true;
				sh.storePassword (clearTxtPwd);
			}
			
			if (sh.lastModifiedDate == 0) {
				sh.lastModifiedDate = System.currentTimeMillis();
			}

			e.setAttribute (NAME_ATTR, sh.userName);
			e.setAttribute (PASSWORD_ATTR, sh.password);
			e.setAttribute (ALLOWED_IP_ATTR, (sh.allowedIP == null) ? "" : sh.allowedIP);
			e.setAttribute(LEVEL_ATTR, "" + sh.level);
			e.setAttribute (ENCRYPTED_ATTR, "" + sh.encrypted);
			e.setAttribute (StringDecoder.decode(""), "" + sh.lastModifiedDate);
			
			uNode.appendChild (extraPadding(2));
			uNode.appendChild (e);
		}
		uNode.appendChild (extraPadding(1));
		if (rolesEnabled) {
			
			Node rolesNode = document.createElement (StringDecoder.decode(""));
			root.appendChild (extraPadding(1));
			root.appendChild (rolesNode);
			for (int k = 0; k < roles.size(); k++) {
				RoleHolder rh = roles.get(k);
				Element e = document.createElement ("role");
				e.setAttribute (StringDecoder.decode(""), rh.roleName);
				e.setAttribute (LEVEL_ATTR, "" + rh.level);
				rolesNode.appendChild (extraPadding(2));
				rolesNode.appendChild (e);
			}
			rolesNode.appendChild (extraPadding(1));
			
			
			Node userRolesNode = document.createElement (StringDecoder.decode(""));
			root.appendChild (extraPadding(1));
			root.appendChild (userRolesNode);
			for (int k = 0; k < userRoles.size(); k++) {
				UserRoleHolder urh = userRoles.get(k);
				Element e = document.createElement (StringDecoder.decode(""));
				e.setAttribute (StringDecoder.decode(""), urh.roleName);
				e.setAttribute ("userName", "" + urh.userName);
				userRolesNode.appendChild (extraPadding(2));
				userRolesNode.appendChild (e);				
			}
			userRolesNode.appendChild (extraPadding(1));
			
		}
		root.appendChild (extraPadding(0));
		saveDocument (configFilePath);		
		return success;
	}
	
	/*
	 * The names of all the users.
	 */
	public String[] getAllUsers () {
		String ret[] = new String [holders.size()];
		for (int k = 0; k < holders.size(); k++) {
			ret[k] = holders.get(k).userName;
		}
		return ret;
	}
	
	/*
	 * Reads the users and, if role based security is enabled, the roles from the configuration file.
	 */
	private boolean loadConfig () {
		if (!(new File (configFilePath)).exists()) {
			return false;
		}
		if (!super.readConfigFile (configFilePath)) {
			return false;
		}
		String rEnabled = getEmbeddedNodeValue (StringDecoder.decode(""), "false");
		rolesEnabled = rEnabled.equals (StringDecoder.decode(""));
		
		try {

			Node usersNode = goDeepAndGetElementNode (USERS_TAG, 2);
			Node kid;
			NodeList nl = usersNode.getChildNodes();
			Set<String> names = new HashSet<String>();
			
			for (int k = 0; k < nl.getLength(); k++ ) {
				kid = nl.item (k);
				if (kid.getNodeType() == Node.ELEMENT_NODE) {
					Element child = (Element) kid;
					if (child.hasAttribute (NAME_ATTR) && child.hasAttribute (PASSWORD_ATTR) &&
						child.hasAttribute (ENCRYPTED_ATTR) && child.hasAttribute (LEVEL_ATTR)) {
						SecurityHolder hlder = new SecurityHolder ();
						hlder.userName = child.getAttribute (NAME_ATTR);
						hlder.password = child.getAttribute (PASSWORD_ATTR);
						hlder.level = Integer.parseInt(child.getAttribute (LEVEL_ATTR));
						hlder.encrypted = child.getAttribute (ENCRYPTED_ATTR).equalsIgnoreCase (StringDecoder.decode(""));
						
						if (hlder.userName != null) {
							hlder.userName = hlder.userName.trim();
						}
						
						if (child.hasAttribute (ALLOWED_IP_ATTR)) {
							hlder.allowedIP = child.getAttribute (ALLOWED_IP_ATTR);
						} else {
							hlder.allowedIP = "";
						}
						
						if (child.hasAttribute (StringDecoder.decode(""))) {
							String lmd = child.getAttribute (StringDecoder.decode(""));
							hlder.lastModifiedDate = FileUtil.toLong (lmd, 0);
						} else {
							hlder.lastModifiedDate = 0;
						}
						if (!names.contains (hlder.userName)) {
							names.add(hlder.userName);
							holders.add (hlder);
						} else {
							LoggingFW.log (20000, this, StringDecoder.decode("") + hlder.userName + StringDecoder.decode(""));
						}
					} else {
						LoggingFW.log (30000, this, StringDecoder.decode(""));
					}
				}
			}

			if (rolesEnabled) {
				Node rolesEl = goDeepAndGetElementNode (StringDecoder.decode(""), 2);
				if (rolesEl != null) {
					nl = rolesEl.getChildNodes();
					for (int k = 0; k < nl.getLength(); k++ ) {
						kid = nl.item (k);
						if (kid.getNodeType() == Node.ELEMENT_NODE) {
							Element child = (Element) kid;
							if (child.hasAttribute (StringDecoder.decode("")) && child.hasAttribute (LEVEL_ATTR)) {
								RoleHolder r = new RoleHolder();
								r.roleName = child.getAttribute (StringDecoder.decode(""));
								r.level = Integer.parseInt(child.getAttribute (LEVEL_ATTR));
								roles.add (r);
							} else {
								LoggingFW.log (30000, this, StringDecoder.decode(""));
							}
						}
					}
				}
			}
			
			return true;
			
		}catch (Exception e) {
			LoggingFW.log (40000, this, e.getMessage());
			return false;
		}
	}
	
	/**
	 * Last modified password change
	 * 
	 * @param user
	 * @return the stored timestamp, or -1 if the user was not found
	 */
	public long getLastModifiedDateForPassword (String user) {
		for (int k = 0; k < holders.size(); k++) {
			if (holders.get(k).userName.equalsIgnoreCase(user)) {
				return holders.get(k).lastModifiedDate;
			}
		}
		return -1;
	}
	
	/*
	 * Loads the users and roles from the configuration file.
	 */
	private SecurityManager () {
		holders = new Vector<SecurityHolder>(10);
		roles = new Vector<RoleHolder>(10);
		userRoles = new Vector<UserRoleHolder>(10);
		loadConfig ();
	}
	
	/**
	 * Get a singleton object of this class.
	 * 
	 * @return
	 */
	public static SecurityManager getInstance () {
		if (instance == null) {
			instance = new SecurityManager();
		}
		return instance;
	}

	/**
	 * Call this function when some one makes change to the security config file
	 * manually!
	 */
	public void reloadCache(){
		instance = new SecurityManager();;
	}

	/*
	 * The security configuration file in the config folder.
	 */
	private static final String configFilePath = 
		StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode("");
	
	/*
	 * Path of the security configuration file.
	 */
	public String getConfigFileName () {
		return configFilePath;
	}

	public boolean isRolesEnabled () {
		return rolesEnabled;
	}
	
	public void setRolesEnabled (boolean r) {
		rolesEnabled = r;
	}
	
	/**
	 * This looks up for the passed in userId. If found, the password and, when a
	 * request is given, the client IP are checked. Returns the level ORed with the
	 * levels of the user's roles, or -1.
	 * 
	 * @param userId
	 * @param password
	 * @param req
	 * @return
	 */
	public int checkUser (String userId, String password, HttpServletRequest req) {
		
		String clientIP = null;
		if (req != null) {
			clientIP = ClientAddressResolver.getClientAddress(req);
		}
		
		/*
		 * Always false; the password is always checked.
		 */
		boolean skipPassword = false;
		
		for (int k = 0; k < holders.size(); k++) {
			SecurityHolder uMat = holders.get (k);
			
			if (uMat.userName.equalsIgnoreCase(userId) && 
					(skipPassword || uMat.getDecryptedPassword().equals (password)) &&
					(clientIP == null || clientIP.length() <= 0 || uMat.isIPAllowed(clientIP))) {
				int ret = uMat.level;
				
				if (rolesEnabled) {
					List<RoleHolder> roles = getRolesForUser (uMat.userName);
					for (int m = 0; m < roles.size(); m++) {
						RoleHolder r = roles.get (m);
						ret |= r.level;
					}
				}
				
				return ret;
			}
		}
		if (delegate != null) {
			return delegate.validateFields(userId, password, clientIP, req);
		}
		return -1;
	}
	
	/**
	 * Checks whether the search IP is permitted by the allowedIP restriction.
	 * The restriction is a '|' separated list; an entry ending in the wildcard
	 * matches any IP starting with the part before it, other entries must match exactly.
	 * An empty search or an empty restriction allows everything.
	 * 
	 * @param allowedIP
	 * @param search String
	 * @return
	 */
	public static boolean searchForAllowedIP (String allowedIP, String search) {
		
		if (search == null || search.length() == 0) {
			return true;
		}
		
		if (search.startsWith (StringDecoder.decode("")) || search.startsWith (StringDecoder.decode(""))) {
			return true;
		}

		if (allowedIP == null || allowedIP.trim().length() == 0) {
			// No IP specified for this user!
			return true;
		}
		
		/*
		 * The restriction is that the user logging in must be from this box
		 */
		if ((allowedIP.toLowerCase().indexOf("localhost") >= 0) && (NetworkUtil.isLocalHost (search))) {
			return true;
		}
		
		/*
		 * Local and private addresses are allowed by this keyword.
		 */
		if (allowedIP.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
			if (NetworkUtil.isLocalHost (search)) {
				return true;
			} else if (NetworkUtil.isPrivateAddress(search)) {
				return true;
			} else if (search.startsWith(StringDecoder.decode("")) || search.startsWith(StringDecoder.decode(""))) {
				return true;
			}
		}

		
		TokenHolder ap = new TokenHolder (allowedIP, "|");
		for (int k = 0; k < ap.getTokenCount(); k++) {
			
			String curAllowed = ap.getToken (k);

			if (curAllowed.endsWith(StringDecoder.decode(""))) {
				if (search.indexOf(curAllowed.substring (0, curAllowed.length() - 1)) == 0) {
					return true;
				}
			} else {
				if (curAllowed.equals (search)) {
					return true;
				}
			}
		}
		
		return false;
	}
}
