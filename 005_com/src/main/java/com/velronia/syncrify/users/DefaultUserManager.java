/*
 * Keeps the user accounts in memory, loading them from an XML config file when the single instance
 * is built or on reload, and writing them back on save. loadUsers restores the last backup, reads
 * the file, caps the count at the licensed limit, skips repeated logins, decrypts encrypted
 * passwords and sorts the list. save rebuilds the whole document from the list through writeUser,
 * then stores it with a backup. Lookups match logins ignoring case, and fetchUserHolder checks
 * passwords through AuthManager, an LDAP marker value or direct comparison. userHolders is the one
 * piece of state every method shares.
 */
package com.velronia.syncrify.users;

import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.RepositoryMetaUpdater;
import com.velronia.syncrify.auth.AuthManager;

import unnamed.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>UserManager</code> serves as the repository for all the users in the
 * system.
 */
public class DefaultUserManager extends XmlConfigFile implements UserManager {

	/**
	 * Each lookup scans this list in order. loadUsers and addUser sort it by the holders' natural
	 * order, and reload replaces it with a new list.
	 */
	private List<DefaultUserHolder> userHolders = new ArrayList<DefaultUserHolder>();

	/**
	 * The same key length is used to encrypt in writeUser and to decrypt in loadUsers, so a saved
	 * password can be read back.
	 */
	private static final int PASSWORD_KEY_LENGTH = 16;

	// ******************* private methods *******************************

	private void writeUser(DefaultUserHolder user, Node sb) {
		Element e;

		Node child;

		e = document.createElement("login");
		e.appendChild(document.createTextNode(user.getLogin()));

		sb.appendChild(extraPadding(3));

		sb.appendChild(e);

		e = document.createElement(StringDecoder.xorDecode(""));
		e.appendChild(document.createTextNode(user.getFullName()));

		sb.appendChild(e);

		sb.appendChild(extraPadding(3));

		// The password is written encrypted, and the attribute marks it so that loadUsers knows to
		// decrypt it when reading.
		child = document.createElement("password");
		((Element) child).setAttribute("encrypted", StringDecoder.xorDecode(""));
		child.appendChild(document.createTextNode(CommonUtil.encrypt(user.getPassword(), PASSWORD_KEY_LENGTH)));

		sb.appendChild(child);

		sb.appendChild(extraPadding(3));

		e = document.createElement(StringDecoder.xorDecode(""));
		e.appendChild(document.createTextNode(user.getAllowedIPAddresses()));

		sb.appendChild(e);

		sb.appendChild(extraPadding(3));

		e = document.createElement(StringDecoder.xorDecode(""));
		e.appendChild(document.createTextNode(user.getRepositoryPath()));

		sb.appendChild(e);

		sb.appendChild(extraPadding(3));

		e = document.createElement(StringDecoder.xorDecode(""));
		// Numeric fields become text by string concatenation, and loadUsers parses them back with
		// getEmbeddedNodeValueInt, which defaults to 0.
		e.appendChild(document.createTextNode(user.getNumVersionsToKeep() + ""));

		sb.appendChild(e);

		sb.appendChild(extraPadding(3));

		e = document.createElement(StringDecoder.xorDecode(""));
		e.appendChild(document.createTextNode(user.getCreationDate() + ""));

		sb.appendChild(e);

		sb.appendChild(extraPadding(3));

		e = document.createElement("diskQuota");
		e.appendChild(document.createTextNode(user.getDiskQuota()));

		sb.appendChild(e);

		sb.appendChild(extraPadding(3));

		e = document.createElement(StringDecoder.xorDecode(""));
		e.appendChild(document.createTextNode(user.getDaysForDeleteRetention() + ""));

		sb.appendChild(e);

		sb.appendChild(extraPadding(3));

		e = document.createElement(StringDecoder.xorDecode(""));
		e.appendChild(document.createTextNode(user.getRequiredBandwidthInKBPS() + ""));

		sb.appendChild(e);

		sb.appendChild(extraPadding(3));

		child = document.createElement(StringDecoder.xorDecode(""));
		child.appendChild(document.createTextNode(user.isActive() ? StringDecoder.xorDecode("") : "false"));

		sb.appendChild(child);

		sb.appendChild(extraPadding(3));

		e = document.createElement(StringDecoder.xorDecode(""));
		e.appendChild(document.createTextNode(user.getSelFilter()));

		sb.appendChild(e);

		sb.appendChild(extraPadding(3));

		// The recipient element is written only when it is non-empty, so users without one have no
		// such element in the file.
		if (user.getReportRecipient() != null && user.getReportRecipient().length() > 0) {
			e = document.createElement(StringDecoder.xorDecode(""));
			e.appendChild(document.createTextNode(user.getReportRecipient()));

			sb.appendChild(e);

			sb.appendChild(extraPadding(3));
		}

		e = document.createElement("groupId");
		e.appendChild(document.createTextNode(user.getGroupId() + ""));

		sb.appendChild(e);

		sb.appendChild(extraPadding(3));
	}

	/**
	 * Make a copy of the user holder as a <code>UserBean</code>.
	 */
	private UserBean toUserBean(DefaultUserHolder holder) {
		// The disk usage is computed fresh by RepositoryMetaUpdater on each call, so fetchUserBean
		// and getAllUsers repeat that work for every bean they build.
		UserBean ub = new UserBean();

		ub.setFullName(holder.getFullName());
		ub.setLogin(holder.getLogin());
		ub.setRepositoryPath(holder.getRepositoryPath());
		ub.setProfileCount(holder.getProfiles(true).size());
		ub.setNumVersionsToKeep(holder.getNumVersionsToKeep());
		ub.setDiskQuotaString(holder.getDiskQuota());
		ub.setPassword(holder.getPassword());
		ub.setDiskUsed(new RepositoryMetaUpdater().computeUserUsage(holder));
		ub.setDaysForDeleteRetention(holder.getDaysForDeleteRetention());
		ub.setActive(holder.isActive());
		ub.setSelFilter(holder.getSelFilter());
		ub.setBandwidth(holder.getRequiredBandwidthInKBPS());
		ub.setGroupId(holder.getGroupId());

		return ub;
	}

	@Override
	public UserBean fetchUserBean(String login) {

		// Returns a bean for the first login that matches ignoring case, or null when none does.
		for (int i = 0; i < userHolders.size(); i++) {
			if (userHolders.get(i).getLogin().equalsIgnoreCase(login)) {
				return toUserBean(userHolders.get(i));
			}
		}

		return null;
	}

	@Override
	public List<UserBean> getAllUsers(int groupId) {

		List<UserBean> list = new ArrayList<UserBean>();

		for (int i = 0; i < userHolders.size(); i++) {

			// A negative groupId turns off the filter. For example, getAllUsers(-1) returns every
			// user, while getAllUsers(0) returns only members of group 0.
			if (groupId >= 0 && groupId != userHolders.get(i).getGroupId())
				continue;

			list.add(toUserBean(userHolders.get(i)));
		}

		return list;
	}

	@Override
	public void setDiskUsage(String userName, long diskUsed) {
	}

	@Override
	public boolean isUserValid(String login, String password, String ip) {
		// All credential checking is done by fetchUserHolder, so an unknown login or a rejected
		// password yields false here.
		DefaultUserHolder user = fetchUserHolder(login, password);

		if (user == null)
			return false;

		// The allowed-address list is consulted only when a caller IP is given. A null or empty ip
		// passes once the credentials match.
		if (ip != null && ip.length() > 0) {
			return com.velronia.sradef.config.SecurityManager.searchForAllowedIP(user.getAllowedIPAddresses(), ip);
		}

		return true;
	}

	private boolean loadUsers() {
		// The restore runs before the existence check, so that check sees the file as it stands
		// after any restore.
		restoreLastBackup(getUserConfigFileName());

		// With no file the method returns false and the list stays as it was, which is empty after
		// construction or reload.
		if (! new File(getUserConfigFileName()).exists()) {
			return false;
		}

		if (!readConfigFile(getUserConfigFileName()))
			return false;
		
		// Limit # of users unless user has enterprise license
		Node n = goDeepAndGetElementNode("users", 2);
		
		// The limit is at least 1 and is lifted for an enterprise license. For example, if
		// getMaxClients returns 0 without an enterprise license, only the first accepted user is
		// loaded.
		int maxUsers = new LicenseManager().getMaxClients();
		if (maxUsers <= 0) { 
			maxUsers= 1;
		}
		
		if (new LicenseManager().isEnterpriseLicense()) {
			maxUsers= Integer.MAX_VALUE - 1;
		}
		

		Node userNode = null;
		NodeList children = null;
		DefaultUserHolder user = null;
		Element sub = null;
		boolean isPasswordEncrypted = false;

		if (n != null) {
			Set<String> users = new HashSet<String>();

			children = n.getChildNodes();

			for (int i = 0; i < children.getLength(); i++) {
				userNode = children.item(i);

				// Non-element children, such as the whitespace text that save writes between
				// users, are skipped.
				if (userNode.getNodeType() != Node.ELEMENT_NODE)
					continue;

				user = new DefaultUserHolder();

				user.setAllowedIPAddresses(getEmbeddedNodeValue(userNode, StringDecoder.xorDecode("")));
				// Only the login and the repository path are trimmed; the other values are kept
				// exactly as read.
				user.setLogin(getEmbeddedNodeValue(userNode, "login").trim());
				user.setPassword(getEmbeddedNodeValue(userNode, "password"));
				user.setFullName(getEmbeddedNodeValue(userNode, StringDecoder.xorDecode("")));
				user.setRepositoryPath(getEmbeddedNodeValue(userNode, StringDecoder.xorDecode("")).trim());
				user.setNumVersionsToKeep(getEmbeddedNodeValueInt(userNode, StringDecoder.xorDecode(""), 0));
				user.setDiskQuota(getEmbeddedNodeValue(userNode, "diskQuota", ""));
				user.setDaysForDeleteRetention(getEmbeddedNodeValueInt(userNode, StringDecoder.xorDecode(""), 0));
				user.setRequiredBandwidthInKBPS(getEmbeddedNodeValueInt(userNode, StringDecoder.xorDecode(""), 0));
				user.setActive(getEmbeddedNodeValue(userNode, StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode("")));
				user.setSelFilter(getEmbeddedNodeValue(userNode, StringDecoder.xorDecode("")));
				user.setReportRecipient(getEmbeddedNodeValue(userNode, StringDecoder.xorDecode("")));
				user.setGroupId(getEmbeddedNodeValueInt(userNode, "groupId", 0)); // Defaults to group zero
				
				try {
					// If the element is absent, the creation date defaults to the current time. An
					// unparsable value is logged and also replaced by the current time.
					user.setCreationDate(Long.parseLong(getEmbeddedNodeValue(userNode, StringDecoder.xorDecode(""), System.currentTimeMillis() + "")));
				}
				catch (Exception e) {
					LoggingFW.log(40000, this, StringDecoder.xorDecode(""));

					user.setCreationDate(System.currentTimeMillis());
				}

				// The flag is reset for each user, so one user's attribute never carries over to
				// the next.
				isPasswordEncrypted = false;

				// The password is decrypted only when the attribute equals the expected marker;
				// otherwise it is kept as plain text.
				sub = (Element) goDeepAndGetElementNode(userNode, "password", 2);
				if (sub != null) {
					if (sub.getAttribute("encrypted").equals(StringDecoder.xorDecode("")))
						isPasswordEncrypted = true;
				}
				
				if (isPasswordEncrypted) {
					 user.setPassword(CommonUtil.decrypt(user.getPassword(), PASSWORD_KEY_LENGTH));
				}
				
				// Ensure we're not adding duplicate users to our collection... as well as ensuring that we
				// don't go over the configured limit
				if (!users.contains(user.getLogin())) {
					// The set compares logins with case, so "Bob" and "bob" are both kept even
					// though lookups treat them as the same login.
					users.add(user.getLogin());
					userHolders.add(user);
				}
				
				// The cap is checked after every element, including a skipped duplicate. Once the
				// list reaches maxUsers, the remaining elements are never read.
				if (userHolders.size() >= maxUsers) {
					break;
				}
			}

			// Sorting happens after loading, so addUser and loadUsers leave the list in the same
			// order.
			Collections.sort(userHolders);
		}

		return true;
	}

	// ****************  public methods ******************** 

	@Override
	public String getPersistentType() {
		return UserManager.PT_XML;
	}

	@Override
	public void reload() {
		// The old list is discarded before loading, so a failed load leaves no users in memory.
		userHolders = new ArrayList<DefaultUserHolder>();
		loadUsers();
	}

	@Override
	public void removeUser(String login) {
		// The loop walks backwards, so remove(i) does not shift entries that have not been checked
		// yet. Each match also has its repository folder deleted from disk at once, while the file
		// changes only at the next save.
		for (int i = userHolders.size() - 1; i >= 0; i--) {
			if (userHolders.get(i).getLogin().equalsIgnoreCase(login)) {
				CommonUtil.deleteRecursively(userHolders.get(i).getFullRepositoryPath());
				userHolders.remove(i);
			}
		}
	}

	@Override
	public void modifyUser(DefaultUserHolder user) {
	}

	/**
	 * The path is the configured folder joined by plain concatenation to a fixed file name.
	 */
	public String getUserConfigFileName() {
		return StaticConfig.getInstance().getConfigFolder() + StringDecoder.xorDecode("");
	}

	// ********** singleton **************
	private static DefaultUserManager instance = null;

	@Override
	public List<UserBean> getAllUsers() {
		return getAllUsers(-1); // -1 for all groups
	}

	@Override
	public void addUser(DefaultUserHolder user) {
		// Nothing checks for a repeated login or the license limit here; the list is only sorted
		// again.
		userHolders.add(user);
		Collections.sort(userHolders);
	}

	@Override
	public int getTotalUserCount() {
		return userHolders.size();
	}

	/**
	 * Users are loaded as part of building the instance, so getInstance returns a manager that is
	 * already filled.
	 */
	private DefaultUserManager() {
		loadUsers();
	}

	@Override
	public void addUserProfile(String login, String profName) {
	}

	@Override
	public boolean save() {

		LoggingFW.log(10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + getUserConfigFileName());

		int i;
		Element e;

		// Starting from a new document means the file will hold only what the holders contain.
		document = createNewDocument();

		Node root, sb;

		root = document.createElement(StringDecoder.xorDecode(""));

		document.appendChild(root);

		sb = document.createElement("users");

		for (i = 0; i < userHolders.size(); i++) {
			// Holders with a null or blank login are not written, so they are gone after the next
			// reload.
			if (userHolders.get(i).getLogin() == null)
				continue;
			if (userHolders.get(i).getLogin().trim().length() == 0)
				continue;

			e = document.createElement("user");
			writeUser(userHolders.get(i), e);

			sb.appendChild(extraPadding(2));
			sb.appendChild(e);
			sb.appendChild(extraPadding((i == userHolders.size() - 1) ? 1 : 2));
		}

		root.appendChild(sb);

		root.appendChild(extraPadding(0));

		// The config is written with a backup, then BackupManager copies the user config files.
		// The method returns true without checking either step.
		saveDocumentWithBackup(getUserConfigFileName());

		BackupManager.getInstance().backupUserConfigFiles();

		return true;
	}

	@Override
	public Set<String> getAllRepositories() {
		// Users who share a repository path give a single entry in the set.
		Set<String> set = new HashSet<String>();

		for (int i = 0; i < userHolders.size(); i++) {
			set.add(userHolders.get(i).getRepositoryPath());
		}
		return set;
	}

	@Override
	public DefaultUserHolder fetchUserHolder(String login, String password) {

		// Only the first login that matches ignoring case is examined. A null password returns it
		// without any check; otherwise AuthManager, then the LDAP marker with resolveUser, then a
		// direct match against the stored password is tried, and null comes back if all three
		// fail.
		for (int i = 0; i < userHolders.size(); i++) {
			if (userHolders.get(i).getLogin().equalsIgnoreCase(login)) {
				if (password == null) { // No need to validate the credentials
					return userHolders.get(i);
				}
				// validate the password
				if (AuthManager.getInstance().authenticate(login, password)) {
					return userHolders.get(i);
				}
				
				// Get User Holder provided credentials belong to a valid account in LDAP but the account may not be in
				// the local accounts DB
				if (userHolders.get(i).getPassword().equals("PWD_FROM_LDAP")) {
					if (AuthManager.getInstance().resolveUser(login, password, "", "") != null) {
						return userHolders.get(i);
					}
				}
				
				// Get User Holder provides local credentials belong to a valid account in the local accounts DB
				if (userHolders.get(i).getPassword().equals(password)) {
					return userHolders.get(i);
				}
				
				return null;
			}
		}

		return null;
	}

	public static DefaultUserManager getInstance() {

		// The instance is created on the first call, and that loads the users from disk.
		if (instance == null) {
			instance = new DefaultUserManager();
		}

		return instance;
	}

}
