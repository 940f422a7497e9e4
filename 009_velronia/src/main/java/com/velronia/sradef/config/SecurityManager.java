package com.velronia.sradef.config;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.NetAddresses;
import unnamed.StringDecoder;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.api.ValueResolver;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds user accounts in memory, loaded from umap.dat when the singleton is first created.
 * saveConfig rewrites the file from this list.
 */
public class SecurityManager extends XmlConfig {

    /**
     * The path is fixed when the class loads, which also creates the StaticConfig singleton.
     */
    private static final String configPath = StaticConfig.getInstance().getConfigFolder() + "umap.dat";
    private static SecurityManager instance = null;
    
    private List users;

    /** Consulted for a user this manager does not hold (set by the application's startup object). */
    private ValueResolver securityDelegate = null;

    private SecurityManager() {
        users = new Vector(10);
        this.loadUsers();
    }

    public void addUser(String userName, String pwd, int level) {
        addUser(userName, pwd, level, true);
    }

    /**
     * Names are not checked for duplicates, so a repeated name adds a second entry. The
     * three-argument overload passes encrypted as true.
     */
    public void addUser(String userName, String pwd, int level, boolean encrypted) {
        UserEntry entry = new UserEntry();
        entry.encrypted = encrypted;
        entry.name = userName;
        entry.level = level;
        entry.iSetPassword(pwd);
        users.add(entry);
    }

    /**
     * Adds a user who may log in only from the addresses given: blank allows any address,
     * "localhost" this machine.
     */
    public void addUser(String userName, String pwd, String allowedIP, int level) {
        addUser(userName, pwd, level, true);
        ((UserEntry) users.get(users.size() - 1)).allowedIP = allowedIP == null ? "" : allowedIP;
    }

    /**
     * Updates every entry whose name matches exactly, case-sensitively.
     */
    public void alterPwd(String userName, String pwd) {
        for (int i = 0; i < users.size(); i++) {
            UserEntry user = (UserEntry) users.get(i);
            if (user.name.equals(userName)) {
                user.iSetPassword(pwd);
                user.lastModified = System.currentTimeMillis();
            }
        }
    }

    /**
     * Returns the level of the first entry whose name and getPassword() both match exactly, or -1
     * if none match.
     */
    public int checkUser(String userName, String pwd) {
        for (int i = 0; i < users.size(); i++) {
            UserEntry user = (UserEntry) users.get(i);
            if (user.name.equals(userName) && user.getPassword().equals(pwd)) {
                return withRoleLevels(user);
            }
        }
        if (securityDelegate != null) {
            return securityDelegate.resolveCount(userName, pwd, null, null);
        }
        return -1;
    }

    // The user's level ORed with the levels of the roles the user holds when roles are enabled
    private int withRoleLevels(UserEntry user) {
        int level = user.level;
        if (rolesEnabled) {
            for (RoleHolder role : getRolesForUser(user.name)) {
                level |= role.level;
            }
        }
        return level;
    }

    /**
     * Sets the password and the allowed addresses of every entry of this name; false when there is none.
     */
    public boolean alterPwd(String userName, String pwd, String allowedIP) {
        boolean found = false;
        for (int i = 0; i < users.size(); i++) {
            UserEntry user = (UserEntry) users.get(i);
            if (user.name.equals(userName)) {
                user.iSetPassword(pwd);
                user.lastModified = System.currentTimeMillis();
                user.allowedIP = allowedIP == null ? "" : allowedIP.trim();
                found = true;
            }
        }
        return found;
    }

    /** Marks the user's password as changed long ago (joined from 010's holder), so that a change is asked at the next login. */
    public void setLmdToForcePwdChange(String userName) {
        for (int i = 0; i < users.size(); i++) {
            UserEntry user = (UserEntry) users.get(i);
            if (user.name.equalsIgnoreCase(userName)) {
                user.lastModified = 1;
            }
        }
    }

    /** When the user's password was last changed (0 if not since the start), -1 for an unknown user. */
    public long getLastModifiedDateForPassword(String userName) {
        for (int i = 0; i < users.size(); i++) {
            UserEntry user = (UserEntry) users.get(i);
            if (user.name.equalsIgnoreCase(userName)) {
                return user.lastModified;
            }
        }
        return -1;
    }

    /** The addresses the user may log in from ("" for any), "" for an unknown user. */
    public String getIPRestriction(String userName) {
        for (int i = 0; i < users.size(); i++) {
            UserEntry user = (UserEntry) users.get(i);
            if (user.name.equals(userName)) {
                return user.allowedIP;
            }
        }
        return securityDelegate != null ? securityDelegate.toDisplayText(userName) : "";
    }

    /** The addresses the first user of the level may log in from, "" when there is none. */
    public String getIPRestriction(int level) {
        for (int i = 0; i < users.size(); i++) {
            UserEntry user = (UserEntry) users.get(i);
            if (user.level == level) {
                return user.allowedIP == null ? "" : user.allowedIP;
            }
        }
        return "";
    }

    public int getUserCountForALevel(int level) {
        int levelCount = 0;
        for (int i = 0; i < users.size(); i++) {
            if (((UserEntry) users.get(i)).level == level) {
                levelCount++;
            }
        }
        return levelCount;
    }

    /** For each name that stands more than once, removes one of its entries; true if one was removed. */
    public boolean removeDuplicateUsers() {
        java.util.Set<String> alreadyTaken = new java.util.HashSet<String>();
        List<String> duplicateUserIds = new ArrayList<String>();
        for (int i = 0; i < users.size(); i++) {
            UserEntry user = (UserEntry) users.get(i);
            if (alreadyTaken.contains(user.name)) {
                duplicateUserIds.add(user.name);
            } else {
                alreadyTaken.add(user.name);
            }
        }
        for (int i = 0; i < duplicateUserIds.size(); i++) {
            removeUser(duplicateUserIds.get(i));
        }
        return duplicateUserIds.size() > 0;
    }

    /** The password of the user, the delegate's for a user this manager does not hold. */
    public String getPassword(String userName, boolean isCaseSensitive) {
        for (int i = 0; i < users.size(); i++) {
            UserEntry user = (UserEntry) users.get(i);
            if (isCaseSensitive ? user.name.equals(userName) : user.name.equalsIgnoreCase(userName)) {
                return user.getPassword();
            }
        }
        if (securityDelegate != null) {
            return securityDelegate.toStorageText(userName);
        }
        return null;
    }

    public boolean alterIPRestriction(String userName, String allowedIP) {
        boolean found = false;
        for (int i = 0; i < users.size(); i++) {
            UserEntry user = (UserEntry) users.get(i);
            if (user.name.equals(userName)) {
                user.allowedIP = allowedIP == null ? "" : allowedIP.trim();
                found = true;
            }
        }
        return found;
    }

    public void setSecurityDelegate(ValueResolver delegate) {
        this.securityDelegate = delegate;
    }

    /**
     * As checkUser(userName, pwd), and the user's allowed addresses must admit the address the
     * request comes from.
     */
    public int checkUser(String userName, String pwd, String ipAddress) {
        for (int i = 0; i < users.size(); i++) {
            UserEntry user = (UserEntry) users.get(i);
            if (user.name.equals(userName) && user.getPassword().equals(pwd) && user.isIpAllowed(ipAddress)) {
                return withRoleLevels(user);
            }
        }
        if (securityDelegate != null) {
            return securityDelegate.resolveCount(userName, pwd, ipAddress, null);
        }
        return -1;
    }

    public static SecurityManager getInstance() {
        if (instance == null) {
            instance = new SecurityManager();
        }
        return instance;
    }

    public String[] getAllUsers() {
        String names[] = new String[users.size()];
        for (int i = 0; i < users.size(); i++) {
            UserEntry user = (UserEntry) users.get(i);
            names[i] = user.name;
        }
        return names;
    }

    /**
     * Creates a new administrator account. If configuration already exists
     * then this method may wipe out that information if the deleteExisting
     * parameter is set to true. So use with extra caution.
     * 
     * @param user The name of the administrator
     * @param pwd The password for the user
     * @param deleteExisting Set it to true if you want to delete existing configuration file
     * before creating a new one
     * @return Returns true if the new configuration was created successfully; false otherwise.
     */
    public boolean initializeSecurity(String user, String pwd, boolean deleteExisting) {
        File file = null;
        file = new File(configPath);
        // With deleteExisting false and an existing file, nothing changes and the method returns
        // false. It also returns false if the delete did not remove the file.
        if (file.exists() && deleteExisting) {
            file.delete();
        }
        file = new File(configPath);
        if (file.exists()) {
            return false;
        }
        // The new level-1 user is appended to the in-memory list. Users loaded earlier stay in the
        // list and are written back by saveConfig.
        addUser(user, pwd, 1);
        saveConfig();
        return true;
    }

    
    private boolean loadUsers() {
        File configFile = new File(configPath);
        if (!configFile.exists()) {
            return false;
        }

        //Check well formedness of XML file
        boolean rv = this.readConfigFile(configPath);

        if (!rv) {
            return false;
        }

        try {
            // The users element is looked up at depth 2, matching the userMapping/users layout
            // written below.
            Node node = this.goDeepAndGetElementNode("users", 2);
            NodeList nlst = node.getChildNodes();

            for (int i = 0; i < nlst.getLength(); i++) {
                node = nlst.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    if (element.hasAttribute("name") && element.hasAttribute("password")
                        && element.hasAttribute("encrypted") && element.hasAttribute("level")) {
                        UserEntry entry = new UserEntry();
                        entry.name = element.getAttribute("name");
                        entry.password = element.getAttribute("password");
                        // A non-integer level throws, and the outer catch stops loading. Users
                        // added before that point stay in the list.
                        entry.level = Integer.parseInt(element.getAttribute("level"));
                        // The encrypted attribute is compared case-insensitively, and the stored
                        // password text is kept as read.
                        entry.encrypted = element.getAttribute("encrypted").equalsIgnoreCase("true");
                        entry.allowedIP = element.getAttribute("allowedIP");
                        users.add(entry);
                    } else {
                        LoggingFW.log(30000, this, "Incomplete parameter node found in XML. Will skip it");
                    }
                }
            }
            loadRoles();
        } catch (Exception ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Saves application security configuration (including user names and passwords) 
     * to the file named umap.dat. The name of the folder is returned by 
     * StaticConfig.getInstance().getConfigFolder().
     * 
     * @return True if the configuration was saved; False otherwise.
     */
    public boolean saveConfig() {
        LoggingFW.log(10000, this, "About to a save profile. File name is " + configPath);
        document = this.createNewDocument();

        Node root = document.createElement("userMapping");
        document.appendChild(root);

        Node node = document.createElement("users");
        root.appendChild(this.extraPadding(1));
        root.appendChild(node);

        for (int i = 0; i < users.size(); i++) {
            UserEntry user = (UserEntry) users.get(i);
            Node child = document.createElement("user");
            Element element = (Element) child;
            element.setAttribute("name", user.name);
            element.setAttribute("password", user.password);
            element.setAttribute("level", user.level + "");
            element.setAttribute("encrypted", user.encrypted + "");
            if (user.allowedIP.length() > 0) {
                element.setAttribute("allowedIP", user.allowedIP);
            }
            node.appendChild(this.extraPadding(2));
            node.appendChild(element);
        }
        node.appendChild(this.extraPadding(1));
        if (rolesEnabled) {
            saveRoles(root);
        }

        root.appendChild(this.extraPadding(0));

        this.saveDocument(configPath);

        return true;
    }

    /** Role assigned to every user when roles are enabled. */
    public static final String PUBLIC_ROLE = "public";

    private boolean rolesEnabled = false;
    private final List<RoleHolder> roles = new Vector<RoleHolder>(10);
    // pairs of user name and role name
    private final List<String[]> userRoles = new Vector<String[]>(10);

    /** A named role; its level is ORed into the level of each user who holds it. */
    public class RoleHolder {
        private int level;
        private String roleName;

        public int getLevel() {
            return level;
        }

        public String getRoleName() {
            return roleName;
        }

        @Override
        public String toString() {
            return roleName + ":" + level;
        }
    }

    public boolean isRolesEnabled() {
        return rolesEnabled;
    }

    public void setRolesEnabled(boolean yes) {
        this.rolesEnabled = yes;
    }

    public void addRole(String roleName, int roleLevel) {
        RoleHolder holder = new RoleHolder();
        holder.roleName = roleName;
        holder.level = roleLevel;
        roles.add(holder);
    }

    /** The level of the role of this name (any case), -1 for none. */
    public int getRoleLevel(String roleName) {
        RoleHolder role = findRole(roleName);
        return role == null ? -1 : role.level;
    }

    private RoleHolder findRole(String roleName) {
        for (RoleHolder role : roles) {
            if (role.roleName.equalsIgnoreCase(roleName)) {
                return role;
            }
        }
        return null;
    }

    /** Each role as its toString(). */
    public List<String> getAllRoles() {
        List<String> names = new ArrayList<String>();
        for (RoleHolder role : roles) {
            names.add(role.toString());
        }
        return names;
    }

    public List<RoleHolder> getRolesForUser(String userName) {
        List<RoleHolder> found = new ArrayList<RoleHolder>();
        for (String[] pair : userRoles) {
            RoleHolder role = pair[0].equals(userName) ? findRole(pair[1]) : null;
            if (role != null) {
                found.add(role);
            }
        }
        return found;
    }

    /**
     * Makes sure the public role exists and, when roles are enabled, that each user holds it;
     * saves when something changed.
     */
    public void ensurePublicRole() {
        if (!rolesEnabled) {
            return;
        }
        boolean changes = false;
        if (getRoleLevel(PUBLIC_ROLE) == -1) {
            addRole(PUBLIC_ROLE, 0);
            changes = true;
        }
        for (int i = 0; i < users.size(); i++) {
            String name = ((UserEntry) users.get(i)).name;
            boolean holdsPublic = false;
            for (RoleHolder role : getRolesForUser(name)) {
                holdsPublic |= role.roleName.equals(PUBLIC_ROLE);
            }
            if (!holdsPublic) {
                userRoles.add(new String[] {name, PUBLIC_ROLE});
                changes = true;
            }
        }
        if (changes) {
            saveConfig();
        }
    }

    /** The level of the first user of this name, -1 when there is none. */
    public int getUserLevel(String userName) {
        for (int i = 0; i < users.size(); i++) {
            UserEntry user = (UserEntry) users.get(i);
            if (user.name.equals(userName)) {
                return user.level;
            }
        }
        return -1;
    }

    public String getConfigFileName() {
        return configPath;
    }

    // The roles and the users' roles, beside the users element
    private void saveRoles(Node root) {
        Element element = document.createElement("roles");
        element.setAttribute("enabled", "true");
        root.appendChild(this.extraPadding(1));
        root.appendChild(element);
        for (RoleHolder role : roles) {
            Element child = document.createElement("role");
            child.setAttribute("name", role.roleName);
            child.setAttribute("level", role.level + "");
            element.appendChild(this.extraPadding(2));
            element.appendChild(child);
        }
        for (String[] pair : userRoles) {
            Element child = document.createElement("userRole");
            child.setAttribute("user", pair[0]);
            child.setAttribute("role", pair[1]);
            element.appendChild(this.extraPadding(2));
            element.appendChild(child);
        }
        element.appendChild(this.extraPadding(1));
    }

    private void loadRoles() {
        Node node = this.goDeepAndGetElementNode("roles", 2);
        if (!(node instanceof Element) || !((Element) node).getAttribute("enabled").equals("true")) {
            return;
        }
        rolesEnabled = true;
        NodeList nlst = node.getChildNodes();
        for (int i = 0; i < nlst.getLength(); i++) {
            if (!(nlst.item(i) instanceof Element)) {
                continue;
            }
            Element element = (Element) nlst.item(i);
            if (element.getTagName().equals("role")) {
                addRole(element.getAttribute("name"), Integer.parseInt(element.getAttribute("level")));
            } else if (element.getTagName().equals("userRole")) {
                userRoles.add(new String[] {element.getAttribute("user"), element.getAttribute("role")});
            }
        }
    }

    /**
     * Deletes the user and the user's roles; false when there is no such user.
     */
    public boolean removeUser(String userName) {
        for (int k = userRoles.size() - 1; k >= 0; k--) {
            if (userRoles.get(k)[0].equals(userName)) {
                userRoles.remove(k);
            }
        }
        for (int i = 0; i < users.size(); i++) {
            if (((UserEntry) users.get(i)).name.equals(userName)) {
                users.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Renames the user to the new user name; false when there is no such user.
     */
    public boolean alterUserId(String user, String newUserId) {
        for (int i = 0; i < users.size(); i++) {
            UserEntry entry = (UserEntry) users.get(i);
            if (entry.name.equals(user)) {
                entry.name = newUserId;
                return true;
            }
        }
        return false;
    }

    /**
     * One account. When encrypted is set, the password is encrypted on store and decrypted on
     * read.
     */
    final class UserEntry {
        String name;
        String password;
        int level;
        boolean encrypted;
        String allowedIP = "";
        // When the password was last changed while the program runs; 0 when it was not
        long lastModified;

        // Blank allows any address; "localhost" the loopback addresses; else that one address
        boolean isIpAllowed(String ip) {
            if (allowedIP.trim().length() == 0) {
                return true;
            }
            if (ip == null) {
                return false;
            }
            if (allowedIP.equalsIgnoreCase("localhost")) {
                return ip.startsWith("127.") || ip.equals("0:0:0:0:0:0:0:1") || ip.equals("::1");
            }
            return allowedIP.equals(ip);
        }

        // Stores the value, encrypted when this entry is marked as encrypted
        void iSetPassword(String value) {
            if (encrypted) {
                password = TGlob.encryptPassword(value, 32);
                return;
            }
            password = value;
        }

        // Returns the stored value, decrypted when this entry is marked as encrypted
        String getPassword() {
            if (encrypted) {
                return TGlob.decryptPassword(password, 32);
            }
            return password;
        }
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

	/** Drops the cached security configuration: the next getInstance reads it again */
	public void reloadCache() {
		instance = new SecurityManager();
	}
}
