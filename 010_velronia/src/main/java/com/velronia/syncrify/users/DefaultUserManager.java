package com.velronia.syncrify.users;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.auth.AuthManager;
import com.velronia.syncrify.backup.BackupScheduler;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.util.DiskUsageMetaUpdater;
import com.velronia.syncrify.util.LicenseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Loads the user config data into the "userHolders" list
 */
public class DefaultUserManager extends XmlConfigFile implements UserManager {

	private List<DefaultUserHolder> userHolders = new ArrayList<DefaultUserHolder> ();
	
	private static DefaultUserManager instance = null;
	
	private static final int	PASSWORD_KEY_SIZE		= 16;

	@Override
	public void setDiskUsage (String login, long currentDiskUsage) {
		// Disk usage is not stored by the XML user manager
	}
	
	/**
	 * This method will return a UserBean object of the provided user name
	 * @param login
	 * @return
	 */
	@Override
	public UserBean fetchUserBean (String login) {
		
		for ( int i=0;i<userHolders.size ();i++) {
			if (userHolders.get (i).getLogin ().equalsIgnoreCase (login)) {
				return this.toUserBean (userHolders.get (i));
			}
		}
		return null;
	}
	
	private DefaultUserManager () {

		this.loadUsers ();
	}
	
	/**
	 * Return the file name which contains the user data.
	 * This name can later on be used to restore a saved file
	 * @return
	 */
	public String getUserConfigFileName () {
		
		return new StringBuilder (String.valueOf (StaticConfig.getInstance ().getConfigFolder ()))
				.append (StringDecoder.decode ("")).toString ();
	}
	
	@Override
	public void addUser (DefaultUserHolder userHolder) {
		
		this.userHolders.add (userHolder);
		Collections.sort (userHolders);
	}

	private void appendUserXml (DefaultUserHolder userHolder, Node xmlUser) {
		
		Element node = this.document.createElement ("login");
		node.appendChild (document.createTextNode (userHolder.getLogin ()));
		xmlUser.appendChild (this.extraPadding (3));
		xmlUser.appendChild (node);
		
		node = this.document.createElement (StringDecoder.decode (""));
		node.appendChild (document.createTextNode (userHolder.getFullName ()));
		xmlUser.appendChild (node);
		
		xmlUser.appendChild (this.extraPadding (3));
		node = this.document.createElement ("password");
		((Element) node).setAttribute ("encrypted", StringDecoder.decode (""));
		node.appendChild (document.createTextNode (FileUtil.encrypt (userHolder.getPassword (), PASSWORD_KEY_SIZE)));
		xmlUser.appendChild (node);
		
		xmlUser.appendChild (this.extraPadding (3));
		node = this.document.createElement (StringDecoder.decode (""));
		node.appendChild (document.createTextNode (userHolder.getAllowedIPAddresses ()));
		xmlUser.appendChild (node);
		
		xmlUser.appendChild (this.extraPadding (3));
		node = this.document.createElement (StringDecoder.decode (""));
		node.appendChild (document.createTextNode (userHolder.getRepositoryPath ()));
		xmlUser.appendChild (node);
		
		xmlUser.appendChild (this.extraPadding (3));
		node = this.document.createElement (StringDecoder.decode (""));
		node.appendChild (document.createTextNode (userHolder.getNumVersionsToKeep () + ""));
		xmlUser.appendChild (node);
		
		xmlUser.appendChild (this.extraPadding (3));
		node = this.document.createElement (StringDecoder.decode (""));
		node.appendChild (document.createTextNode (userHolder.getCreationDate () + ""));
		xmlUser.appendChild (node);
		
		xmlUser.appendChild (this.extraPadding (3));
		node = this.document.createElement ("diskQuota");
		node.appendChild (document.createTextNode (userHolder.getDiskQuota ()));
		xmlUser.appendChild (node);
		
		xmlUser.appendChild (this.extraPadding (3));
		node = this.document.createElement (StringDecoder.decode (""));
		node.appendChild (document.createTextNode (userHolder.getDaysForDeleteRetention () + ""));
		xmlUser.appendChild (node);
		
		xmlUser.appendChild (this.extraPadding (3));
		node = this.document.createElement (StringDecoder.decode (""));
		node.appendChild (document.createTextNode (userHolder.getRequiredBandwidthInKBPS () + ""));
		xmlUser.appendChild (node);
		
		xmlUser.appendChild (this.extraPadding (3));
		node = this.document.createElement (StringDecoder.decode (""));
		node.appendChild (document.createTextNode (userHolder.isActive ()?StringDecoder.decode (""):"false"));
		xmlUser.appendChild (node);

		xmlUser.appendChild (this.extraPadding (3));
		node = this.document.createElement (StringDecoder.decode (""));
		node.appendChild (document.createTextNode (userHolder.getSelFilter ()));
		xmlUser.appendChild (node);
		
		xmlUser.appendChild (extraPadding (3));
		if (userHolder.getReportRecipient () != null && userHolder.getReportRecipient ().length () > 0) {

			node = this.document.createElement (StringDecoder.decode (""));
			node.appendChild (document.createTextNode (userHolder.getReportRecipient ()));
			xmlUser.appendChild (node);
			xmlUser.appendChild (this.extraPadding (3));
		}
		
		node = this.document.createElement ("groupId");
		node.appendChild (document.createTextNode (userHolder.getGroupId () + ""));
		xmlUser.appendChild (node);
		xmlUser.appendChild (this.extraPadding (3));
	}
	
	@Override
	public String getPersistentType () {
		return PT_XML;
	}
	
	
	/**
	 * Link the selection filter to the user profile
	 */
	@Override
	public void addUserProfile (String userLogin, String selFilterName) {
		// In XML version, we do not have to worry about linking the selection filter to the user profile
	}

	
	@Override
	public boolean save () {
		
		LoggingFW.log (10000, StringDecoder.decode (""), StringDecoder.decode ("") + this.getUserConfigFileName ());
	
		this.document = this.createNewDocument ();
		
		Node rootUMNode = this.document.createElement (StringDecoder.decode (""));
		this.document.appendChild (rootUMNode);

		Node rootUsersNode = this.document.createElement ("users");
		int i=0;
		while (i < userHolders.size ()) {
			
			if (userHolders.get (i).getLogin () == null || userHolders.get (i).getLogin ().trim ().length () == 0) {
				i++;
				continue;
			}
			
			Element userNode = this.document.createElement ("user");
			appendUserXml (userHolders.get (i), userNode);
			
			rootUsersNode.appendChild (this.extraPadding (2));
			rootUsersNode.appendChild (userNode);
			rootUsersNode.appendChild (this.extraPadding (i == (userHolders.size ()-1)?1:2));
			
			i++;
		}
		
		rootUMNode.appendChild (rootUsersNode);
		rootUMNode.appendChild (this.extraPadding (0));
		
		this.saveDocumentWithBackup (this.getUserConfigFileName ());
		BackupScheduler.getInstance ().runUserConfigBackups ();
		return true;
	}
	
	
	@Override
	public void removeUser(String login) {
		
		for ( int i=userHolders.size ()-1;i>=0;i--) {
			
			if (userHolders.get(i).getLogin ().equalsIgnoreCase (login)) {
				
				FileUtil.deleteFolder (userHolders.get (i).getFullRepositoryPath ());
				userHolders.remove (i);
			}
		}
	}
	
	@Override
	public void reload () {
		userHolders = new ArrayList<DefaultUserHolder> ();
		loadUsers ();
	}
	
	/**
	 * Load the user configuration file. Return true if, there were no serious problems. False
	 * otherwise.
	 * @return
	 */
	private boolean loadUsers () {

		// Check for a backup copy
		this.restoreLastBackup (this.getUserConfigFileName ());
		
		if (! (new File (this.getUserConfigFileName ())).exists ()) {
			return false;
		}
		
		// Load the user configuration file
		if (! readConfigFile (this.getUserConfigFileName ())) {
			return false;
		}
		
		// Retrieve the users node
		Node usersNode = this.goDeepAndGetElementNode ("users", 2);
		
		// Determine how many users we can handle
		int maxUsers =  new LicenseManager ().getLicenseCount ();
		if (maxUsers <= 0) {
			maxUsers = 1;
		}
		if (new LicenseManager ().isFullLicense ()) {
			maxUsers = Integer.MAX_VALUE-1;
		}
		
		// If there are no users found, return successfuly
		if (usersNode == null) {
			return true;
		}

		// For each user, populate the users
		Set<String> currentLogins = new HashSet<String> ();
		NodeList childNodes = usersNode.getChildNodes ();
		
		int len = childNodes.getLength (), i=0;
		while (i < len) {
			
			Node node = childNodes.item (i);
			if (node.getNodeType () != Node.ELEMENT_NODE) {
				i++;
				continue;
			}
				
			DefaultUserHolder oneUser = new DefaultUserHolder ();
			oneUser.setAllowedIPAddresses (this.getEmbeddedNodeValue (node, StringDecoder.decode ("")));
			oneUser.setLogin (this.getEmbeddedNodeValue (node, "login").trim ());
			oneUser.setPassword (this.getEmbeddedNodeValue (node, "password"));
			oneUser.setFullName (this.getEmbeddedNodeValue (node, StringDecoder.decode ("")));
			oneUser.setRepositoryPath (this.getEmbeddedNodeValue (node, StringDecoder.decode ("")).trim ());
			oneUser.setNumVersionsToKeep (this.getEmbeddedNodeValueInt (node, StringDecoder.decode (""), 0));
			oneUser.setDiskQuota (this.getEmbeddedNodeValue (node, "diskQuota", ""));
			oneUser.setDaysForDeleteRetention (this.getEmbeddedNodeValueInt (node, StringDecoder.decode (""), 0));
			oneUser.setRequiredBandwidthInKBPS (this.getEmbeddedNodeValueInt (node, StringDecoder.decode (""), 0));
			oneUser.setActive (getEmbeddedNodeValue (node, StringDecoder.decode (""), StringDecoder.decode ("")).equals (StringDecoder.decode ("")));
			oneUser.setSelFilter (this.getEmbeddedNodeValue (node, StringDecoder.decode ("")));
			oneUser.setReportRecipient (this.getEmbeddedNodeValue (node, StringDecoder.decode ("")));
			oneUser.setGroupId (this.getEmbeddedNodeValueInt (node, "groupId", 0));
			
			try {
				oneUser.setCreationDate (Long.parseLong (this.getEmbeddedNodeValue (node, StringDecoder.decode (""), System.currentTimeMillis () + "")));
			} catch (Exception ex) {
				LoggingFW.log (40000, this, StringDecoder.decode (""));
				oneUser.setCreationDate (System.currentTimeMillis ());
			}

			// If the node is encrypted, decrypt it.
			Element pwdElement  = (Element) this.goDeepAndGetElementNode (node, "password", 2);
			if (pwdElement != null) {
				if (pwdElement.getAttribute ("encrypted").equals (StringDecoder.decode (""))) {
					oneUser.setPassword (FileUtil.decrypt (oneUser.getPassword (), PASSWORD_KEY_SIZE));
				}
			}
			
			// If the user is not already an existing user, add.
			if (! currentLogins.contains (oneUser.getLogin ())) {
				currentLogins.add (oneUser.getLogin ());
				userHolders.add (oneUser);
			}
			
			// If we reached the maximum number of user allowed, get out of this loop and do not process
			// further. This should be the last statement within the while loop.
			if (userHolders.size () >= maxUsers) {
				break;
			}
			i++;
		}
		
		Collections.sort (userHolders);
		return true;	// We have been able to load the user configuration file without any fail
	}

	@Override
	public int getTotalUserCount () {
		
		return userHolders.size ();
	}
	
	@Override
	public DefaultUserHolder fetchUserHolder (final String login, final String password) {
		
		for (int i=0;i< userHolders.size ();i++) {

			if (userHolders.get (i).getLogin ().equalsIgnoreCase (login)) {
				
				if (password == null) {
					return userHolders.get (i);
				}
				
				// Verify the password
				if (AuthManager.getInstance ().authenticate (login, password)) {
					return userHolders.get (i);
				}
				
				// Accounts whose stored password is "PWD_FROM_LDAP" are resolved through LDAP
				if (userHolders.get (i).getPassword ().equals ("PWD_FROM_LDAP") && AuthManager.getInstance ().resolveUser (login, password, "", "") != null) {
					return userHolders.get (i);
				}
				
				// Fall back to comparing with the stored password
				if (userHolders.get (i).getPassword ().equals (password)) {
					return userHolders.get (i);
				}
				
				// Password does not match
				return null;
			}
		}
		return null;
	}
	
	/**
	 * This method returns a set containing all repositories forming ALL user accounts (whether active or not)
	 * @return
	 */
	@Override
	public Set<String> getAllRepositories () {
		
		Set<String> repositories = new HashSet<String> ();
		int i=0;
		while (i < userHolders.size ()) {
			DefaultUserHolder oneUser = userHolders.get (i);
			repositories.add (oneUser.getRepositoryPath ());
			i++;
		}
		return repositories;
	}
	
	@Override
	public List<UserBean> getAllUsers () {

		return this.getAllUsers (-1);
	}
	
	@Override
	public List<UserBean> getAllUsers (int groupId) {
		
		List<UserBean> allUsers = new ArrayList<UserBean> ();
		
		for (int i=0;i<userHolders.size ();i++) {
			if (groupId < 0 || groupId == userHolders.get (i).getGroupId ()) {
				allUsers.add (this.toUserBean (userHolders.get (i))); 
			}
		}
		return allUsers;
	}

	private UserBean toUserBean (DefaultUserHolder userHolder) {
		
		UserBean newUserBean = new UserBean ();
		
		newUserBean.setFullName (userHolder.getFullName ());
		newUserBean.setLogin (userHolder.getLogin ());
		newUserBean.setRepositoryPath (userHolder.getRepositoryPath ());
		newUserBean.setProfileCount (userHolder.getProfiles (true).size ());
		newUserBean.setNumVersionsToKeep (userHolder.getNumVersionsToKeep ());
		newUserBean.setDiskQuotaString (userHolder.getDiskQuota ());
		newUserBean.setPassword (userHolder.getPassword ());
		newUserBean.setDiskUsed (new DiskUsageMetaUpdater ().getUserTotals (userHolder));
		newUserBean.setDaysForDeleteRetention (userHolder.getDaysForDeleteRetention ());
		newUserBean.setActive (userHolder.isActive ());
		newUserBean.setSelFilter (userHolder.getSelFilter ());
		newUserBean.setBandwidth (userHolder.getRequiredBandwidthInKBPS ());
		newUserBean.setGroupId (userHolder.getGroupId ());
		
		return newUserBean;
	}

	@Override
	public void modifyUser (DefaultUserHolder userHolder) {
		// In the case of XML, the user holder is already modified, do nothing.
	}
	
	/**
	 * Valid the login successfully and the source IP address is allowed to login
	 * to the provided user's account. Return true if all checks out.
	 * @return
	 */
	@Override
	public boolean isUserValid (String login, String password, String sourceIP) {

		if (password == null) {
			return false;
		}
		
		DefaultUserHolder userHolder = fetchUserHolder (login, password);
		if (userHolder == null) {
			return false;
		}
		
		if (sourceIP != null && sourceIP.length () > 0) {
			
			if (! com.velronia.sradef.config.SecurityManager.searchForAllowedIP (userHolder.getAllowedIPAddresses (), sourceIP)) {
				return false;
			}
		}
			
		return true;
	}

	/**
	 * The implementation of this class is a singleton
	 * @return
	 */
	public static DefaultUserManager getInstance () {
		
		if (instance == null) {
			instance = new DefaultUserManager ();
		}
		
		return instance;
	}
}
