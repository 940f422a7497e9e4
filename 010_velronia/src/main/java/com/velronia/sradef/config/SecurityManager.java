/*
 * Keeps a single in-memory registry of users, roles and user-to-role links, loaded from an XML
 * file in the static config folder and written back to it. The constructor calls loadConfig, which
 * fills the users and roles lists. checkUser authenticates by matching a user id, comparing the
 * decrypted password and applying the user's IP allow list through searchForAllowedIP, then ORs in
 * role levels when roles are enabled. Mutators such as addUser, alterPwd and removeUser change
 * only memory until saveConfig rewrites the whole file. Lookups for unknown users fall back to an
 * optional ValueResolver delegate, and registered listeners receive user-change events.
 */
package com.velronia.sradef.config;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.api.ValueResolver;
import com.velronia.sradef.config.SecurityEventListener.SecurityEvent;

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

import unnamed.StringDecoder;

/**
 * The inherited document field and the read and save helpers hold the parsed XML between
 * loadConfig and saveConfig.
 */
public class SecurityManager extends XmlConfigFile {
	
	/**
	 * Created lazily by getInstance. reloadCache replaces it, so references obtained earlier keep
	 * the old lists.
	 */
	private static SecurityManager instance = null;

	private static final String ALLOWED_IP_ATTRIBUTE = "allowedIP";	
	private static final String EMPTY = "";
	private static final String ENCRYPTED_ATTRIBUTE = "encrypted";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String PASSWORD_ATTRIBUTE = "password";

	/**
	 * Role that ensurePublicRole creates at level 0 and links to every user.
	 */
	public static final String PUBLIC_ROLE = "public";

	private static final String LEVEL_ATTRIBUTE = "level";
	private static final String USERS_ELEMENT = "users";
	private static final String USER_ELEMENT = "user";

	/**
	 * Named role with a numeric level. checkUser ORs role levels into the user's own level, so
	 * levels combine as bit flags: a user at level 1 holding a role at 1024 gets 1025.
	 */
	public class RoleHolder {
		private String roleName;
		private int level;
		
		@Override
		public String toString() {
			// getAllRoles returns these name-plus-level strings, joined with a decoded separator.
			return this.roleName + StringDecoder.decode("") + this.level;
		}

		public String getRoleName() {
			return this.roleName;
		}

		public int getLevel() {
			return this.level;
		}
	}

	/**
	 * One user entry. The password field holds encrypted text when encrypted is true and the plain
	 * value otherwise.
	 */
	public class SecurityHolder {
		private String userId;
		private String password;
		private int level;
		private boolean encrypted;
		private String allowedIP;

		/**
		 * Reads encrypted, so callers must set that flag first. When the system property matches
		 * the decoded value, the secure scheme is tried first and falls back to the legacy one on
		 * VelroniaException; otherwise only the legacy scheme is used.
		 */
		private void setPassword(String pwd) {
			if (encrypted) {
				if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
					try {
						this.password = FileUtil.encryptSecure(pwd);
					} catch (VelroniaException e) {
						this.password = FileUtil.encryptLegacy(pwd, 32);
					}
				} else 
					this.password = FileUtil.encryptLegacy(pwd, 32);
			} else
				this.password = pwd;
		}

		/**
		 * Mirrors setPassword: it tries secure decryption and falls back to legacy decryption with
		 * the same argument, so values stored by either branch can be read back.
		 */
		private String getPassword2() {
			if (encrypted) {
				try {
					return FileUtil.decryptSecure(this.password);
				} catch (VelroniaException e) {
					return FileUtil.decryptLegacy(this.password, 32);
				}
			} else
				return this.password;
		}

		private boolean isIpAllowed(String ipAddress) {
			return searchForAllowedIP(this.allowedIP, ipAddress);
		}
		
		/**
		 * Milliseconds of the last password change. Zero means unset, and saveConfig replaces it
		 * with the current time.
		 */
		private long lastModified;
		/**
		 * The value 1 is nonzero, so saveConfig keeps it instead of stamping the current time.
		 */
		public void setLmdToForcePwdChange() {
			lastModified = 1;
		}
	}


	/**
	 * Computed once when the class loads, from the config folder plus a decoded file name.
	 * StaticConfig must therefore be usable by then.
	 */
	private static final String configFilePath = StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode("");
	/**
	 * Lookups scan this list linearly and return the first match, so list order decides which
	 * entry wins.
	 */
	private List<SecurityHolder> users = new Vector<SecurityHolder>(10);
	private List<RoleHolder> roles = new Vector<RoleHolder>(10);
	/**
	 * Links user names to role names. In this class they are added by ensurePublicRole, dropped by
	 * removeUser and written by saveConfig only when roles are enabled.
	 */
	private List<UserRoleHolder> userRoles = new Vector<UserRoleHolder>(10);
	private boolean rolesEnabled = false;
	/**
	 * Consulted by checkUser, getIPRestriction and getPassword only when no local user matches.
	 */
	private ValueResolver securityDelegate = null;

	public List<String> getAllRoles() {
		List<String> returnVal = new ArrayList<String>();
		for (int i = 0; i < this.roles.size(); i++) 
			returnVal.add(roles.get(i).toString());
		return returnVal;
	}

	/**
	 * User names must match exactly, while role names are resolved case-insensitively through
	 * findRole. Links that name an undefined role are skipped.
	 */
	public List<RoleHolder> getRolesForUser(String userName) {
		List<RoleHolder> returnVal = new ArrayList<RoleHolder>();
		for (int i = 0; i < this.userRoles.size(); i++) {
			if (this.userRoles.get(i).userName.equals(userName)) {
				RoleHolder rh = findRole(this.userRoles.get(i).roleName);
				if (rh != null)
					returnVal.add(rh);
			}
		}
		return returnVal;
	}

	/**
	 * The list is created on the first registration, and the same listener can be added more than
	 * once.
	 */
	public void addEventListeners(SecurityEventListener listener) {
		if (eventListeners == null)
			eventListeners = new ArrayList<SecurityEventListener>();
		eventListeners.add(listener);
	}

	/**
	 * Does nothing until a listener is registered. The request may be null when removeUser or
	 * alterPwd is called without one.
	 */
	private void fireSecurityEvent(HttpServletRequest request, SecurityEvent event, String user) {
		if (this.eventListeners == null)
			return;
		for (SecurityEventListener listen :eventListeners)
			listen.registerEvent(request, event, user);
	}
	private List<SecurityEventListener> eventListeners;
	
	class UserRoleHolder {
		private String userName;
		private String roleName;
	}

	/**
	 * The result of loadConfig is ignored, so a missing or unreadable file leaves an empty
	 * registry.
	 */
	private SecurityManager() {
		super();
		loadConfig();
	}

	/**
	 * Initialize the password file with initial credential.
	 * 
	 * @param uid
	 * @param initialPwd
	 * @param overwrite 
	 * @return boolean true if successful
	 */
	public boolean initializeSecurity(String uid, String initialPwd, 
			boolean overwrite) {
		// With overwrite set, an existing file is deleted first; without it, an existing file
		// makes the method return false and change nothing.
		File oldFile = new File(configFilePath);
		if (oldFile.exists() && overwrite) {
			oldFile.delete();
		}
		File f = new File(configFilePath);
		if (f.exists())
			return false;
		// Level 1 and an empty IP list. The password is stored encrypted, and saveConfig then
		// writes every user already in memory as well.
		this.addUser(uid, initialPwd, EMPTY, 1);
		this.saveConfig();
		return true;
	}

	/**
	 * Matches case-sensitively, returns -1 for an unknown id and never consults the delegate.
	 */
	public int getUserLevel(String uid) {
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder m = (SecurityHolder) users.get(i);
			if (m.userId.equals(uid)) 
				return m.level;
		}
		return -1;
	}

	/**
	 * Matching here ignores case. An unknown user is passed to the delegate's toDisplayText.
	 */
	public String getIPRestriction(String uid) {
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder m = (SecurityHolder) users.get(i);
			if (m.userId.equalsIgnoreCase(uid)) { 
				if (m.allowedIP == null)
					return EMPTY;
				return m.allowedIP;
			}
		}
		if (this.securityDelegate != null)
			return this.securityDelegate.toDisplayText(uid);
		return EMPTY;
	}

	/**
	 * Returns the list of the first user found at that level.
	 */
	public String getIPRestriction(int level) {
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder m = (SecurityHolder) users.get(i);
			if (m.level == level) { 
				if (m.allowedIP == null)
					return EMPTY;
				return m.allowedIP;
			}
		}
		return EMPTY;
	}

	/**
	 * Check if the passed in IP is in the allowed list. allowedIPList contains allowed ip addresses
	 * separated by |; some entries match as a prefix.
	 * @param allowedIPList
	 * @param ipAddress
	 * @return boolean true if IP is in the allowedIPList
	 */
	public static boolean searchForAllowedIP(String allowedIPList, String ipAddress) {
		if (ipAddress == null || ipAddress.length() == 0)
			return true;

		if (ipAddress.startsWith(StringDecoder.decode("")) || ipAddress.startsWith(StringDecoder.decode("")))
			return true;
		if (allowedIPList == null || allowedIPList.trim().length() == 0)
			return true;

		// The keyword is found by substring search on the lowercased list, so it can appear
		// anywhere in it.
		if (allowedIPList.toLowerCase().indexOf("localhost") >= 0 && 
				NetworkUtils.isLocalAddress(ipAddress))
			return true;

		// A second decoded keyword admits local addresses, private addresses and two decoded
		// prefixes.
		if (allowedIPList.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
			if (NetworkUtils.isLocalAddress(ipAddress))
				return true;
			if  (NetworkUtils.isPrivateAddress(ipAddress))
				return true;
			if (ipAddress.startsWith(StringDecoder.decode("")) || ipAddress.startsWith(StringDecoder.decode("")))
				return true;
		}

		CommandLine parse = new CommandLine(allowedIPList, "|");
		for (int i = 0; i < parse.getTokenCount(); i++) {
			String checkIP = parse.getToken(i);
			if (checkIP.endsWith(StringDecoder.decode(""))) {
				if (ipAddress.indexOf(checkIP.substring(0, checkIP.length() - 1)) == 0)
					return true;
			} else if (checkIP.equals(ipAddress))
				return true;
		}
		return false;
	}

	/**
	 * Search thru all the users for the given user id and checks if he has the given role. Every level should get added
	 * role's level
	 * 
	 * e.g. if ADMIN role has a level 1024, then ADMIN user, which has a level 1 should get level 1025.
	 * 
	 * @param uid
	 * @param pwd
	 * @param e
	 * @return int
	 */
	public int checkUser(String uid, String pwd, HttpServletRequest e) {
		// Without a request, ipAddress stays null, and the IP check is skipped below.
		String ipAddress = null;
		if (e != null)
			ipAddress = ClientIpResolver.getClientAddress(e);
		boolean isHashAllowed = false;

		// Ids match ignoring case. An id match with a wrong password or a refused IP does not stop
		// the scan, so a later entry with the same id can still succeed.
		for (int i = 0; i < users.size(); i++)  {
			SecurityHolder m = (SecurityHolder) users.get(i);
			if (m.userId.equalsIgnoreCase(uid)) 
				if (isHashAllowed || m.getPassword2().equals(pwd))
					if ((ipAddress == null || (ipAddress != null && ipAddress.length() <= 0)
							|| (m.isIpAllowed(ipAddress))))  {
						// Example: base level 1 plus roles at 1024 and 0 gives 1 | 1024 | 0 =
						// 1025.
						int returnVal = m.level;
						if (this.rolesEnabled) {
							List<RoleHolder> userRoles = getRolesForUser(m.userId);
							for (int j = 0; j < userRoles.size(); j++) {
								RoleHolder rh = userRoles.get(j);  
								returnVal |= rh.level;
							}
							return returnVal;
						}
						return returnVal;
					}
		}
		// Returns -1 to signal failure when there is no delegate.
		if (this.securityDelegate != null)
			return this.securityDelegate.resolveCount(uid, pwd, ipAddress, e);
		return -1;
	}

	/**
	 * Gets all users who have the access level as the one passed in.
	 * @param role
	 * @return
	 */
	public List<String> getUsersForALevel(int role) {
		// Compares only the stored base level, not the role-combined value that checkUser returns.
		List<String> returnVal = new ArrayList<String>();
		for (SecurityHolder s :this.users) {
			if (s.level == role)
				returnVal.add(s.userId);
		}
		return returnVal;
	}

	public int getUserCountForALevel(int role) {
		int count = 0;
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder m = (SecurityHolder) users.get(i);
			if (m.level == role)
				count++;
		}
		return count;
	}

	public String[] getAllUsers() {
		String[] returnVal = new String[users.size()];
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder m = (SecurityHolder) users.get(i);
			returnVal[i] = m.userId;
		}
		return returnVal;
	}

	/**
	 * Matches exactly and does not check whether newUserId is already taken. userRoles links keep
	 * the old name.
	 */
	public boolean alterUserId(String uid, String newUserId) {
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder m = users.get(i);
			if (m.userId.equals(uid)) {
				m.userId = newUserId;
				return true;
			}
		}
		return false;
	}

	/**
	 *	Detects duplicate users and removes them.
	 * @return
	 */
	public boolean removeDuplicateUsers() {
		// Collects every repeated id. removeUser deletes the first entry with that id, so with ids
		// a, b, a one removal leaves b, a. It also drops all of that id's role links.
		Set<String> set = new HashSet<String>();
		List<String> userS2Delete = new ArrayList<String>();
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder m = (SecurityHolder) users.get(i);
			if (set.contains(m.userId))
				userS2Delete.add(m.userId);
			else // first occurance?
				set.add(m.userId);
		}

		for (int i = 0; i < userS2Delete.size(); i++) {
			String n = userS2Delete.get(i);
			removeUser(n);
		}
		if (userS2Delete.size() > 0)
			return true;
		return false;
	}

	/**
	 * User added through this API will not be automatically associated with the public 
	 * role when rolesEnabled is true.
	 *
	 * @param uid
	 * @param pwd
	 * @param ipAddresses
	 * @param roleLevel
	 */
	public SecurityHolder addUser(String uid, String pwd, String ipAddresses, int roleLevel) {
		// Stores the password encrypted.
		return addUser(uid, pwd, ipAddresses, roleLevel, true);
	}


	/**
	 * @param uid
	 * @param pwd
	 * @param ipAddresses
	 * @param roleLevel
	 * @param encrypted if true, pwd is stored encrypted. If false, it is stored as given
	 * @return
	 */
	public SecurityHolder addUser(String uid, String pwd, String ipAddresses, int roleLevel, boolean encrypted) {
		return addUser(null, uid, pwd, ipAddresses, roleLevel, encrypted);
	}
	
	/**
	 * An existing exact-id entry is updated in place, level and IP list included, rather than
	 * duplicated. A null IP list becomes empty.
	 */
	public SecurityHolder addUser(HttpServletRequest request, String uid, String pwd, String ipAddresses, int roleLevel, boolean encrypted) {
		SecurityHolder existingUser = findUser(uid);
		if (existingUser == null) {
			existingUser = new SecurityHolder();
			users.add(existingUser);
		}
		// Must come before setPassword, which reads this flag.
		existingUser.encrypted = encrypted;
		existingUser.userId = uid;
		existingUser.allowedIP = ipAddresses == null ? EMPTY : ipAddresses;
		existingUser.level = roleLevel;
		existingUser.setPassword(pwd); 
		// Only calls that pass a request fire the event.
		if (request != null)
			fireSecurityEvent(request, SecurityEvent.newUserAdded, uid);
		return existingUser;
	}

	/**
	 * Does not check for duplicates; findRole and getRoleLevel return the first case-insensitive
	 * match.
	 */
	public void addRole(String name, int level) {
		RoleHolder rh = new RoleHolder();
		rh.roleName = name;
		rh.level = level;
		this.roles.add(rh);
	}


	public boolean removeUser(String uid) {
		return removeUser(null, uid);
	}

	public boolean removeUser(HttpServletRequest r, String uid) {
		int index = -1;
		for (int i = 0; i < this.users.size(); i++) {
			SecurityHolder m = users.get(i);
			if (m.userId.equals(uid)) {
				index = i;
				break;
			}
		}

		// Iterating backwards keeps unvisited indices valid while removing. Links are removed even
		// when no user matched.
		for (int i = userRoles.size() - 1; i >= 0; i--) {
			if (this.userRoles.get(i).userName.equals(uid))
				this.userRoles.remove(i);
		}

		if (index >= 0) {
			// Listeners are notified before the entry leaves the list.
			fireSecurityEvent(r, SecurityEvent.existingUserRemoved, uid);
			users.remove(index);
			return true;
		}
		return false;
	}

	/**
	 * Applies to every user at that level. The list is trimmed, and null clears it.
	 */
	public boolean alterIPRestriction(int level, String ipAddresses) {
		boolean returnVal = false;
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder m = users.get(i);
			if (m.level == level) {
				if (ipAddresses != null)
					m.allowedIP = ipAddresses.trim();
				else
					m.allowedIP = EMPTY;
				returnVal = true;
			}
		}
		return returnVal;
	}


	public boolean alterIPRestriction(String uid, String ipAddresses) {
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder m = users.get(i);
			if (m.userId.equals(uid)) {
				if (ipAddresses != null)
					m.allowedIP = ipAddresses.trim();
				else
					m.allowedIP = EMPTY;
				return true;
			}
		}
		return false;
	}

	private SecurityHolder findUser(String uid) {
		for (int i = 0; i < this.users.size(); i++) {
			SecurityHolder m = users.get(i);
			if (m.userId.equals(uid)) 
				return m;
		}
		return null;
	}

	private RoleHolder findRole(String roleName) {
		for (int i = 0; i < roles.size(); i++) {
			if (roles.get(i).roleName.equalsIgnoreCase(roleName))
				return roles.get(i);
		}
		return null;
	}

	/**
	 * The match ignores case and the new id is stored lowercased. The method returns false when
	 * the two ids differ only in case, and it does not check whether the new id exists.
	 */
	public boolean modifyUserId(String currentId, String newUserId) {
		if (newUserId == null || newUserId.isEmpty())
			return false;
		if (currentId == null || currentId.isEmpty())
			return false;
		if (currentId.equalsIgnoreCase(newUserId))
			return false;
		for (SecurityHolder sh :this.users) {
			if (sh.userId.equalsIgnoreCase(currentId)) {
				sh.userId = newUserId.toLowerCase();
				return true;
			}
		}
		return false;
	}

	public boolean alterPwd(String uid, String newPwd, String ipAddresses) {
		return alterPwd(null, uid, newPwd, ipAddresses);
	}

	/**
	 * The password is re-stored under the entry's current encrypted flag. The IP list is replaced,
	 * and null clears it, so callers must pass the current list to keep it.
	 */
	public boolean alterPwd(HttpServletRequest request, String uid, String newPwd, String ipAddresses) {
		for (int i = 0; i < this.users.size(); i++) {
			SecurityHolder m = users.get(i);
			if (m.userId.equals(uid)) {
				m.setPassword(newPwd);
				m.lastModified = System.currentTimeMillis();
				if (ipAddresses != null)  
					m.allowedIP = ipAddresses.trim();
				else
					m.allowedIP = EMPTY;
				fireSecurityEvent(request, SecurityEvent.passwordChanged, uid);
				return true;
			}
		}
		return false;
	}

	public boolean saveConfig() {
		boolean result = true;
		LoggingFW.log(10000, this, StringDecoder.decode("") + configFilePath);
		// Builds a fresh document from memory each time, so anything in the old file but not in
		// the lists is lost.
		this.document = createNewDocument();
		Element element = document.createElement(StringDecoder.decode(""));
		document.appendChild(element);
		addElementWithValue(element, StringDecoder.decode(""), this.rolesEnabled + EMPTY, 1);

		Node nodeS = document.createElement(USERS_ELEMENT);
		element.appendChild(extraPadding(1));
		element.appendChild(nodeS);
		for (int i = 0; i < this.users.size(); i++) {
			SecurityHolder holder = users.get(i);
			Element n = document.createElement(USER_ELEMENT);
			if (!holder.encrypted) {  // initilization from config file, which is plain text, will be encrypted when saved.
				String pass = holder.password;
				holder.encrypted = true;
				holder.setPassword(pass);
			}
			// Entries loaded without a timestamp, or newly added, get the save time.
			if (holder.lastModified == 0)
				holder.lastModified = System.currentTimeMillis();
			n.setAttribute(NAME_ATTRIBUTE, holder.userId);
			n.setAttribute(PASSWORD_ATTRIBUTE, holder.password);
			n.setAttribute(ALLOWED_IP_ATTRIBUTE, holder.allowedIP == null ? EMPTY : holder.allowedIP);
			n.setAttribute(LEVEL_ATTRIBUTE, holder.level + EMPTY);
			n.setAttribute(ENCRYPTED_ATTRIBUTE, holder.encrypted + EMPTY);
			n.setAttribute(EMPTY, holder.lastModified + EMPTY);
			nodeS.appendChild(extraPadding(2));
			nodeS.appendChild(n);
		}
		nodeS.appendChild(extraPadding(1));

		// Role and user-role sections are written only when roles are enabled, so saving with
		// roles disabled drops them from the file.
		if (rolesEnabled) {
			nodeS = document.createElement(StringDecoder.decode(""));
			element.appendChild(extraPadding(1));
			element.appendChild(nodeS);
			for (int i = 0; i < this.roles.size(); i++) {
				RoleHolder role= roles.get(i);
				Element n = document.createElement("role");  
				n.setAttribute(StringDecoder.decode(""), role.roleName);
				n.setAttribute(LEVEL_ATTRIBUTE, role.level + EMPTY);
				nodeS.appendChild(extraPadding(2));
				nodeS.appendChild(n);
			}
			nodeS.appendChild(extraPadding(1));

			nodeS = document.createElement(StringDecoder.decode(""));
			element.appendChild(extraPadding(1));
			element.appendChild(nodeS);
			for (int i = 0; i < this.userRoles.size(); i++) {
				UserRoleHolder role = userRoles.get(i);
				Element n = document.createElement(StringDecoder.decode(""));   
				n.setAttribute(StringDecoder.decode(""), role.roleName);
				n.setAttribute(StringDecoder.decode(""), EMPTY + role.userName);
				nodeS.appendChild(extraPadding(2));
				nodeS.appendChild(n);
			}
			nodeS.appendChild(extraPadding(1));
		}
		element.appendChild(extraPadding(0));
		saveDocument(configFilePath);
		return result;
	}
	
	/**
	 * Lazily created on the first call; the registry loads then.
	 */
	public static SecurityManager getInstance() {
		if (instance == null)
			instance = new SecurityManager();
		return instance;
	}
	
	/**
	 * Rereads the file into a new instance. Listeners and the delegate are instance fields, so
	 * they are not carried over.
	 */
	public void reloadCache() {
		instance = new SecurityManager();
	}

	/**
	 * Returns false when the file is missing or unreadable, leaving the lists empty.
	 */
	private boolean loadConfig() {
		File f = new File(configFilePath);  
		if (f.exists() == false) 
			return false;

		if (readConfigFile(configFilePath) == false)
			return false;
		
		// Defaults to the text of false when the node is absent.
		this.rolesEnabled = getEmbeddedNodeValue(StringDecoder.decode(""), EMPTY + false).equals(StringDecoder.decode(""));

		try {
			Node node = goDeepAndGetElementNode(USERS_ELEMENT, 2);
			NodeList nodes = node.getChildNodes();
			Set<String> uids = new HashSet<String>();

			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE)  {
					Element el = (Element) n;
					// Entries missing any of these four attributes are logged and skipped. The IP
					// list and timestamp are optional.
					if (!el.hasAttribute(NAME_ATTRIBUTE) || !el.hasAttribute(PASSWORD_ATTRIBUTE)  
							|| !el.hasAttribute(ENCRYPTED_ATTRIBUTE) || !el.hasAttribute(LEVEL_ATTRIBUTE)) {
						LoggingFW.log(30000, this, 
						StringDecoder.decode(""));
						continue;
					}

					SecurityHolder holder = new SecurityHolder();
					holder.userId = el.getAttribute(NAME_ATTRIBUTE);
					holder.password = el.getAttribute(PASSWORD_ATTRIBUTE);
					// A non-numeric level throws here. The catch below then ends the load, keeping
					// the users read so far.
					holder.level = Integer.parseInt(el.getAttribute(LEVEL_ATTRIBUTE));
					holder.encrypted = el.getAttribute(ENCRYPTED_ATTRIBUTE).equalsIgnoreCase(StringDecoder.decode(""));
					if (holder.userId != null)
						holder.userId = holder.userId.trim();
					if (el.hasAttribute(ALLOWED_IP_ATTRIBUTE))
						holder.allowedIP = el.getAttribute(ALLOWED_IP_ATTRIBUTE);
					else
						holder.allowedIP = EMPTY;
					
					if (el.hasAttribute(EMPTY))
						holder.lastModified = FileUtil.parseLong(el.getAttribute(EMPTY), 0);
					else
						holder.lastModified = 0; 
					
					// Only the first entry for an id is kept; later duplicates are logged and
					// ignored.
					if (!uids.contains(holder.userId)) {
						uids.add(holder.userId);
						users.add(holder);
					}
					else
						LoggingFW.log(20000, this, 
								StringDecoder.decode("") + holder.userId + StringDecoder.decode(""));
				}
			}
			if (rolesEnabled) {
				Node roleNode = goDeepAndGetElementNode(StringDecoder.decode(""), 2);
				// A roles-enabled file with no roles section still counts as loaded.
				if (roleNode == null)
					return true;
				nodes = roleNode.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node n = nodes.item(i);
					if (n.getNodeType() == Node.ELEMENT_NODE)  {
						Element el = (Element) n;
						if (!el.hasAttribute(StringDecoder.decode("")) || !el.hasAttribute(LEVEL_ATTRIBUTE)) {
							LoggingFW.log(30000, this, 
							StringDecoder.decode(""));
							continue;
						}
						RoleHolder holder = new RoleHolder();
						holder.roleName = el.getAttribute(StringDecoder.decode(""));
						holder.level = Integer.parseInt(el.getAttribute(LEVEL_ATTRIBUTE));
						this.roles.add(holder);
					}
				}
			}
		} catch (Exception e) {
			// Returns false, but the lists keep whatever was added before the failure.
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		return true;
	}

	public String getPassword(String uid) {
		return getPassword(uid, true);
	}
	
	/**
	 * Returns the decrypted password. Unknown users go to the delegate's toStorageText, or get
	 * null when there is none.
	 */
	public String getPassword(String uid, boolean caseSenstitive) {
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder m = users.get(i);
			if (caseSenstitive) {
				if (m.userId.equals(uid)) 
					return m.getPassword2();
			} else
				if (m.userId.equalsIgnoreCase(uid)) 
					return m.getPassword2();
			
		}
		if (this.securityDelegate != null)
			return this.securityDelegate.toStorageText(uid);
		return null;
	}
	
	public String getConfigFileName() {
		return configFilePath;
	}
	
	public boolean isRolesEnabled() {
		return this.rolesEnabled;
	}
	
	/**
	 * This one adds all users to the public role.
	 */
	public void ensurePublicRole() {
		// Adds the public role at level 0 when absent and links every user lacking it. The file is
		// saved only when something changed.
		if (!this.rolesEnabled)
			return;
		boolean changed = false;
		if (getRoleLevel(PUBLIC_ROLE) == -1) {
			addRole(PUBLIC_ROLE, 0);
			changed = true;
		}
		for (int i = 0; i < users.size(); i++) {
			List<RoleHolder> roles = getRolesForUser(users.get(i).userId);
			boolean found = false;
			for (int j = 0; j < roles.size(); j++) {
				// The name is compared case-sensitively here, though getRoleLevel above ignores
				// case.
				if (roles.get(j).roleName.equals(PUBLIC_ROLE)) {
					found = true;
					break;
				}
			}
			if (!found) {
				UserRoleHolder t = new UserRoleHolder();
				t.roleName = PUBLIC_ROLE;
				t.userName = users.get(i).userId;
				this.userRoles.add(t);
				changed = true;
			}
		}
		
		if (changed)
			saveConfig();
	}
	
	/**
	 * Returns -1 for an unknown role, which ensurePublicRole relies on.
	 */
	public int getRoleLevel(String roleName) {
		for (int i = 0; i < roles.size(); i++) {
			if (roles.get(i).roleName.equalsIgnoreCase(roleName))
				return roles.get(i).level;
		}
		return -1;
	}
	
	/**
	 * The delegate is consulted when a user is not found in the local list.
	 * @param delegate
	 */
	public void setSecurityDelegate(ValueResolver delegate) {
		this.securityDelegate = delegate;
	}

	/**
	 * Returns -1 for an unknown id and 0 for a user whose timestamp was never set.
	 */
	public long getLastModifiedDateForPassword(String uid) {
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder m = users.get(i);
			if (m.userId.equalsIgnoreCase(uid)) 
				return m.lastModified;
		}
		return -1;
	}	
	
	/**
	 * Changes only memory; saveConfig writes the flag to the file.
	 */
	public void setRolesEnabled(boolean enabled) {
		this.rolesEnabled = enabled;
	}
}
