package com.velronia.wefmanager.users;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.util.DataFolders;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Manages users, their access rights and folders
 */
public class UserManager extends XmlConfig {
	
	private static final String PERM_FLAG_KEY = "permFlag";
	
	private static UserManager instance = null;
	private static final String SHARED_NAME_KEY = "sharedName";
	private static final String TEMPLATE_FILE_NAME = "UserHomeTemplate.txt";
	
	public static final String MOUNTING_POINT_FOR_TMP4SMTP = "";
	
	private static final String ALLOW_READ_KEY = "allowRead";
	private static final String ALLOW_WRITE_KEY = "allowWrite";
	
	
	/** List of all configured folders */
	private List<FolderHolder> folders;
	
	/** List of all valid users */
	private List<UserHolder> users = new ArrayList<UserHolder>();
	
	private static final String INCLUDE_FOLDERS_KEY = "includeFolders";

	public static final String templateUserName = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));

	private static final String CLASS_TAG = "UserManager";
	
	/*
	 * This has to be private so that the class can never be constructed externally
	 */
	private UserManager() {
		folders = new ArrayList<FolderHolder>();
		loadFromXml();
		ensureIntegrity();
	}
	
	public int getUserCountForOneFolder(String sharedFolderName) {
		
		int count = 0;
		
		for (int i1 = 0; i1 < users.size(); i1++) {
			// Loop through each user
			for (int i2 = 0; i2 < users.get(i1).getFolderMappings().size(); i2++) {
				// Loop through all their mappings
				if (((UserFolder) users.get(i1).getFolderMappings().get(i2)).getSharedFolderNamePk().equals(sharedFolderName)) {
					count++;
				}
			}
		}
		return count;
	}
	
    public FolderHolder fetchFolderByPk(String sharedFolderName, String login) {
    	return fetchFolderByPk(sharedFolderName, fetchUserByLogin(login));
    }
    
    public FolderHolder fetchFolderByPk(String sharedFolderName, HttpServletRequest request) {
        return fetchFolderByPk(sharedFolderName, new SynaManUserIdentifier().getUserCurrentUserId(request));
    }
	
	public void reloadXML() {
		loadFromXml();
	}
	
	public boolean removeUser(String login, boolean persist) {

		for (int i1 = 0; i1 < users.size(); i1++) {
			if (users.get(i1).getLogin().equals(login)) {
				users.remove(i1);
				
				if (persist) {
					save();
					
					// Remove from java security
					SecurityManager.getInstance().removeUser(login);
					SecurityManager.getInstance().saveConfig();
				}
				
				return true;
			}
		}
		return false;
	}
	
	public FolderHolder addSharedFolder(String sharedName, String localPath, boolean publicRead, boolean publicWrite, boolean accessRestrictions, boolean removalRestered) {
	    if (!AppConfig.getInstance().getBooleanValue("atRestEncryption")) { 
            accessRestrictions = false;
        }
		FolderHolder added = new FolderHolder(sharedName, localPath, publicRead, publicWrite, accessRestrictions, removalRestered);
		folders.add(added);
		Collections.sort(folders);
		return added;
	}

	/**
     * Looks up a folder by a given PK and user
     * 
	 * @param folderPk
     * @param user
	 * @return
	 */
	public FolderHolder fetchFolderByPk(String folderPk, UserHolder user) {
		if (folderPk == null) {
			return null;
		}
		
		if (folderPk.endsWith( StringDecoder.decode("")) ) {
			folderPk = folderPk.substring(0, folderPk.length() - 1);
		}
		if (folderPk.equals("SYNAMAN_USER_HOME")) {
			if (user != null) {
				return user.getFolderHolderForHome();
			}
			LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable());
		}
		
		for (int i1 = 0; i1 < folders.size(); i1++) {
			if (folders.get(i1).getPkNameNeverNull().equals(folderPk)) {
				return folders.get(i1);
			}
		}
		
		if (folderPk.equals("")) {
			// An empty folder name maps to a folder built on the default data path
			FolderHolder fHolder = new FolderHolder();
			fHolder.setCreatedOn(System.currentTimeMillis());
			fHolder.setPath(new File(DataFolders.getInstance().getFolderPath(1)).getAbsolutePath());
			fHolder.setPkName("");
			fHolder.setPublicRead(false);
			fHolder.setPublicWrite(false);
			fHolder.setSharedName("");
			return fHolder;
		} else {
			return null;
		}
		
	}
	
	public FolderHolder getFolderByName(String folderTokenName) {
		for (int i1 = 0; i1 < folders.size(); i1++) {
			if (folders.get(i1).getPkNameNeverNull().equalsIgnoreCase(folderTokenName)) {
				return folders.get(i1);
			}
		}		
		return null;				
	}
	
	public UserHolder fetchUserByLogin(String login) {
		if (login == null) {
			return null;
		}
		for (int i1 = 0; i1 < users.size(); i1++) {
			if (users.get(i1).getLogin().equalsIgnoreCase(login)) {
				return users.get(i1);
			}
		}
		return null;
	}	

	/*
	 * XML stuff
	 */
	private String getUsersFilePath() {
		return StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode("");
	}
	
	private Node buildUsersNode() {
		Node usersNode = document.createElement("users");

		for (int i1 = 0; i1 < users.size(); i1++) {
			if (users.get(i1).getLogin() == null || users.get(i1).getLogin().trim().length() == 0) {
				continue;
			}
			Element userNode = document.createElement("user");
			appendUserXml(users.get(i1), userNode);
			usersNode.appendChild(extraPadding(2));
			usersNode.appendChild(userNode);
			usersNode.appendChild(extraPadding(i1 == users.size() -1 ? 1 : 2));
		}
		
		return usersNode;
	}

	private boolean hasTemplateUser() {
		int found = 0;
		for (UserHolder u : users) {
			if (u.getLogin().equals(templateUserName)) {
				found++;
			}
		}
		return found > 0;
	}
	
	/**
	 * @param fullName
	 * @param oldLogin
	 * @param login
	 * @param password
	 * @param passwordHint
	 * @param email
	 * @param browserType
	 * @param homeDirectory
	 * @param quota
	 * @param hfEncrypted
	 * @param allowRecycleBinUsage
	 * @return <ul><li>1</li><li>-1</li><li>2</li></ul>
	 */
	public int addOrModifyUser(String fullName, String oldLogin, String login, String password, String passwordHint, String email, int browserType, String homeDirectory, String quota, boolean hfEncrypted, boolean allowRecycleBinUsage) {
		if (homeDirectory == null) { 
			homeDirectory = ""; 
		}
		if (quota == null) { 
			quota = ""; 
		}
		if (passwordHint == null) { 
		    passwordHint = ""; 
		}
		if (!AppConfig.getInstance().getBooleanValue("atRestEncryption")) {
			hfEncrypted = false;
		}
		if (oldLogin != null) { 
			oldLogin = oldLogin.trim(); 
		}
		if (login != null) { 
			login = login.trim(); 
		}
		
		UserHolder user = fetchUserByLogin(oldLogin); 
		

		// Is this a new user?
		if (user == null) {
			// Maximum number of users reached?
			if (isMaxUsersReached()) {
				// Yes, then just return from here
				LoggingFW.log(40000, this, StringDecoder.decode("") + login + StringDecoder.decode(""));
				return -1;
			}
			
			login = login.toLowerCase();
			createUser(fullName, login, password, passwordHint, email, browserType, homeDirectory, quota, hfEncrypted);
			if (copyUserFolders(templateUserName, login)) {
			    LoggingFW.log(20000, this, StringDecoder.decode("") + login + StringDecoder.decode("") + templateUserName);
			}
			return 1;
		}
		
		// Now update the record!
		user.setFullName(fullName);
		user.setLogin(login);
		user.setBrowserType(browserType);
		user.setHomePath(homeDirectory);
		user.setQuota(quota);
		user.setHfEncrypted(hfEncrypted);
		user.setRecyclingBinEnabled(allowRecycleBinUsage);
		if (!login.equalsIgnoreCase(email)) { // emails match in case-insensitive manner.
		    user.setEmail(email);
		}
		
		// For the sake of java security
		if (password != null && password.trim().length() != 0) {
			// Alter the password for this user ONLY if a new password is provided
			SecurityManager.getInstance().alterPwd(oldLogin, password, "");
			SecurityManager.getInstance().saveConfig();
		}
		// Altered the login? for the sake of java Security
		if (login.trim().length() > 0 && !login.trim().equalsIgnoreCase(oldLogin.trim())) {
			SecurityManager.getInstance().alterUserId(oldLogin, login);
			SecurityManager.getInstance().saveConfig();
		}
		save();
		return 2;
	}
	
	/**
	 * Getter for folders
	 * 
	 * @return Value of folders
	 */
	public List<FolderHolder> getFolders() {
		return folders;
	}
	
	/*
	 * Transfer the values currently in memory to the xml file
	 */
	public synchronized boolean save() {
    	boolean fileCreated = true;
		
    	LoggingFW.log(10000, this, StringDecoder.decode("") + getUsersFilePath());
    	
		document = createNewDocument();
		Node root = document.createElement( StringDecoder.decode(""));
		document.appendChild(root);
		
		// 1. Add records for folders
		Node folders =  document.createElement(StringDecoder.decode(""));
		for (int i1 = 0; i1 < this.folders.size(); i1++) {
			Element folderNode = document.createElement(StringDecoder.decode(""));
			if (this.folders.get(i1).getSharedName() == null || this.folders.get(i1).getSharedName().trim().length() == 0) {
				continue;
			}
			appendFolderXml(this.folders.get(i1), folderNode);
			folders.appendChild(extraPadding(2));
			folders.appendChild(folderNode);
			folders.appendChild(extraPadding(i1 == this.folders.size() -1 ? 1 : 2));
		}
		root.appendChild(folders);
		
		// 2. Add records for users
		root.appendChild(extraPadding( 2));
		root.appendChild(buildUsersNode());
		root.appendChild(extraPadding( 0));

		saveDocumentWithBackup(getUsersFilePath());
		return fileCreated;
	}

	/**
	 * Checks to see if the given share folder is encrypted
	 * 
	 * @param pathAlias
	 * @param userId
	 * @return
	 */
	public boolean isFolderEncrypted(String pathAlias, String userId) {
		if (!pathAlias.equalsIgnoreCase("SYNAMAN_USER_HOME") && !pathAlias.equalsIgnoreCase(StringDecoder.decode(""))) {
			FolderHolder folder = fetchFolderByPk(pathAlias, userId);
			if (folder != null) {
				return folder.isEncrypted();
			}

			LoggingFW.log(30000, this, StringDecoder.decode("") + pathAlias + StringDecoder.decode("") + userId);
			return false;
		}
		
		/* at this point, we know this is home folder */
		// Look at the given user and see if his home folder is encrypted
		UserHolder user = fetchUserByLogin(userId);
		if (user != null) {
			return user.isHfEncrypted();
		}
		LoggingFW.log(30000, this, StringDecoder.decode("") + userId + StringDecoder.decode(""));
		return false;
	}
	
	/**
	 * Checks to see if the given folder is marked as public<br>
	 * 
	 * <i>A public folder is Read+Write, Read only, or Write Only</i>
	 * 
	 * @param pathAlias Name of the share folder to be searched
	 * @return True for public folders
	 */
	public boolean isPublicFolder(String pathAlias) { 
		for (int i1 = 0; i1 < folders.size(); i1++) {
			if (folders.get(i1).getPkNameNeverNull().equalsIgnoreCase(pathAlias)) {
				if (folders.get(i1).isPublicRead() || folders.get(i1).isPublicWrite()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Mark/or-unmark the given folder for the given user
	 * 
	 * @param userId User's login
	 * @param folderPk Folder's name
	 * @param allowRead Allows/or-not Read access
	 * @param allowWrite Allows/or-not Write access
	 * 
	 * @return <ul><li>null if successful</li><li>&lt;error message&gt; if failed</li></ul>
	 */
	public String associateFolderToUser(String userId, String folderPk, boolean allowRead, boolean allowWrite) {
		UserHolder user = fetchUserByLogin(userId);
		FolderHolder folder = fetchFolderByPk(folderPk, user);
		
		if (user == null) { return StringDecoder.decode(""); }
		if (folder == null ) { return StringDecoder.decode(""); }
		
		// See if this folder is already associated to that user
		UserFolder userFolder = null;
		for (int i1 = 0; i1 < user.getFolderMappings().size(); i1++) {
			if (((UserFolder) user.getFolderMappings().get(i1)).getSharedFolderNamePk().equals(folder.getPkNameNeverNull())) {
				// Yes, we already have definitions for it
				userFolder = (UserFolder) user.getFolderMappings().get(i1);
				break;
			}
		}
		

		if (userFolder == null) {
			// Add it now!
			userFolder = new UserFolder();
			user.getFolderMappings().add(userFolder);
		}
		// Either way, alter the permissions!
		userFolder.setAllowRead(allowRead);
		userFolder.setAllowWrite(allowWrite);
		
		return null;
	}	
	
	/**
	 * Same as the other addOrModifyUser, using the login as email
	 * 
	 * @param fullName
	 * @param currentLogin
	 * @param login
	 * @param password
	 * @param passwordHint the password hint as iputted by the user
	 * @param browserType
	 * @param homeDirectory
	 * @param plexEncrypted
	 * @param hfEncrypted
	 * @param allowRecycleBinUsage
	 * @return <ul><li>1</li><li>-1</li><li>2</li></ul>
	 */
    public int addOrModifyUser(final String fullName, final String currentLogin, String login, String password, String passwordHint, final int browserType, String homeDirectory, String plexEncrypted, final boolean hfEncrypted, boolean allowRecycleBinUsage) {
        return addOrModifyUser(fullName, currentLogin, login, password, passwordHint, login, browserType, homeDirectory, plexEncrypted, hfEncrypted, allowRecycleBinUsage);
    }
	
	/**
	 * Returns true if we have reached maximum the maximum number of users we can have
	 * 
	 * CAUTION: We add one to th etotal number of users we are going to allow since
	 * we will have pre-defined users any ways. These users, for example:
	 * 	<li>Admin
	 * 	<li>Template User
	 * 
	 * @return
	 */
	public boolean isMaxUsersReached() {
		int x = LicBean.getInstance().getUserCount();
		if (x == 0) {
			return false;
		}
		int extra = 1;
		if (hasTemplateUser()) {
			 extra++;
		}
		if (x < 9999999) {
			x += extra;
		}
		return users.size() >= x;
	}

	/**
	 * Recalculate disk usage for every one
	 * This will run in it's own thread
	 */
	public void calculateDiskUsageForEveryOne() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(StringDecoder.decode(""));
				calculateAllDiskUsage();
			}
		};
		Thread userThread = new Thread(runnable);
		userThread.start();
	}
	
	/**
	 * Makes sure we have a user folder that corresponds to java.security file
	 */
	public void ensureIntegrity() {
		String users[] = SecurityManager.getInstance().getAllUsers();
		
		if (users == null) {
			return;
		}
		boolean changed = false;
		for (int i1 = 0; i1 < users.length; i1++) {
			UserHolder u = fetchUserByLogin(users[i1]);
			if (u == null) {
				u = new UserHolder();
				u.setLogin(users[i1]);
				this.users.add(u);
				changed = true;
			}
		}
		if (changed) {
			save();
		}
	}
	
	
	/**
	 * @param fullName
	 * @param login
	 * @param password
	 * @param passwordHint
	 * @param email
	 * @param browserType
	 * @param homeDirectory
	 * @param plexEncrypted
	 * @param hfEncrypted
	 */
	private void createUser(String fullName, String login, String password, String passwordHint, String email, int browserType, String homeDirectory, String plexEncrypted, boolean hfEncrypted) {
		SecurityManager.getInstance().addUser(login, password, passwordHint, 1);
		SecurityManager.getInstance().saveConfig();

		// Now add this to users.xml
		UserHolder user = new UserHolder();
		user.setLogin(login);
		user.setFullName(fullName);
		user.setBrowserType(browserType);
		user.setEmail(email);
		user.setHomePath(homeDirectory);
		user.setQuota(plexEncrypted);
		user.setHfEncrypted(hfEncrypted);
		
		if (homeDirectory != null && homeDirectory.trim().length() > 0) {
			// Means we have a home directory specified for the user
			copyTemplateToHome(user);
		}
		
		users.add(user);
		save();    
	}

	/**
	 * Getter for instance
	 * 
	 * @return Value of instance
	 */
	public static UserManager getInstance() {
		if (instance == null) {
			instance = new UserManager();
		}
		return instance;
	}
	
	/**
	 * Changes login name with the new name
	 * 
	 * <p>
	 * <b>CAUTION</b> Simply changing this will not make any difference. 
	 * The method <code>save()</code> needs to be called in order to save the changes
	 * permanently
	 * </p>
	 * 
	 * @param oldLogin
	 * @param newLogin
	 */
	public boolean alterUserName(String oldLogin, String newLogin) {
		UserHolder holder = fetchUserByLogin(oldLogin);
		if (holder == null) {
			return false;
		}
		holder.setLogin(newLogin);
		return true;
	}
	
	/**
	 * Method runs in background thread to figure out
	 * how much space each user is using up
	 * 
	 */
	private void calculateAllDiskUsage() {
		for(UserHolder u : users) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + u.getLogin());
			u.calculateDiskUsage();
		}
	}

	
	public String calculateHomeDirectoryPath(String login, boolean ensureCreated) {
		String userHomeRoot = AppConfig.getInstance().getStringValue("userHomeRoot");
		
		if (userHomeRoot.trim().length() > 0) {
			File home = new File(userHomeRoot, login);
			if (ensureCreated) {
				if (!home.exists()) {
					if (!home.mkdirs()) {
						LoggingFW.log(40000, this, StringDecoder.decode("") + home.getAbsolutePath() + StringDecoder.decode("") + login);
					}
				}
			}
			LoggingFW.log(10000, CLASS_TAG, StringDecoder.decode("") + home.getAbsolutePath());
			return home.getAbsolutePath();
			
		} else {
			LoggingFW.log(10000, CLASS_TAG, StringDecoder.decode(""));
			return "";
		}
	}

	/**
	 * Getter for usersXML property.
	 * 
	 * @return Value of usersXML.
	 */
	public String getUsersXml() {
		return getDeeperXml("users", true);
	}
	
	/**
	 * This method assigns a home directory to every user that doesn't have one yet
	 * and copies the files listed in UserHomeTemplate.txt to that directory
	 * 
	 * @return Number of users affected by this change
	 */
	public int assignHomeDirectoryToEveryUser() {
		int changed = 0;
		for (int i1 = 0; i1 < users.size(); i1++) {
			if (users.get(i1).getHomePath() == null || users.get(i1).getHomePath().trim().length() == 0) {
				users.get(i1).setHomePath(calculateHomeDirectoryPath(users.get(i1).getLogin(), true));
				copyTemplateToHome(users.get(i1));
				changed++;
			}
		}
		return changed;
	}

	/**
	 * Reads folders and users from the configuration file
	 */
	private boolean loadFromXml() {
		// Kick off with a backup
		restoreLastBackup(getUsersFilePath());
		
		File syncFile = new File(getUsersFilePath());
		
		if (!syncFile.exists()) {
			// No such file. Not doing anything.
			return false;
		}
		if (!readConfigFile(getUsersFilePath())) {
			return false;
		}

		users.clear();
		folders.clear();
		
		/*
		 * Load all data
		 */
		try {
			// 1. Load folder definitions
			Set<String> processedFolderNames = new HashSet<String>();
			Set<String> processedUserNames = new HashSet<String>();
			
			Node foldersNode = goDeepAndGetElementNode(StringDecoder.decode(""), 2);
			if (foldersNode != null) {
				NodeList folders = foldersNode.getChildNodes();
				for (int i1 = 0; i1 < folders.getLength(); i1++) {
					Node currentFolder = folders.item(i1);

					// 1.0 Make sure it is an TAG
					if (currentFolder.getNodeType() != Node.ELEMENT_NODE)	{
						continue;
					}
					FolderHolder holder = new FolderHolder();
					
					/*
					 * 1.1 Now fill in the details
					 */
					// 1.1.01 Created On
					try {
						holder.setCreatedOn(Long.parseLong(getEmbeddedNodeValue(currentFolder, StringDecoder.decode(""))));
					} catch (NumberFormatException nfe) {
						// ignore
					}
					holder.setPath(getEmbeddedNodeValue(currentFolder, "path").trim());
					// 1.1.03 Alias | Shared folder name
					holder.setSharedName(getEmbeddedNodeValue(currentFolder, SHARED_NAME_KEY).trim());
					
					holder.setPkName(getEmbeddedNodeValue(currentFolder, StringDecoder.decode("")).trim());

					// 1.1.04 Public Read?
					holder.setPublicRead(getEmbeddedNodeValue(currentFolder, StringDecoder.decode("")).equals(StringDecoder.decode("")));
					
					// 1.1.05 Public Write?
					holder.setPublicWrite(getEmbeddedNodeValue(currentFolder, StringDecoder.decode("")).equals(StringDecoder.decode("")));
					
					// Encrypted
                    holder.setEncrypted(getEmbeddedNodeValue(currentFolder, "encrypted").equals(StringDecoder.decode("")));
					
					// removal restricted
					holder.setRecyclingBinEnabled(getEmbeddedNodeValue(currentFolder, StringDecoder.decode("")).equals(StringDecoder.decode("")));
					
					// 1.1.06 Now read in definitions for notifications
					Node notificationsNode = goDeepAndGetElementNode(currentFolder, StringDecoder.decode(""), 2);
					if (notificationsNode != null) {
						NodeList n = notificationsNode.getChildNodes();
						for (int i2 = 0; i2 < n.getLength(); i2++) {
							if (n.item(i2).getNodeType() != Node.ELEMENT_NODE)	{
								continue;
							}
							// found a possible candidate !
							Element notice = (Element)n.item(i2);
							
							NotificationBean bean = new NotificationBean();
							bean.setEmail(notice.getAttribute("email"));
							bean.setDownload(notice.getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode("")));
							bean.setUpload(notice.getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode("")));
							
							holder.getNotifications().add(bean);
						}
					}					
					
					/*
					 * 1.2 Skip entries without a name
					 */
					if (holder.getPkName().trim().length() == 0) {
						continue;
					}
					/*
					 * 1.3 Skip duplicates
					 */
					if (processedFolderNames.contains(holder.getPkName())) {
						continue;
					}
					
					this.folders.add(holder);
					processedFolderNames.add(holder.getPkName());
				}
			}

			// 2. Load user definitions
			Node usersNode = goDeepAndGetElementNode("users", 2);
			if (usersNode != null) {
				NodeList users = usersNode.getChildNodes();
				for (int i1 = 0; i1 < users.getLength(); i1++) {
					Node currentUser = users.item(i1);
					if (currentUser.getNodeType() != Node.ELEMENT_NODE)	{
						continue;
					}
					/*
					 * 2.1 Login is important!
					 */
					String userId = getEmbeddedNodeValue(currentUser, StringDecoder.decode(""));
					if (userId.trim().length() == 0)
					{
						continue;
					}
					
					/*
					 * 2.2 Fill in the details
					 */
                    UserHolder user = new UserHolder();
					user.setLogin(userId.trim());
					user.setFullName(getEmbeddedNodeValue(currentUser, StringDecoder.decode("")).trim());
					user.setEmail(getEmbeddedNodeValue(currentUser, "email").trim());
					user.setHomePath(getEmbeddedNodeValue(currentUser, StringDecoder.decode("")).trim());
					user.setBrowserType(Integer.parseInt(getEmbeddedNodeValue(currentUser, StringDecoder.decode(""), "")));
					user.setPlex(getEmbeddedNodeValue(currentUser, StringDecoder.decode("")).equals(StringDecoder.decode("")));
					user.setQuota(getEmbeddedNodeValue(currentUser, StringDecoder.decode("")).trim());
					user.setHfEncrypted(getEmbeddedNodeValue(currentUser, StringDecoder.decode("")).equals(StringDecoder.decode("")));
					user.setRecyclingBinEnabled(getEmbeddedNodeValue(currentUser, StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
					user.setLevel(SecurityManager.getInstance().getUserLevel(user.getLogin()));
					if (user.getLevel() == 2) {
						user.setFullName(StringDecoder.decode(""));
					}

					/*
					 * 2.3 Load folder mappings
					 */
					Node folderMappingsNode = goDeepAndGetElementNode(currentUser, StringDecoder.decode(""), 2);
					if (folderMappingsNode != null) {
						NodeList mappings = folderMappingsNode.getChildNodes();
						for (int i2 = 0; i2 < mappings.getLength(); i2++) {
							// Only read tags
							if (mappings.item(i2).getNodeType() != Node.ELEMENT_NODE)	{
								continue;
							}
							Element e = (Element)mappings.item(i2);
							UserFolder uFolder = new UserFolder();
							uFolder.setUserLogin(user.getLogin());
							if (e.hasAttribute(ALLOW_READ_KEY)) {
								uFolder.setAllowRead(e.getAttribute(ALLOW_READ_KEY).equals(StringDecoder.decode("")));
							}
							if (e.hasAttribute(ALLOW_WRITE_KEY)) {
								uFolder.setAllowWrite(e.getAttribute(ALLOW_WRITE_KEY).equals(StringDecoder.decode("")));
							}
							if (e.hasAttribute(PERM_FLAG_KEY)) {
								uFolder.setPermFlag(FileUtil.toInt(e.getAttribute(PERM_FLAG_KEY), 1));
							} else {
								uFolder.initialFlagFromOlderValues();
							}
							uFolder.setIncludeFolders(e.getAttribute(INCLUDE_FOLDERS_KEY).equals(StringDecoder.decode("")));
							uFolder.setSharedFolderNamePk(e.getAttribute(SHARED_NAME_KEY));

							
							user.getFolderMappings().add(uFolder);
						}
					}
					
					/*
					 * 2.4 Ensure no duplicates
					 */
					if (!processedUserNames.contains(user.getLogin())) {
						if (user.getLevel() != 2 && 
								// get rid of regular users if 
								// A. he isn't template user
								!user.getLogin().equalsIgnoreCase(templateUserName) &&
								// B. max allowed users passed
							isMaxUsersReached()) {
							// remove from security manager if there are more users than allowed
							SecurityManager.getInstance().removeUser(user.getLogin());
						} else {
							this.users.add(user);
							processedUserNames.add(user.getLogin());
						}
					}
				}
			}
			
			Collections.sort(this.users);
			Collections.sort(this.folders);
			
			return true;
		}
		catch (Exception e)
		{
			LoggingFW.log(40000, this, e.getMessage());
		}
		return false;
	}
	
	/**
	 * Write default template
	 */
	private void writeDefaultTemplate(File file) {
		File templateFile = new File(StaticConfig.getInstance().getConfigFolder() + FileUtil.FILE_SEPARATOR + StringDecoder.decode(""));
		
		if (!FileUtil.checkPath(file, templateFile.getAbsolutePath())) {
			return;
		}
		if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
			return;
		}
		StringBuffer buf = new StringBuffer();
		final String CR_LF = "\r\n";
		buf.append(StringDecoder.decode("")).append(CR_LF);
		buf.append(StringDecoder.decode("")).append(CR_LF);
		buf.append(StringDecoder.decode("")).append(CR_LF);
		buf.append(StringDecoder.decode("")).append(CR_LF);
		buf.append(StringDecoder.decode("")).append(CR_LF);
		buf.append(StringDecoder.decode("")).append(CR_LF);
		buf.append(StringDecoder.decode("")).append(CR_LF);
		buf.append(StringDecoder.decode("")).append(CR_LF);
		FileUtil.writeFileBytes(templateFile, buf.toString().getBytes());
	}
	
	public UserHolder fetchUserByEmail(String email) {
		for (int i1 = 0; i1 < users.size(); i1++) {
			if (users.get(i1).getEmail() != null && users.get(i1).getEmail().equalsIgnoreCase(email)) {
				return users.get(i1);
			}
		}
		return null;
	}

	
	/**
	 * Appends the passed UserHolder's details to the given parent
	 * 
	 * @param user
	 * @param userNode
	 * @return
	 */
	private boolean appendUserXml(UserHolder user, Node userNode) {
		Element element = document.createElement( StringDecoder.decode(""));
		element.appendChild(document.createTextNode(user.getLogin()));
		userNode.appendChild(extraPadding(3));
		userNode.appendChild(element);
		userNode.appendChild(extraPadding(3));
		
		element = document.createElement( StringDecoder.decode(""));
		element.appendChild(document.createTextNode(user.getFullName()));
		userNode.appendChild(element);
		userNode.appendChild(extraPadding(3));
	
		element = document.createElement( StringDecoder.decode(""));
		element.appendChild(document.createTextNode("" + user.getBrowserType()));
		userNode.appendChild(element);
		userNode.appendChild(extraPadding(3));
		
		element = document.createElement( StringDecoder.decode(""));
		element.appendChild(document.createTextNode("" + user.isPlex()));
		userNode.appendChild(element);
		userNode.appendChild(extraPadding(3));
		
		if (!user.isEmailSameAsLogin()) {
			element = document.createElement("email");
			element.appendChild(document.createTextNode(user.getEmail()));
			userNode.appendChild(element);
			userNode.appendChild(extraPadding(3));
		}
		element = document.createElement( StringDecoder.decode(""));
		element.appendChild(document.createTextNode(user.getHomePath()));
		userNode.appendChild(element);
		userNode.appendChild(extraPadding(3));
		
		element = document.createElement( StringDecoder.decode(""));
		element.appendChild(document.createTextNode(user.getQuota()));
		userNode.appendChild(element);
		userNode.appendChild(extraPadding(3));
		
		element = document.createElement( StringDecoder.decode(""));
		element.appendChild(document.createTextNode("" + user.isHfEncrypted()));
		userNode.appendChild(element);
		userNode.appendChild(extraPadding(3));
		
		element = document.createElement( StringDecoder.decode(""));
		element.appendChild(document.createTextNode("" + user.isRecyclingBinEnabled()));
		userNode.appendChild(element);
		userNode.appendChild(extraPadding(3));

		// 3. fill in every folder which the user has access to
		Node mappings = document.createElement( StringDecoder.decode(""));
		for (int i1 = 0; i1 < user.getFolderMappings().size(); i1++) {
			UserFolder uFolder = (UserFolder) user.getFolderMappings().get(i1);
			Element ele = document.createElement( StringDecoder.decode(""));
			
			ele.setAttribute(SHARED_NAME_KEY, uFolder.getSharedFolderNamePk());
			ele.setAttribute(PERM_FLAG_KEY, "" + uFolder.getPermFlag());
			ele.setAttribute(INCLUDE_FOLDERS_KEY, "" + uFolder.isIncludeFolders());
			mappings.appendChild(extraPadding(4));
			mappings.appendChild(ele);
		}
		userNode.appendChild(extraPadding(3));
		userNode.appendChild(mappings);
		userNode.appendChild(extraPadding(3));
		return true;
	}

	/**
	 * Copy template files to user's home directory
	 * 
	 * @param user
	 */
	private void copyTemplateToHome(UserHolder user) {
		File templateFile = new File(StaticConfig.getInstance().getConfigFolder(), TEMPLATE_FILE_NAME);
		if (!templateFile.exists()) {
			// Make sure we have Template file with the default contents
			writeDefaultTemplate(templateFile);
		}
		
		// Read the file in
		FileReader fr;
		try {
			fr = new FileReader(templateFile);
			LineNumberReader lnr = new LineNumberReader(fr);
			String line = null;
			do {
				line = lnr.readLine();
				if (line == null) {
					break;
				}
				TokenHolder parser = new TokenHolder(line, "");
				File source = new File(parser.getArgument(0));
				if (!source.exists()) {
					// This file does not exist, so we don't bother going further in analyzing it
					continue;
				}
				// Figure out if we have a destination requirement
				File destination = null;
				if (parser.getArgumentCount() >= 2) {
					// Yeah...we have the destination requirement
					destination = new File(user.getHomeDirectory(), parser.getArgument(1));
					// Make sure the destination directory exists
					destination.getParentFile().mkdirs();
				} else { // Just copy the file to the right directory
					destination = new File(user.getHomeDirectory(), source.getName());
				}
				
				FileUtil.copyFile(source, destination);
			} while (line != null);
			
			lnr.close();
			fr.close();
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
		}

	}

	private boolean appendFolderXml(FolderHolder fHolder, Node folderNode) {
		/*
		 * Public name
		 */
		Element element = document.createElement( StringDecoder.decode(""));
		element.appendChild(document.createTextNode(fHolder.getPkNameNeverNull()));
		folderNode.appendChild(extraPadding(3));
		folderNode.appendChild(element);

		/*
		 * Shared name
		 */
		element = document.createElement( SHARED_NAME_KEY);
		element.appendChild(document.createTextNode(fHolder.getSharedName()));
		folderNode.appendChild(extraPadding(3));
		folderNode.appendChild(element);

		/*
		 * Real name
		 */
		element = document.createElement( "path");
		element.appendChild(document.createTextNode(fHolder.getPath()));
		folderNode.appendChild(extraPadding(3));
		folderNode.appendChild(element);
		
		/*
		 * Public Read
		 */
		element = document.createElement( StringDecoder.decode(""));
		element.appendChild(document.createTextNode(fHolder.isPublicRead() + ""));
		folderNode.appendChild(extraPadding(3));
		folderNode.appendChild(element);
		
		element = document.createElement( StringDecoder.decode(""));
		element.appendChild(document.createTextNode(fHolder.isPublicWrite() + ""));
		folderNode.appendChild(extraPadding(3));
		folderNode.appendChild(element);
		
		element = document.createElement( StringDecoder.decode(""));
		element.appendChild(document.createTextNode(fHolder.getCreatedOn() + ""));
		folderNode.appendChild(extraPadding(3));
		folderNode.appendChild(element);

		element = document.createElement("encrypted");
		element.appendChild(document.createTextNode(fHolder.isEncrypted() + ""));
		folderNode.appendChild(extraPadding(3));
		folderNode.appendChild(element);
		
		element = document.createElement(StringDecoder.decode(""));
		element.appendChild(document.createTextNode(fHolder.isRecyclingBinEnabled() + ""));
		folderNode.appendChild(extraPadding(3));
		folderNode.appendChild(element);

		
		// 4. Fill in notifications
		Node notices = document.createElement(StringDecoder.decode(""));
		for (int i1 = 0; i1 < fHolder.getNotifications().size(); i1++) {
			Element ele = document.createElement(StringDecoder.decode(""));
			
			ele.setAttribute("email", ((NotificationBean) fHolder.getNotifications().get(i1)).getEmail());
			ele.setAttribute(StringDecoder.decode(""), ((NotificationBean) fHolder.getNotifications().get(i1)).isUpload() + "");
			ele.setAttribute(StringDecoder.decode(""), ((NotificationBean) fHolder.getNotifications().get(i1)).isDownload() + "");
			
			notices.appendChild(extraPadding(4));
			notices.appendChild(ele);
			notices.appendChild(extraPadding(3));
		}
		folderNode.appendChild(extraPadding(3));
		folderNode.appendChild(notices);
		
		// 5. Last one
		folderNode.appendChild(extraPadding(2));
		return false;
	}
	/**
	 * Attempts to copy UserFolder associations from one to another user
	 * 
	 * @param loginFrom
	 * @param loginTo
	 * @return
	 */
	private boolean copyUserFolders(String loginFrom, String loginTo) {
		if (loginFrom == null || loginTo == null) {
			return false;
		}
		if (loginFrom.equalsIgnoreCase(loginTo)) {
			return false;
		}
		
		UserHolder u1 = fetchUserByLogin(loginFrom);
		UserHolder u2 = fetchUserByLogin(loginTo);
		
		if (u1 == null || u2 == null) {
			return false;
		}
		
		// Both users are valid
		Iterator iterator = u1.getFolderMappings().iterator();
		while (iterator.hasNext()) {
			UserFolder uFolder = (UserFolder) iterator.next();
			FolderHolder folder = UserManager.getInstance().fetchFolderByPk(uFolder.getSharedFolderNamePk(), u1);
			if (folder == null) {
				continue;
			}
			u2.addFolder(folder,
                    uFolder.isAllowRead(), uFolder.isAllowWrite(), uFolder.isIncludeFolders(),
                    uFolder.isAllowCopyPaste(), uFolder.isAllowDelete(), uFolder.isAllowNewFolder(),
                    uFolder.isAllowRename(), uFolder.isAllowZipUnzip());
		}
		return true;
	}
	
	public String getFoldersXml() {
		return getDeeperXml(StringDecoder.decode(""), true);
	}

	/**
	 * Removes given folder from server
	 *
	 * @param pkName folder's primary key name
	 */
	public boolean removeFolder(String pkName) {
		// Disassociate from users
		for (int i1 = 0; i1 < users.size(); i1++) {
			List<UserFolder> folders = users.get(i1).getFolderMappings();
			for (int i2 = folders.size() - 1; i2 >= 0; i2--) {
				if (folders.get(i2).getSharedFolderNamePk().equals(pkName)) {
					folders.remove(i2);
				}
			}
		}

		// Disassociate from server now
		for (int i1 = 0; i1 < folders.size(); i1++) {
			if (folders.get(i1).getPkNameNeverNull().equals(pkName)) {
				folders.remove(i1);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Fetches all folders that are public
	 * 
	 * @return List of FolderHolder objects that are public
	 */
	public List<FolderHolder> getPublicFolders() {
		List<FolderHolder> publicFolders = new ArrayList<FolderHolder>();
		for (int i1 = 0; i1 < folders.size(); i1++) {
			if (folders.get(i1).isPublicRead() || folders.get(i1).isPublicWrite()) {
				publicFolders.add(folders.get(i1));
			}
		}
		return publicFolders;
	}

	/**
	 * Getter for users
	 * 
	 * @return Value of users
	 */
	public List<UserHolder> getUsers() {
		return users;
	}

	public long cleanupHomeFolderForEveryUser() {
		UserHolder uh;
		long x = 0, y;
		for (Iterator<UserHolder> i2 = users.iterator(); i2.hasNext();) {
			uh = i2.next();
			y = uh.autoCleanHomeFolder();
			if (y > 0) {
				x += y;
				LoggingFW.log(20000, this, StringDecoder.decode("")+uh.getLogin()+StringDecoder.decode("")+FileUtil.formatSize(y));
			}
		}
		return x;
	}

	/**
	 * Recalculates the disk usage of every user, and of every shared folder with a quota when
	 * isIncludeFolders is set, in a thread of its own.
	 */
	public void calculateDiskUsageForEveryOne(final boolean isIncludeFolders) {
		Runnable r = new Runnable() {
			public void run() {
				Thread.currentThread().setName(StringDecoder.decode(""));
				
				calculateAllDiskUsage();
				if (isIncludeFolders) 
					for (FolderHolder sf : folders)
						sf.computeDiskUsageIfNecessary(false);
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
}
