/*
 * Keeps an in-memory registry of users (id, password, level, allowed IPs, password-change time)
 * and, when enabled, named roles, and reads and writes them as an XML configuration file through
 * the XmlConfigFile base class. One shared instance is created lazily by getInstance; its
 * constructor calls loadConfig, which fills the user list (one entry per lower-cased id) and, when
 * roles are enabled, the role list. The mutating methods only change memory, and nothing reaches
 * disk until saveConfig rebuilds the whole document. checkUser authenticates an id and password,
 * checks the client IP and ORs in role levels, falling back to an optional ValidationHelper
 * delegate when no local user matches. Listeners registered with addEventListeners are told about
 * password changes, removals and request-driven additions.
 */
package com.velronia.sradef.config;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.interfaces.ValidationHelper;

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
 * Extends XmlConfigFile, whose document field and read, lookup, create and save helpers carry all
 * of the file I/O here.
 */
public class SecurityManager extends XmlConfigFile {

	/**
	 * Read by loadConfig and written by saveConfig; while false, checkUser ignores roles,
	 * saveConfig writes no role sections and ensurePublicRole does nothing.
	 */
	private boolean rolesEnabled = false;
	private static final String USER_TAG = "user";
	/**
	 * Consulted by checkUser, getPassword and getIPRestriction(String) only after the local user
	 * list has no match; null means there is no fallback.
	 */
	private ValidationHelper securityDelegate = null;

	/**
	 * Role assigned to every user when roles are enabled.
	 */
	public static final String PUBLIC_ROLE = "public";

	/**
	 * A named role with an integer level; checkUser ORs role levels into the user's own level, so
	 * in that path levels combine as bit flags.
	 */
	public class RoleHolder {
		private int level;
		private String roleName;

		/**
		 * 
		 * @return level of the role
		 */
		public int getLevel() {
			return level;
		}

		/**
		 * 
		 * @return name of the role
		 */
		public String getRoleName() {
			return roleName;
		}

		@Override
		public String toString() {
			// getAllRoles returns this form, the name and level joined by a decoded separator.
			return roleName + StringDecoder.xorDecode("") + level;
		}
	}

	/**
	 * Links a user id to a role name; getRolesForUser resolves the name through findRole, and
	 * removeUser drops the links of a removed id.
	 */
	class UserRoleHolder {
		private String userId, roleName;
	}

	private List<RoleHolder> roles;

	private static final String PASSWORD_ATTR = "password";
	private static final String ALLOWED_IP_ATTR = "allowedIP";
	/**
	 * Created on the first addEventListeners call; null means no listener, which notifyListeners
	 * checks before iterating.
	 */
	private List<SecurityEventListener> eventListeners;

	/**
	 * Notify listeners about security events.
	 * 
	 * @param request
	 *            - may be null.
	 * @param event
	 * @param oldUserId
	 */
	private void notifyListeners(HttpServletRequest request, SecurityEventListener.SecurityEvent event,
			String oldUserId) {
		if (eventListeners == null) {
			return;
		}
		for (SecurityEventListener listener : eventListeners) {
			listener.registerEvent(request, event, oldUserId);
		}
	}

	/**
	 * Returns allowed IP address (s) for the first user with the given level,
	 * or "" if all are allowed.
	 * 
	 * @param level
	 * @return
	 */
	public String getIPRestriction(int level) {
		// Returns the restriction of the first user with this level only, so other users sharing
		// the level are not reported; a null restriction or no match both yield an empty string.
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder holder = users.get(i);
			if (holder.level == level) {
				if (holder.allowedIP == null) {
					return "";
				}
				return holder.allowedIP;
			}
		}
		return EMPTY;
	}

	/**
	 * Set by getInstance on first use and replaced by reloadCache.
	 */
	private static SecurityManager instance = null;

	/**
	 * @param userId
	 * @param allowedIP
	 * @return true if successfully updated the IP restriction attribute.
	 */
	public boolean alterIPRestriction(String userId, String allowedIP) {
		// Matches the id case-sensitively and updates only the first match; null clears the
		// restriction, which searchForAllowedIP treats as allow-all. The change is in memory until
		// saveConfig.
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder holder = users.get(i);
			if (holder.userId.equals(userId)) {
				if (allowedIP != null) {
					holder.allowedIP = allowedIP.trim();
				} else {
					holder.allowedIP = EMPTY;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches links by exact user id but resolves role names ignoring case; links naming an
	 * unknown role are skipped, and duplicate links give duplicate entries.
	 */
	public List<RoleHolder> getRolesForUser(String userId) {
		List<RoleHolder> rolesForUser = new ArrayList<RoleHolder>();
		for (int i = 0; i < userRoles.size(); i++) {
			if (userRoles.get(i).userId.equals(userId)) {
				RoleHolder foundRole = findRole(userRoles.get(i).roleName);
				if (foundRole != null) {
					rolesForUser.add(foundRole);
				}
			}
		}
		return rolesForUser;
	}

	public String[] getAllUsers() {
		String[] array = new String[users.size()];
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder sec = users.get(i);
			array[i] = sec.userId;
		}
		return array;
	}

	public int getUserCountForALevel(int level) {
		int levelCount = 0;
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).level == level) {
				levelCount++;
			}
		}
		return levelCount;
	}

	/**
	 * @param request
	 * @param userId
	 * @param newPassword
	 * @return true if password was altered successfully or false if the user
	 *         does not exists.
	 */
	public boolean alterPwd(HttpServletRequest request, String userId, String newPassword, String allowedIP) {
		// Matches the id ignoring case, stores the password in the holder's own form (encrypted or
		// plain), stamps the change time and replaces the IP restriction, so null here removes any
		// restriction. Listeners get the request, which may be null.
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder holder = users.get(i);
			if (holder.userId.equalsIgnoreCase(userId)) {
				holder.encryptPassword(newPassword);
				holder.lastModified = System.currentTimeMillis();
				if (allowedIP != null) {
					holder.allowedIP = allowedIP.trim();
				} else {
					holder.allowedIP = EMPTY;
				}
				notifyListeners(request, SecurityEventListener.SecurityEvent.passwordChanged, userId);
				return true;
			}
		}
		return false;
	}

	/**
	 * @param userId
	 * @param newPassword
	 * @param allowedIP
	 * @return
	 */
	public boolean alterPwd(String userId, String newPassword, String allowedIP) {
		return alterPwd(null, userId, newPassword, allowedIP);
	}

	/**
	 * Creates a default admin user if no configuration file exists. An
	 * existing file is deleted first when requested.
	 */
	public boolean initializeSecurity(String adminUserId, String adminUserPwd, boolean causeBackup) {
		// With causeBackup true an existing file is deleted first; the file is then checked again,
		// so when it was kept or could not be deleted the method returns false with nothing
		// changed.
		File old = new File(configFilePath);
		if (old.exists() && causeBackup) {
			old.delete();
		}
		old = new File(configFilePath);
		if (old.exists()) {
			return false;
		}
		// The four-argument addUser marks the holder encrypted, so the admin password is stored
		// encrypted before saveConfig writes the file.
		addUser(adminUserId, adminUserPwd, "", 1);
		saveConfig();
		return true;
	}

	public boolean isRolesEnabled() {
		return rolesEnabled;
	}

	/**
	 * Name match ignores case; -1 means no such role, which ensurePublicRole relies on.
	 */
	public int getRoleLevel(String roleName) {
		for (int i = 0; i < roles.size(); i++) {
			if (roles.get(i).roleName.equalsIgnoreCase(roleName)) {
				return roles.get(i).level;
			}
		}
		return -1;
	}

	/**
	 * Ids are compared exactly. Each extra occurrence is recorded once, and removeUser deletes the
	 * first holder with that id, so for ids a, b, a the list becomes b, a: the later copy
	 * survives. Returns true when anything was removed.
	 */
	public boolean removeDuplicateUsers() {
		Set<String> alreadyTaken = new HashSet<String>();
		List<String> duplicateUserIds = new ArrayList<String>();
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder holder = users.get(i);
			if (alreadyTaken.contains(holder.userId)) {
				duplicateUserIds.add(holder.userId);
			} else {
				alreadyTaken.add(holder.userId);
			}

		}
		for (int i = 0; i < duplicateUserIds.size(); i++) {
			removeUser(duplicateUserIds.get(i));
		}
		if (duplicateUserIds.size() > 0) {
			return true;
		}
		return false;
	}

	private RoleHolder findRole(String roleName) {
		for (int i = 0; i < roles.size(); i++) {
			if (roles.get(i).roleName.equalsIgnoreCase(roleName)) {
				return roles.get(i);
			}
		}
		return null;
	}

	/**
	 * Matches ignoring case; -1 means no such user, 0 means a time not yet stamped by saveConfig,
	 * and 1 is the value setLmdToForcePwdChange stores.
	 */
	public long getLastModifiedDateForPassword(String userId) {
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder holder = users.get(i);
			if (holder.userId.equalsIgnoreCase(userId)) {
				return holder.lastModified;
			}
		}
		// user id not found
		return -1;
	}

	/**
	 * Passes alreadyEncrypted as true, which sets the holder's encrypted flag, so encryptPassword
	 * encrypts the given plain password.
	 */
	public SecurityHolder addUser(String userId, String password, String allowedIP, int level) {
		return addUser(userId, password, allowedIP, level, true);
	}

	/**
	 * One user entry; password holds ciphertext when encrypted is true and plain text otherwise,
	 * and decryptPassword turns either back into plain text.
	 */
	public class SecurityHolder {
		/**
		 * Milliseconds of the last password change; 0 is replaced with the current time by
		 * saveConfig.
		 */
		private long lastModified;
		private String allowedIP;
		private String userId;
		private int level;
		private boolean encrypted;
		private String password;

		/**
		 * Stores the value, encrypted when this holder is marked as encrypted.
		 * 
		 * @param value
		 */
		private void encryptPassword(String value) {
			// The newer CommonUtil.encrypt is used only when a system property equals a decoded
			// value; otherwise, or when encrypt throws, the legacy cipher with argument 32 is
			// used.
			if (encrypted) {
				String propertyValue = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
				if (propertyValue.equals(StringDecoder.xorDecode(""))) {
					try {

						password = CommonUtil.encrypt(value);
					} catch (VelroniaException e) {
						// use the old one
						password = CommonUtil.encryptLegacy(value, 32);
					}
				} else {
					password = CommonUtil.encryptLegacy(value, 32);
				}
			} else {
				password = value;
			}
		}

		private boolean isIpAllowed(String clientIP) {
			return searchForAllowedIP(allowedIP, clientIP);
		}

		/**
		 * Uses 1 rather than 0 because saveConfig would overwrite 0 with the current time.
		 */
		public void setLmdToForcePwdChange() {
			lastModified = 1;
		}

		private String decryptPassword() {
			if (encrypted) {
				// Tries the newer cipher first and falls back to the legacy one, so passwords
				// stored by either branch of encryptPassword can be read.
				try {
					return CommonUtil.decrypt(password);
				} catch (VelroniaException e) {
					return CommonUtil.decryptLegacy(password, 32);
				}
			} else {
				return password;
			}
		}

	}

	/**
	 * users is set in its field initializer, which runs before this body; the role lists are
	 * created here, before loadConfig fills them. A failed load leaves empty or partly filled
	 * lists.
	 */
	private SecurityManager() {
		roles = new Vector<RoleHolder>(10);
		userRoles = new Vector<UserRoleHolder>(10);
		loadConfig();
	}

	public List<String> getAllRoles() {
		List<String> rolesArray = new ArrayList<String>();
		for (int i = 0; i < roles.size(); i++) {
			rolesArray.add(roles.get(i).toString());
		}
		return rolesArray;
	}

	/**
	 * Creates the instance on first call; later calls return it until reloadCache replaces it.
	 */
	public static SecurityManager getInstance() {
		if (instance == null) {
			instance = new SecurityManager();
		}
		return instance;
	}

	/**
	 * Returns the user's level ORed with every role level when roles are enabled, or the
	 * delegate's answer, or -1. Example: level 2 with roles of levels 4 and 1 gives 2|4|1 = 7.
	 */
	public int checkUser(String userId, String password, HttpServletRequest request) {
		int highestPrivilege = 0;
		boolean securityMatch = false;
		String clientIP = null;
		if (request != null) {
			// Without a request, or when the resolved IP is empty, the IP check below is skipped.
			clientIP = ClientIpResolver.getClientIp(request);
		}

		// Ids match ignoring case; a wrong password or disallowed IP on one entry lets the loop
		// try later entries.
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder holder = users.get(i);
			if (holder.userId.equalsIgnoreCase(userId)) {
				if (securityMatch || holder.decryptPassword().equals(password)) {
					if (clientIP == null || clientIP.length() <= 0 || holder.isIpAllowed(clientIP)) {
						highestPrivilege = holder.level;
						if (rolesEnabled) {
							// This local list shadows the roles field.
							List<RoleHolder> roles = getRolesForUser(holder.userId);
							for (int j = 0; j < roles.size(); j++) {
								highestPrivilege |= roles.get(j).level;
							}
						}
						return highestPrivilege;
					}
				}
			}
		}
		if (securityDelegate != null) {
			// The delegate receives the resolved client IP, which is null when no request was
			// given.
			return securityDelegate.checkValue(userId, password, clientIP, request);
		}
		return -1;
	}

	public boolean removeUser(String userId) {
		return removeUser(null, userId);
	}

	public List<String> getUsersForALevel(int level) {
		List<String> userIds = new ArrayList<String>();
		for (SecurityHolder holder : users) {
			if (holder.level == level) {
				userIds.add(holder.userId);
			}
		}
		return userIds;
	}

	/**
	 * Writes users and, if roles are enabled, roles and user roles to the
	 * configuration file.
	 * 
	 * @return
	 */
	public boolean saveConfig() {
		// Builds a brand-new document on each call, so the file always reflects the current lists
		// in full. Side effects on memory: plain passwords become encrypted and zero change times
		// are stamped. Padding nodes with a depth argument are placed before each element.
		LoggingFW.log(10000, this,
				StringDecoder.xorDecode("") + configFilePath);
		document = createNewDocument();

		Element rootElement = document.createElement(StringDecoder.xorDecode(""));
		document.appendChild(rootElement);

		addElementWithValue(rootElement, StringDecoder.xorDecode(""), rolesEnabled + "", 1);

		Node usersNode = document.createElement(USERS_TAG);
		rootElement.appendChild(extraPadding(1));
		rootElement.appendChild(usersNode);
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder holder = users.get(i);
			Element userNode = document.createElement(USER_TAG);
			// The flag is set before encryptPassword because that method branches on it; without
			// this order the value would be stored plain again.
			if (!holder.encrypted) {
				String value = holder.password;
				holder.encrypted = true;
				holder.encryptPassword(value);
			}
			if (holder.lastModified == 0) {
				holder.lastModified = System.currentTimeMillis();
			}
			userNode.setAttribute(NAME_ATTR, holder.userId);
			userNode.setAttribute(PASSWORD_ATTR, holder.password);
			userNode.setAttribute(ALLOWED_IP_ATTR, holder.allowedIP == null ? EMPTY : holder.allowedIP);
			userNode.setAttribute(LEVEL_ATTR, holder.level + EMPTY);
			userNode.setAttribute(ENCRYPTED_ATTR, holder.encrypted + EMPTY);
			userNode.setAttribute("", holder.lastModified + EMPTY);
			usersNode.appendChild(extraPadding(2));
			usersNode.appendChild(userNode);
		}

		usersNode.appendChild(extraPadding(1));

		// Role and user-role sections are written only while roles are enabled; otherwise they are
		// left out of the file.
		if (rolesEnabled) {
			Node rolesNode = document.createElement(StringDecoder.xorDecode(""));
			rootElement.appendChild(extraPadding(1));
			rootElement.appendChild(rolesNode);

			for (int i = 0; i < roles.size(); i++) {
				RoleHolder holder = roles.get(i);
				Element roleNode = document.createElement("role");
				roleNode.setAttribute(StringDecoder.xorDecode(""), holder.roleName);
				roleNode.setAttribute(LEVEL_ATTR, holder.level + EMPTY);
				rolesNode.appendChild(extraPadding(2));
				rolesNode.appendChild(roleNode);
			}
			rolesNode.appendChild(extraPadding(1));

			Node userRolesNode = document.createElement(StringDecoder.xorDecode(""));
			rootElement.appendChild(extraPadding(1));
			rootElement.appendChild(userRolesNode);

			for (int i = 0; i < userRoles.size(); i++) {
				UserRoleHolder holder = userRoles.get(i);
				Element userRoleNode = document.createElement(StringDecoder.xorDecode(""));
				userRoleNode.setAttribute(StringDecoder.xorDecode(""), holder.roleName);
				userRoleNode.setAttribute(StringDecoder.xorDecode(""), holder.userId + EMPTY);
				userRolesNode.appendChild(extraPadding(2));
				userRolesNode.appendChild(userRoleNode);
			}
			userRolesNode.appendChild(extraPadding(1));
		}

		rootElement.appendChild(extraPadding(0));

		saveDocument(configFilePath);

		return true;
	}

	/**
	 * Static, so the path is computed once when the class loads, from the StaticConfig folder plus
	 * a decoded file name.
	 */
	private static final String configFilePath = StaticConfig.getInstance().getConfigFolder()
			+ StringDecoder.xorDecode("");

	/**
	 * Returns false when the file is missing, cannot be read, or any exception occurs; users
	 * parsed before an exception stay in the list. User entries lacking a required attribute are
	 * logged and skipped.
	 */
	private boolean loadConfig() {
		// nothing to load if the file does not exist.
		if (!new File(configFilePath).exists()) {
			return false;
		}
		if (!readConfigFile(configFilePath)) {
			return false;
		}

		// A missing node defaults to the text false, so roles stay disabled unless the node equals
		// the decoded value.
		rolesEnabled = getEmbeddedNodeValue(StringDecoder.xorDecode(""), false + EMPTY).equals(
				StringDecoder.xorDecode(""));

		try {
			// If the users node is absent the call below throws, which the catch turns into a
			// false return.
			Node usersNode = goDeepAndGetElementNode(USERS_TAG, 2);
			NodeList usersNodeList = usersNode.getChildNodes();
			Set<String> alreadyAddedUserIds = new HashSet<String>();
			for (int i = 0; i < usersNodeList.getLength(); i++) {
				Node user = usersNodeList.item(i);
				if (user.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element element = (Element) user;
				if (!element.hasAttribute(NAME_ATTR) || !element.hasAttribute(PASSWORD_ATTR)
						|| !element.hasAttribute(ENCRYPTED_ATTR) || !element.hasAttribute(LEVEL_ATTR)) {
					LoggingFW
							.log(30000, this,
									StringDecoder.xorDecode(""));
					continue;
				}
				SecurityHolder holder = new SecurityHolder();
				holder.userId = element.getAttribute(NAME_ATTR);
				holder.password = element.getAttribute(PASSWORD_ATTR);
				// A non-numeric level throws here, aborting the load of all following entries
				// through the catch below.
				holder.level = Integer.parseInt(element.getAttribute(LEVEL_ATTR));
				holder.encrypted = element.getAttribute(ENCRYPTED_ATTR).equalsIgnoreCase(
						StringDecoder.xorDecode(""));

				if (holder.userId != null) {
					// Ids are lower-cased and trimmed, so Admin and admin with a trailing space
					// both become admin and the second is logged and dropped below.
					holder.userId = holder.userId.toLowerCase().trim();
				}

				if (element.hasAttribute(ALLOWED_IP_ATTR)) {
					holder.allowedIP = element.getAttribute(ALLOWED_IP_ATTR);
				} else {
					holder.allowedIP = EMPTY;
				}

				if (element.hasAttribute("")) {
					// An unparseable time falls back to 0, which saveConfig later stamps.
					holder.lastModified = CommonUtil.parseLong(element.getAttribute(""),
							0);
				} else {
					holder.lastModified = 0;
				}

				if (!alreadyAddedUserIds.contains(holder.userId)) {
					alreadyAddedUserIds.add(holder.userId);
					users.add(holder);
				} else {
					LoggingFW.log(20000, this, StringDecoder.xorDecode("") + holder.userId
							+ StringDecoder.xorDecode(""));
				}
			}

			// search for roles only if roles are enabled.
			if (rolesEnabled) {
				// The roles section is optional; when absent the role list stays as it is.
				Node rolesNode = goDeepAndGetElementNode(StringDecoder.xorDecode(""), 2);
				if (rolesNode != null) {
					NodeList roleNodesList = rolesNode.getChildNodes();

					for (int i = 0; i < roleNodesList.getLength(); i++) {
						Node role = roleNodesList.item(i);
						if (role.getNodeType() != Node.ELEMENT_NODE) {
							continue;
						}
						Element element = (Element) role;
						if (!element.hasAttribute(StringDecoder.xorDecode("")) || !element.hasAttribute(LEVEL_ATTR)) {
							LoggingFW.log(30000, this,
									StringDecoder.xorDecode(""));
							continue;
						}
						RoleHolder holder = new RoleHolder();
						holder.roleName = element.getAttribute(StringDecoder.xorDecode(""));
						holder.level = Integer.parseInt(element.getAttribute(LEVEL_ATTR));
						roles.add(holder);
					}
				}
				return true;
			} else {
				return true;
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
	}

	/**
	 * Removes a user and its role assignments.
	 * 
	 * @param request
	 *            - may be null.
	 * @param userId
	 * @return
	 */
	public boolean removeUser(HttpServletRequest request, String userId) {
		// Matches exactly and removes only the first matching user, but deletes every role link
		// for the id even when no user matched.
		int removeIndex = -1;
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).userId.equals(userId)) {
				removeIndex = i;
				break;
			}
		}
		// Walks backwards so each removal does not shift the indices still to be visited.
		for (int i = userRoles.size() - 1; i >= 0; i--) {
			if (userRoles.get(i).userId.equals(userId)) {
				userRoles.remove(i);
			}
		}
		if (removeIndex >= 0) {
			// Listeners run before the removal, so they still see the user in the list.
			notifyListeners(request, SecurityEventListener.SecurityEvent.existingUserRemoved, userId);
			users.remove(removeIndex);
			return true;
		}
		return false;
	}

	/**
	 * Appends in call order and allows the same listener twice.
	 */
	public void addEventListeners(SecurityEventListener listener) {
		if (eventListeners == null) {
			eventListeners = new ArrayList<SecurityEventListener>();
		}
		eventListeners.add(listener);
	}

	/**
	 * Checks a client IP against a '|'-separated list of allowed entries. An
	 * entry ending in the marker character matches by prefix, others must
	 * match exactly.
	 * 
	 * @param allowedIPs
	 * @param remoteIp
	 * @return
	 */
	public static boolean searchForAllowedIP(String allowedIPs, String remoteIp) {
		// Checks run in order and the first hit allows: empty remote IP, two decoded remote
		// prefixes, an empty list, the localhost keyword for a local remote, then a decoded
		// keyword that admits local, private and two prefixed addresses. Keywords are found by
		// substring anywhere in the lower-cased list.
		if (remoteIp == null || remoteIp.length() == 0) {
			// true when null or empty IP is used.
			return true;
		}
		if (remoteIp.startsWith(StringDecoder.xorDecode(""))) {
			return true;
		}
		if (remoteIp.startsWith(StringDecoder.xorDecode(""))) {
			return true;
		}

		if (allowedIPs == null || allowedIPs.trim().length() == 0) {
			return true;
		}

		if (allowedIPs.toLowerCase().indexOf("localhost") >= 0 && NetAddresses.isLocalHost(remoteIp)) {
			return true;
		}

		if (allowedIPs.toLowerCase().indexOf(StringDecoder.xorDecode("")) >= 0) {
			if (NetAddresses.isLocalHost(remoteIp)) {
				return true;
			}
			if (NetAddresses.isPrivateAddress(remoteIp)) {
				return true;
			}

			if (remoteIp.startsWith(StringDecoder.xorDecode("")) || remoteIp.startsWith(StringDecoder.xorDecode(""))) {
				return true;
			}
		}

		TokenHolder dfIP = new TokenHolder(allowedIPs, "|");
		for (int i = 0; i < dfIP.getTokenCount(); i++) {
			String singleIP = dfIP.getTokenAt(i);
			if (singleIP.endsWith(StringDecoder.xorDecode(""))) {
				if (remoteIp.indexOf(singleIP.substring(0, singleIP.length() - 1)) == 0) {
					return true;
				}
			} else {
				if (singleIP.equals(remoteIp)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Exact-case lookup; addUser relies on it, so an id differing only in case creates a new
	 * entry.
	 */
	private SecurityHolder findUser(String userId) {
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder holder = users.get(i);
			if (holder.userId.equals(userId)) {
				return holder;
			}
		}
		return null;
	}

	/**
	 * 
	 * @param requestUserId
	 * @param isCaseSensitive
	 * @return
	 */
	public String getPassword(String requestUserId, boolean isCaseSensitive) {
		// Returns the plain-text password, falls back to the delegate when no user matches, and
		// returns null when neither answers.
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder holder = users.get(i);
			if (isCaseSensitive) {
				if (holder.userId.equals(requestUserId)) {
					return holder.decryptPassword();
				}
			} else {
				if (holder.userId.equalsIgnoreCase(requestUserId)) {
					return holder.decryptPassword();
				}
			}
		}
		if (securityDelegate != null) {
			return securityDelegate.decode(requestUserId);
		}
		return null;
	}

	/**
	 * Renames a user id (case-sensitive match).
	 * 
	 * @param oldUserId
	 * @param newUserId
	 * @return
	 */
	public boolean alterUserId(String oldUserId, String newUserId) {
		// Case-sensitive match of the first entry; the new id is stored as given, without the
		// lower-casing loadConfig applies.
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder holder = users.get(i);
			if (holder.userId.equals(oldUserId)) {
				holder.userId = newUserId;
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a user or updates an existing one with the same id.
	 * 
	 * @param userId
	 * @param password
	 * @param allowedIP
	 *            - if null, then all IP addresses are allowed.
	 * @param newLevel
	 * @param alreadyEncrypted
	 */
	public SecurityHolder addUser(HttpServletRequest request, String userId, String password, String allowedIP,
			int newLevel, boolean alreadyEncrypted) {
		// An existing id keeps its holder, and its fields, including the password, are
		// overwritten. The encrypted flag is set before encryptPassword because that call branches
		// on it. lastModified is left untouched, so a new user has 0 until saveConfig stamps it.
		SecurityHolder existingHolder = findUser(userId);
		if (existingHolder == null) {
			existingHolder = new SecurityHolder();
			users.add(existingHolder);
		}
		existingHolder.encrypted = alreadyEncrypted;
		existingHolder.userId = userId;
		existingHolder.allowedIP = allowedIP == null ? EMPTY : allowedIP;
		existingHolder.level = newLevel;
		existingHolder.encryptPassword(password);
		// Listeners are told only when a request is given; the overloads without one pass null and
		// stay silent.
		if (request != null) {
			notifyListeners(request, SecurityEventListener.SecurityEvent.newUserAdded, userId);
		}
		return existingHolder;
	}

	public void setRolesEnabled(boolean yes) {
		this.rolesEnabled = yes;
	}

	/**
	 * Appends even when the name exists; findRole and getRoleLevel then return the first of them.
	 */
	public void addRole(String roleName, int roleLevel) {
		RoleHolder holder = new RoleHolder();
		holder.roleName = roleName;
		holder.level = roleLevel;
		roles.add(holder);
	}

	public String getConfigFileName() {
		return configFilePath;
	}

	/**
	 * If the user does not exist yet then -1 is returned.
	 * 
	 * @param eId
	 * @return level of that user.
	 */
	public int getUserLevel(String eId) {
		// Exact-case match, unlike checkUser, which ignores case.
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder holder = users.get(i);
			if (holder.userId.equals(eId)) {
				return holder.level;
			}
		}
		return -1;// total invalid.
	}

	/**
	 * Returns allowed IP address (s) for an access to a user, or "" if
	 * specified all.
	 * 
	 * @param requestUserId
	 * @return
	 */
	public String getIPRestriction(String requestUserId) {
		// Matches ignoring case; without a local match the delegate's encode result is returned.
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder holder = users.get(i);
			if (holder.userId.equalsIgnoreCase(requestUserId)) {
				if (holder.allowedIP == null) {
					return EMPTY;
				}
				return holder.allowedIP;
			}
		}
		if (securityDelegate != null) {
			return securityDelegate.encode(requestUserId);
		}
		return EMPTY;
	}

	/**
	 * Sets the IP restriction for all users with a given level.
	 * 
	 * @param level
	 * @param allowedIP
	 * @return true if successfully updated the IP restriction attribute.
	 */
	public boolean alterIPRestriction(int level, String allowedIP) {
		// Updates every user with the level and reports whether any matched; null clears the
		// restriction.
		boolean found = false;
		for (int i = 0; i < users.size(); i++) {
			SecurityHolder holder = users.get(i);
			if (holder.level == level) {
				if (allowedIP != null) {
					holder.allowedIP = allowedIP.trim();
				} else {
					holder.allowedIP = EMPTY;
				}
				found = true;
			}
		}
		return found;
	}

	/**
	 * Replaces the shared instance with a freshly loaded one.
	 */
	public void reloadCache() {
		// The new instance re-reads the file, so unsaved changes are not carried over, and neither
		// are listeners or the delegate, which are instance fields. Callers holding the old
		// reference keep using it.
		instance = new SecurityManager();
	}

	public void setSecurityDelegate(ValidationHelper helper) {
		this.securityDelegate = helper;
	}

	/**
	 * Changes user id with no validation.
	 * 
	 * @param userId
	 * @param nameText
	 * @return
	 */
	public boolean modifyUserId(String userId, String nameText) {
		// Returns false for null or empty input or when the two ids differ only in case; the new
		// id is lower-cased to match how loadConfig stores ids. Role links keep the old id.
		if (nameText == null || nameText.isEmpty()) {
			return false;
		}
		if (userId == null || userId.isEmpty()) {
			return false;
		}
		if (userId.equalsIgnoreCase(nameText)) {
			// no change at all.
			return false;
		}
		for (SecurityHolder holder : users) {
			if (holder.userId.equalsIgnoreCase(userId)) {
				holder.userId = nameText.toLowerCase();
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes sure that role: public exists. If rolesEnabled then make sure each
	 * user is assigned that role.
	 */
	public void ensurePublicRole() {
		if (!rolesEnabled) {
			return;
		}
		boolean changes = false;
		// The public role is created with level 0, so ORing it in checkUser leaves the level
		// unchanged.
		if (getRoleLevel(PUBLIC_ROLE) == -1) {
			addRole(PUBLIC_ROLE, 0);
			changes = true;
		}

		// Each user lacking the role by exact name gets a new link; saveConfig runs only if a role
		// or link was added.
		for (int i = 0; i < users.size(); i++) {
			List<RoleHolder> roles = getRolesForUser(users.get(i).userId);
			boolean containsPublicRole = false;
			for (int j = 0, In = roles.size(); j < In; j++) {
				if (roles.get(j).roleName.equals(PUBLIC_ROLE)) {
					containsPublicRole = true;
					break;
				}
			}
			if (!containsPublicRole) {
				UserRoleHolder holder = new UserRoleHolder();
				holder.roleName = PUBLIC_ROLE;
				holder.userId = users.get(i).userId;
				userRoles.add(holder);
				changes = true;
			}
		}

		if (changes) {
			saveConfig();
		}

	}

	private static final String NAME_ATTR = "name";
	private List<UserRoleHolder> userRoles;

	/**
	 * Initialized at declaration so the list exists before the constructor calls loadConfig.
	 */
	private List<SecurityHolder> users = new Vector<SecurityHolder>(10);
	/** Do not change the tag */
	private static final String USERS_TAG = "users";

	public SecurityHolder addUser(String userId, String password, String allowedIP, int level,
			boolean alreadyEncrypted) {
		return addUser(null, userId, password, allowedIP, level, alreadyEncrypted);
	}

	public String getPassword(String userId) {
		// Uses the case-sensitive lookup.
		return getPassword(userId, true);
	}

	/**
	 * Also used to turn numbers and booleans into attribute text through concatenation.
	 */
	private static final String EMPTY = "";
	private static final String LEVEL_ATTR = "level";
	private static final String ENCRYPTED_ATTR = "encrypted";

}
