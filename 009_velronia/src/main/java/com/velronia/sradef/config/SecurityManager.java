package com.velronia.sradef.config;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.api.ValueResolver;
import java.io.File;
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
                return user.level;
            }
        }
        if (securityDelegate != null) {
            return securityDelegate.resolveCount(userName, pwd, null, null);
        }
        return -1;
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
                user.allowedIP = allowedIP == null ? "" : allowedIP.trim();
                found = true;
            }
        }
        return found;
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
                return user.level;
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

        root.appendChild(this.extraPadding(0));

        this.saveDocument(configPath);

        return true;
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
}
