/*
 * Keeps an in-memory catalog of users (FileEntry) and shared folders (FileInfo) that is backed by
 * an XML file under the server home directory, and keeps it in step with UserStore. The single
 * instance loads the file on first use, then adds any UserStore names the file lacked and saves.
 * Callers change the two lists through the add, remove, permission and user methods, and save()
 * rebuilds the whole XML document from the lists and writes it out, while reload() refills the
 * lists from the file. User creation is capped through LicenseLimits via canAddUser. Shared-folder
 * lookups go through resolveSharedFolder, which also handles the user-home key and an EMPTY_STRING
 * fallback.
 */
package com.velronia.wefmanager.files;

import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.sradef.settings.UserStore;
import com.velronia.util.FileUtils;
import com.velronia.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.XmlConfigBase;
import com.velronia.wefmanager.auth.DirectoryManager;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.ServerStatus;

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

public class LicenseCatalog extends XmlConfigBase{

	/**
	 * Created lazily by getInstance; the private constructor means every caller shares this one
	 * catalog and its two lists.
	 */
	private static LicenseCatalog instance = null;
	private static final String SHARED_NAME_ATTR = "sharedName";
	private static final String ALLOW_READ_ATTR = "allowRead";
	private static final String ALLOW_WRITE_ATTR = "allowWrite";
	private static final String PERM_FLAG_ATTR = "permFlag";
	public static final String EMPTY_STRING = "";
	private static final String INCLUDE_FOLDERS_ATTR = "includeFolders";
	/**
	 * Read from a system property once, at class load. It names the user whose links are copied to
	 * new users, and that user is left out of the license count in load and canAddUser.
	 */
	public static final String SYSTEM_USER_NAME = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	private static final String USER_HOME_TEMPLATE_FILE = "UserHomeTemplate.txt";
	private static final String USER_MANAGER_TAG = "UserManager";
	/**
	 * Sorted by FileEntry's natural order after load; users added later are appended unsorted
	 * until the next load.
	 */
	private List<FileEntry> users = new ArrayList<FileEntry>();
	/**
	 * Re-sorted after each load and each addSharedFolder, so first-match lookups follow FileInfo's
	 * natural order.
	 */
	private List<FileInfo> sharedFolders = new ArrayList<FileInfo>();
	
	/**
	 * Order matters: load clears both lists before filling them, so syncing first would lose the
	 * entries added from UserStore.
	 */
	private LicenseCatalog() {
		this.load();
		this.syncUsersFromSystem();	
	}

	/**
	 * The first call does the file load and may save the file if UserStore has names the file
	 * lacked.
	 */
	public static LicenseCatalog getInstance() {
		if (instance == null) {
			instance = new LicenseCatalog();
		}
		return instance;
	}

	/**
	 * Removes the shared folder specified
	 * @param sharedName
	 * @return true if shared folder exists and removed, else false
	 */
	public boolean removeSharedFolder(String sharedName) {
		
		// Walks each user's links from the end so that removing one does not shift links not yet
		// visited; with matches at 1 and 2, removing 2 leaves 1 still at index 1.
		for (int userIndex = 0; userIndex < users.size(); userIndex++) {
			List<FileLink> links = users.get(userIndex).getLinks();
			for (int index = links.size() - 1; index >= 0; index--) {
				if (links.get(index).getKey().equals(sharedName)) {
					links.remove(index);
				}
			}
		}
		
		// Only the first folder with the key is removed; load already drops later duplicates. Link
		// removal above happens even when no folder matches, and nothing is saved here.
		for (int index = 0; index < sharedFolders.size(); index++) {
			if (sharedFolders.get(index).resolveKey().equals(sharedName)) {
				sharedFolders.remove(index);
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the user from this catalog. If removeFromServer is set, the catalog is saved
	 * and the user is removed from the user store as well.
	 * @param username
	 * @param removeFromServer
	 * @return true if the user was found and removed, else false
	 */
	public boolean removeUser(String username, boolean removeFromServer) {
		// Matches names case-sensitively, unlike findUser. With removeFromServer false, the user
		// is removed only in memory until the next save.
		for (int i = 0; i < users.size(); i++) {
			if(users.get(i).getName().equals(username)) {
				users.remove(i);
				if(removeFromServer) {
					// The catalog is written before the store entry is removed, then the store is
					// saved too.
					save();
					UserStore.getInstance().removeUser(username);
					UserStore.getInstance().save();			
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the live list, so changes made by the caller change the catalog.
	 */
	public List<FileInfo> getSharedFolders(){
		return sharedFolders;
	}
	
	
	/**
	 * The session key that SessionTokenResolver takes from the request is used as the user name.
	 */
	public FileInfo getSharedFolderForRequest(String sharedName, HttpServletRequest request){
		return getSharedFolder(sharedName, new SessionTokenResolver().getSessionKey(request));
	}
	
	/**
	 * An unknown user gives a null entry, so the user-home key cannot resolve to a home folder and
	 * lookup falls through to the shared folders.
	 */
	public FileInfo getSharedFolder(String sharedName, String username){
		return resolveSharedFolder(sharedName, findUser(username));
	}
	
	/**
	 * Returns a list of all shared folders that are writable.
	 * @return a list of FileInfo
	 */
	public List<FileInfo> getAccessibleSharedFolders(){
		List<FileInfo> items = new ArrayList<FileInfo>();
		for (int i = 0; i < sharedFolders.size(); i++) {
			
			// A folder is listed when it is visible or writable, not only when writable.
			if(sharedFolders.get(i).isVisible() || sharedFolders.get(i).isWritable()){
				items.add(sharedFolders.get(i));
			}
		}
		return items;
	}
	
	/** The position of the shared folder with that key among the shared folders, or -1. */
	public int indexOfKey(String key) {
		for (int i = 0; i < sharedFolders.size(); i++) {
			if (sharedFolders.get(i).resolveKey().equals(key)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Case-insensitive; returns the first match in the sorted list, or null.
	 */
	public FileInfo findSharedFolderByName(String name){
		for (int i = 0; i < sharedFolders.size(); i++) {
			if(sharedFolders.get(i).resolveKey().equalsIgnoreCase(name)){
				return sharedFolders.get(i);
			}
		}
		return null;
	}


	/**
	 * Returns true only when a case-insensitive key match is also visible or writable; a matching
	 * folder that is neither is passed over and the search goes on.
	 */
	public boolean hasSharedFolderAccess(String name) {
		for (int i = 0; i < sharedFolders.size(); i++) {
			if(sharedFolders.get(i).resolveKey().equalsIgnoreCase(name)){
				if(sharedFolders.get(i).isVisible() || sharedFolders.get(i).isWritable()){
					return true;
				}
			}
		}
		return false;
	}
	
	
	
	/**
	 * Sets the permission of this shared folder for a given user
	 * @param username
	 * @param sharedFolder
	 * @param allowRead
	 * @param allowWrite
	 * @return null if successful, else a message describing what went wrong
	 */
	public String setUserPermission(String username, String sharedFolder, boolean allowRead, boolean allowWrite){
		// The folder is resolved before the null checks, so with an unknown user the user-home key
		// cannot resolve and the folder check below fails as well.
		FileEntry user = findUser(username);
		FileInfo info = resolveSharedFolder(sharedFolder, user);
		
		if(user == null){
			return StringDecoder.decode("");
		}
		
		if(info == null){
			return StringDecoder.decode("");
		}
		
		// Reuses the user's existing link for this folder key so each call updates one link rather
		// than adding a second.
		FileLink sharedFolderEntry = null;
		for (int i = 0; i < user.getLinks().size(); i++) {
			if(user.getLinks().get(i).getKey().equals(info.resolveKey())){
				sharedFolderEntry = user.getLinks().get(i);
				break;
			}
		}

		if(sharedFolderEntry == null){
			sharedFolderEntry = new FileLink();
			sharedFolderEntry.setKey(info.resolveKey());
			user.getLinks().add(sharedFolderEntry);
		}
		sharedFolderEntry.setReadable(allowRead);
		sharedFolderEntry.setWritable(allowWrite);

		// The change is in memory only; callers must call save() to keep it.
		return null;
	}
	
	
	/**
	 * The writable2 value is passed as the constructor's third argument. The encryption flag is
	 * forced off whenever the atRestEncryption setting is false.
	 */
	public void addSharedFolder(String sharedName, String root, boolean writable2, 
			boolean directory, boolean encrypted, boolean enabled) {

		if (!SettingsRegistry.getInstance().getBoolean("atRestEncryption")) {
			encrypted = false;
		}
		sharedFolders.add(new FileInfo(sharedName, root, writable2, directory, encrypted,  enabled));
		
		// Sort shared names once it has been added
		Collections.sort(sharedFolders);
		
	}
	
	
	/**
	 * Appends the folder's fields as child elements in a fixed order, each preceded by a
	 * whitespace node; load reads the same elements back by name.
	 */
	private boolean writeSharedFolder(FileInfo info, Node sharedNode) {

		Element element;

		// Element: key
		Node iNode = document.createElement(StringDecoder.decode(""));
		iNode.appendChild(document.createTextNode(info.resolveKey()));
		sharedNode.appendChild(whitespace(3));
		sharedNode.appendChild(iNode);
		
		// Element: shared name
		element = document.createElement(SHARED_NAME_ATTR);
		element.appendChild(document.createTextNode(info.getName()));
		sharedNode.appendChild(whitespace(3));
		sharedNode.appendChild(element);

		// Element: path
		element = document.createElement("path");
		element.appendChild(document.createTextNode(info.getRoot()));
		sharedNode.appendChild(whitespace(3));
		sharedNode.appendChild(element);

		// Element: writable2
		element = document.createElement(StringDecoder.decode(""));
		element.appendChild(document.createTextNode("" + info.isVisible()));
		sharedNode.appendChild(whitespace(3));
		sharedNode.appendChild(element);

		// Element: writable
		element = document.createElement(StringDecoder.decode(""));
		element.appendChild(document.createTextNode("" + info.isWritable()));
		sharedNode.appendChild(whitespace(3));
		sharedNode.appendChild(element);

		// Element: timestamp
		element = document.createElement(StringDecoder.decode(""));
		element.appendChild(document.createTextNode("" + info.getTimestamp()));
		sharedNode.appendChild(whitespace(3));
		sharedNode.appendChild(element);

		// Element: encrypted
		element = document.createElement("encrypted");
		// The "encrypted" element holds isDirectory(); load reads it back through setDirectory,
		// and isEncrypted answers from isDirectory, so the value round-trips.
		element.appendChild(document.createTextNode("" + info.isDirectory()));
		sharedNode.appendChild(whitespace(3));
		sharedNode.appendChild(element);

		// Element: Enabled
		element = document.createElement(StringDecoder.decode(""));
		element.appendChild(document.createTextNode("" + info.isEnabled()));
		sharedNode.appendChild(whitespace(3));
		sharedNode.appendChild(element);

		// Element: servers
		Node serversElement = document.createElement(StringDecoder.decode(""));

		// Each server child becomes one element with three attributes, label, secure and active,
		// which load's server loop reads back.
		for (int i = 0; i < info.getChildren().size(); i++) {
			ServerStatus server = info.getChildren().get(i);

			Element serverElement = document.createElement(StringDecoder.decode(""));
			serverElement.setAttribute(StringDecoder.decode(""), server.getLabel());
			serverElement.setAttribute(StringDecoder.decode(""), "" + server.getSecure());
			serverElement.setAttribute(StringDecoder.decode(""), "" + server.getActive());
			serversElement.appendChild(whitespace(4));
			serversElement.appendChild(serverElement);
			serversElement.appendChild(whitespace(3));
		}
		sharedNode.appendChild(whitespace(3));
		sharedNode.appendChild(serversElement);

		sharedNode.appendChild(whitespace(2));

		// Returns false in every case; save ignores the result.
		return false;
	}

	/**
	 * Adds a new user or updates an existing one.
	 * @return -1 if the user limit has been reached, 1 if a user was added, 2 if an existing user was updated
	 */
	public int saveUser(String email, String oldUsername, String username, String password, String duplicatePassword, 
			String aliasName, int level, String homeDirectory, String realName, boolean encrypted, boolean locked) {

		// Null text fields become empty strings so the setters and the XML text nodes receive no
		// null.
		if (homeDirectory == null) {
			homeDirectory = "";
		}

		if (realName == null) {
			realName = "";
		}
		
		if (duplicatePassword == null) {
			duplicatePassword = "";
		}
		
		if (!SettingsRegistry.getInstance().getBoolean("atRestEncryption")) {
			encrypted = false;
		}

		// Both names are trimmed before lookup, so " bob " finds user bob.
		if(oldUsername != null) {
			oldUsername = oldUsername.trim();
		}
		
		if(username != null) {
			username = username.trim();
		}
		
		// The old name decides between adding and updating: a null or unknown oldUsername takes
		// the add path.
		FileEntry user = findUser(oldUsername);
		if(user == null) {

			// canAddUser returns true when the user count has reached the limit, so this returns
			// -1 before anything is written to the store.
			if(canAddUser()){
				LoggingFW.log(40000, this, StringDecoder.decode("") + username + StringDecoder.decode(""));
				return -1;
			}

			// New names are stored lower-case; the update path keeps the case it is given.
			username = username.toLowerCase();

			appendUser(email, username, password, duplicatePassword, aliasName, level, homeDirectory, realName, encrypted);
			
			// Copy permissions from the system user, if any.
			if(copyUserPermissions(LicenseCatalog.SYSTEM_USER_NAME, username)){
				LoggingFW.log(20000, this, StringDecoder.decode("") + username + StringDecoder.decode("") + LicenseCatalog.SYSTEM_USER_NAME);
			}
			return 1;
		}else {
			// On update, username must not be null, since it is trimmed and compared below.
			user.setEmail(email);
			user.setName(username);
			user.setScore(level);
			user.setPath(homeDirectory);
			user.setDescription(realName);
			user.setArchived(encrypted);
			user.setReadOnly(locked);

			// The alias is replaced only when it differs from the user name ignoring case;
			// otherwise the stored alias stays.
			if(!username.equalsIgnoreCase(aliasName)) {
				user.setAlias(aliasName);
			}
			
			// The password is set under the old name because the store rename below has not
			// happened yet.
			if (password != null && password.trim().length() != 0) {
				UserStore.getInstance().setUserCredentials(oldUsername, password, "");
				UserStore.getInstance().save();
			}
			
			// The store is renamed only when the name changes by more than case, e.g. "Bob" to
			// "bob" keeps the store entry.
			if(username.trim().length() > 0 && !username.trim().equalsIgnoreCase(oldUsername.trim())) {
				UserStore.getInstance().renameUser(oldUsername, username);
				UserStore.getInstance().save();
			}
			
			save();
			
			return 2;
		}
	}

	
	/**
	 * Returns false for null names, the same name ignoring case, or a missing user; otherwise
	 * true, even if no link was copied. Links whose key no longer resolves are skipped.
	 */
	private boolean copyUserPermissions(String existingUser, String newUser) {
		if(existingUser == null || newUser == null || existingUser.equalsIgnoreCase(newUser)){
			return false;
		}
		
		FileEntry sourceUser = findUser(existingUser);
		FileEntry destUser = findUser(newUser);
		
		if(sourceUser == null || destUser == null){
			return false;
		}
		
		FileInfo info = null;
		for (FileLink sharedFolderLink : sourceUser.getLinks()) {
			if((info = getInstance().resolveSharedFolder(sharedFolderLink.getKey(), sourceUser)) != null){
				destUser.setLink(
						info, 
						sharedFolderLink.isVisible(),
						sharedFolderLink.isWritable(),
						sharedFolderLink.isSelected(),
						sharedFolderLink.isLocked(),
						sharedFolderLink.isEnabled(),
						sharedFolderLink.isReadable(),
						sharedFolderLink.isShared(),
						sharedFolderLink.isFavorite());
			}
		}
		
		return true;
	}
	

	/**
	 * Writes the user's fields as child elements in a fixed order. The password text is taken from
	 * UserStore, not from the entry, and the alias element is left out for read-only users.
	 */
	private boolean writeUser(FileEntry user, Node userNode) {

		// Element: user name
		Element valueElement = document.createElement(StringDecoder.decode(""));
		valueElement.appendChild(document.createTextNode(user.getName()));
		userNode.appendChild(whitespace(3));
		userNode.appendChild(valueElement);
		userNode.appendChild(whitespace(3));

		// Element: e-mail
		valueElement = document.createElement(StringDecoder.decode(""));
		valueElement.appendChild(document.createTextNode(user.getEmail()));
		userNode.appendChild(valueElement);
		userNode.appendChild(whitespace(3));

		// Element: level
		valueElement = document.createElement(StringDecoder.decode(""));
		valueElement.appendChild(document.createTextNode("" + user.getScore()));
		userNode.appendChild(valueElement);
		userNode.appendChild(whitespace(3));

		// Element: password
		valueElement = document.createElement(StringDecoder.decode(""));
		valueElement.appendChild(document.createTextNode("" + UserStore.getInstance().getPassword(user.getName())));
		userNode.appendChild(valueElement);
		userNode.appendChild(whitespace(3));

		// Element: alias, only for users that are not locked
		if (!user.isReadOnly()) {

			valueElement = document.createElement(StringDecoder.decode(""));
			valueElement.appendChild(document.createTextNode(user.getAlias()));
			userNode.appendChild(valueElement);
			userNode.appendChild(whitespace(3));

		}

		// Element: home directory
		valueElement = document.createElement(StringDecoder.decode(""));
		valueElement.appendChild(document.createTextNode(user.getPath()));
		userNode.appendChild(valueElement);
		userNode.appendChild(whitespace(3));

		// Element: real name
		valueElement = document.createElement(StringDecoder.decode(""));
		valueElement.appendChild(document.createTextNode(user.getDescription()));
		userNode.appendChild(valueElement);
		userNode.appendChild(whitespace(3));

		// Element: encrypted
		valueElement = document.createElement(StringDecoder.decode(""));
		valueElement.appendChild(document.createTextNode("" + user.isArchived()));
		userNode.appendChild(valueElement);
		userNode.appendChild(whitespace(3));

		// Element: access
		valueElement = document.createElement(StringDecoder.decode(""));
		valueElement.appendChild(document.createTextNode("" + user.getAccess()));
		userNode.appendChild(valueElement);
		userNode.appendChild(whitespace(3));

		Node linksElement = document.createElement(StringDecoder.decode(""));
		// Each link keeps its key, permission flags and include-folders flag. Readable and
		// writable are not written as their own attributes, so load rebuilds them from the flags
		// attribute.
		for (int i = 0; i < user.getLinks().size(); i++) {
			FileLink link = user.getLinks().get(i);

			Element linkElement = document.createElement(StringDecoder.decode(""));
			linkElement.setAttribute(SHARED_NAME_ATTR, link.getKey());
			linkElement.setAttribute(PERM_FLAG_ATTR, ""	+ link.getFlags());
			linkElement.setAttribute(INCLUDE_FOLDERS_ATTR, "" + link.isSelected());

			linksElement.appendChild(whitespace(4));
			linksElement.appendChild(linkElement);
		}
		userNode.appendChild(whitespace(3));
		userNode.appendChild(linksElement);
		userNode.appendChild(whitespace(3));

		return true;
	}

	/**
	 * Markup for this catalog in XML format.
	 */
	public String toXml() {
		return this.serialize("users", true);
	}

	/**
	 * Markup for this catalog in XML format.
	 */
	public String exportXml() {
		return this.serialize(StringDecoder.decode(""), true);
	}

	/**
	 * Drops the key's last character when it ends with the given suffix, then tries the user-home
	 * key, then an exact key match, then the EMPTY_STRING fallback; null is returned when none
	 * applies.
	 */
	public FileInfo resolveSharedFolder(String key, FileEntry entry) {

		if (key == null) {
			return null;
		}

		if (key.endsWith(StringDecoder.decode(""))) {
			key = key.substring(0, key.length() - 1);
		}
		
		if (key.equals("SYNAMAN_USER_HOME")) {
			
			// With no user, the Throwable makes the log carry a stack trace, and the search goes
			// on through the shared folders.
			if (entry == null) {
				LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable());
			} else {
				return entry.toFileInfo();
			}
		}

		for (int i = 0; i < sharedFolders.size(); i++) {
			if (sharedFolders.get(i).resolveKey().equals(key)) {
				return sharedFolders.get(i);
			}
		}

		// The fallback is built fresh on each call and never stored. It is neither visible nor
		// writable, and its root is DirectoryManager's directory 1 made absolute.
		if (key.equals(EMPTY_STRING)) {
			FileInfo info = new FileInfo();
			info.setTimestamp(System.currentTimeMillis());
			info.setRoot(new File(DirectoryManager.getInstance().getDirectory(1)).getAbsolutePath());
			info.setKey(EMPTY_STRING);
			info.setWritable(false);
			info.setVisible(false);
			info.setName(EMPTY_STRING);
			return info;
		}
		return null;
	}

	/**
	 * Iterates the live users list; run from disposeUsersAsync's thread.
	 */
	private void disposeUsers() {
		for (FileEntry user : users) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + user.getName());
			user.dispose();
		}
	}

	/**
	 * Reloads all users and shared folders from the configuration file.
	 */
	public void reload() {
		load();
	}

	/**
	 * A missing or invalid file returns false before the lists are cleared, so the previous
	 * contents stay. prepareFile runs before the existence check.
	 */
	private boolean load() {

		String fileName = getConfigPath();
		prepareFile(fileName);

		if (!new File(fileName).exists()) {
			return false;
		}

		if (!validate(fileName)) {
			return false;
		}

		FileInfo sharedFolder;
		FileEntry user;

		// After this point any exception is caught below, which logs it and returns false, leaving
		// the lists filled only up to where it failed.
		users.clear();
		sharedFolders.clear();

		try {

			Set<String> keys = new HashSet<String>();
			Set<String> names = new HashSet<String>();

			Node sharedFoldersElement = findChild(StringDecoder.decode(""), 2);
			if(sharedFoldersElement != null){
				
			
			NodeList sharedFolderNodes = sharedFoldersElement.getChildNodes();
			for (int index = 0; index < sharedFolderNodes.getLength(); index++) {

				Node node = sharedFolderNodes.item(index);

				if (node.getNodeType() == Node.ELEMENT_NODE) {

					sharedFolder = new FileInfo();

					// An unparsable timestamp is ignored and the folder keeps FileInfo's default.
					try {
						sharedFolder.setTimestamp(Long.parseLong(getText(node, StringDecoder.decode(""))));
					} catch (NumberFormatException e2) {
						// ignore this			
					}
					sharedFolder.setRoot(getText(node, "path").trim());
					sharedFolder.setName(getText(node, SHARED_NAME_ATTR).trim());
					sharedFolder.setKey(getText(node, StringDecoder.decode("")).trim());
			
					sharedFolder.setWritable(getText(node, StringDecoder.decode("")).equals(StringDecoder.decode("")));
					sharedFolder.setVisible(getText(node, StringDecoder.decode("")).equals(StringDecoder.decode("")));

					sharedFolder.setDirectory(getText(node, "encrypted").equals(StringDecoder.decode("")));

					sharedFolder.setEnabled(getText(node, StringDecoder.decode("")).equals(StringDecoder.decode("")));

					Node serversElement = findElement(node, StringDecoder.decode(""), 2);
					if (serversElement != null) {
						NodeList serverNodes = serversElement.getChildNodes();
						
						ServerStatus server;
						
						for (int k = 0; k < serverNodes.getLength(); k++) {
							
							
							if (serverNodes.item(k).getNodeType() == Node.ELEMENT_NODE) {
								Element sNode = (Element) serverNodes.item(k);
								server = new ServerStatus();
								server.setLabel(sNode.getAttribute(StringDecoder.decode("")));
								server.setSecure(sNode.getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode("")));
								server.setActive(sNode.getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode("")));

								sharedFolder.getChildren().add(server);								
							}
						}
					}

					// No empty entries and no duplicate entries
					if (sharedFolder.getKey().trim().length() != 0 && !keys.contains(sharedFolder.getKey())) {
						sharedFolders.add(sharedFolder);
						keys.add(sharedFolder.getKey());
					}
				}
			}

			// Shared folder ends
			}

			Node usersElement = findChild("users", 2);
			if (usersElement != null) {
				NodeList userNodes = usersElement.getChildNodes();
				for (int i = 0; i < userNodes.getLength(); i++) {

					Node node = userNodes.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						// Users with a blank name are skipped entirely, links included.
						String userName = getText(node, StringDecoder.decode(""));
						if (userName.trim().length() == 0) {
							continue;
						}

						user = new FileEntry();
						user.setName(userName.trim());

						user.setEmail(getText(node, StringDecoder.decode("")).trim());
						user.setAlias(getText(node, StringDecoder.decode("")).trim());
						user.setPath(getText(node, StringDecoder.decode("")).trim());

						// A level that does not parse throws, which aborts the whole load through
						// the outer catch.
						user.setScore(Integer.parseInt(getTextOr(node, StringDecoder.decode(""), "")));
						
						user.setFlagged(getText(node, StringDecoder.decode("")).equals(StringDecoder.decode("")));
						user.setDescription(getText(node, StringDecoder.decode("")).trim());
						user.setArchived(getText(node, StringDecoder.decode("")).equals(StringDecoder.decode("")));
						user.setReadOnly(getText(node, StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
						
						// Value from the user store replaces the one read from the file
						user.setAccess(UserStore.getInstance().getLevel(user.getName()));

						if (user.getKind() == 2) {
							user.setEmail(StringDecoder.decode(""));
						}

						Node linksElement = findElement(node, StringDecoder.decode(""), 2);
						if (linksElement != null) {
							NodeList sharedNodes = linksElement.getChildNodes();
							for (int k = 0; k < sharedNodes.getLength(); k++) {

								if (sharedNodes.item(k).getNodeType() == Node.ELEMENT_NODE) {
									Element sNode = (Element) sharedNodes.item(k);

									FileLink link = new FileLink();
									link.setLabel(user.getName());
									if (sNode.hasAttribute(ALLOW_READ_ATTR)) {
										link.setReadable(sNode.getAttribute(ALLOW_READ_ATTR).equals(StringDecoder.decode("")));
									}
									if (sNode.hasAttribute(ALLOW_WRITE_ATTR)) {
										link.setWritable(sNode.getAttribute(ALLOW_WRITE_ATTR).equals(StringDecoder.decode("")));
									}
									if (sNode.hasAttribute(PERM_FLAG_ATTR)) {
										// An unparsable flags attribute becomes 1; with no flags
										// attribute the link is granted everything through
										// grantAll.
										int flag = FileUtils.parseIntOrDefault(sNode.getAttribute(PERM_FLAG_ATTR), 1);
										
										link.setFlags(flag);
									}else {
										link.grantAll();
									}
									link.setSelected(sNode.getAttribute(INCLUDE_FOLDERS_ATTR).equals(StringDecoder.decode("")));
									link.setKey(sNode.getAttribute(SHARED_NAME_ATTR));
									
									user.getLinks().add(link);
								}
							}
						}

						// Name de-duplication is case-sensitive, so first-seen wins only for exact
						// repeats.
						if (!names.contains(user.getName())) {
							
							// Users of kind 2 and the system user are loaded past the license
							// check. For others, once the limit is reached, each later user in the
							// file is removed from UserStore and not loaded.
							if(user.getKind() != 2  && !user.getName().equalsIgnoreCase(SYSTEM_USER_NAME)) {
								if(canAddUser()) {
									// At the license limit, this user is removed from the user store instead of being loaded.
									UserStore.getInstance().removeUser(user.getName());									
									continue;
								}
							}
							
							users.add(user);
							names.add(user.getName());
						}
					}
				}
			}

			Collections.sort(users);
			Collections.sort(sharedFolders);

		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		return true;

	}

	/**
	 * The file path is the server home directory path with a fixed suffix appended.
	 */
	private String getConfigPath() {
		return ServerConfig.getInstance().getHomeDirectoryPath() + StringDecoder.decode("");
	}

	public List<FileEntry> getUsers(){
		return users;
	}
	
	/**
	 * Returns user matching the name specified. Alias name is ignored.
	 * @param userName
	 * @return the matching user, or null if none
	 */
	public FileEntry findUser(String userName){
		// Case-insensitive; returns the first match, or null for a null or unknown name.
		if(userName == null){
			return null;
		}
		
		for (int i = 0; i < users.size(); i++) {
			if(users.get(i).getName().equalsIgnoreCase(userName)){
				return users.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Adds a name-only entry for each store user not yet in the catalog, with no license check,
	 * and saves only when something was added.
	 */
	public void syncUsersFromSystem() {
		String[] usernames = UserStore.getInstance().listUserNames();
		if(usernames == null) {
			return;
		}
		
		FileEntry entry = null;
		boolean needToSave = false;
		
		for (int i = 0; i < usernames.length; i++) {
			if(findUser(usernames[i]) == null) {
				entry = new FileEntry();
				entry.setName(usernames[i]);
				users.add(entry);
				needToSave = true;
			}
		}
		
		if(needToSave){
			save();
		}
	}
	
	/**
	 * Go thru user catalog and pick the user with the corresponding alias 
	 * @param aliasName
	 * @return the matching user, or null if none
	 */
	public FileEntry findUserByAlias(String aliasName){
		// Users with no alias are skipped; a null aliasName matches nobody because
		// equalsIgnoreCase(null) is false.
		for (int i = 0; i < users.size(); i++) {
			if(users.get(i).getAlias() != null && users.get(i).getAlias().equalsIgnoreCase(aliasName)){
				return users.get(i);
			}
		}
		return null;
	}
	
	
	/**
	 * Renames only the in-memory entry; UserStore is not changed and nothing is saved.
	 */
	public boolean setUserKey(String userName, String key){
		FileEntry user = findUser(userName);
		if(user == null){
			return false;
		}
		user.setName(key);
		return true;
	}

	/**
	 * Saves all shared folders and all users in XML format
	 * @return true
	 */
	public synchronized boolean save() {

		boolean succeeded = true;
		LoggingFW.log(10000, this, StringDecoder.decode("") + getConfigPath());

		document = createDocument();
		Node root = document.createElement(StringDecoder.decode(""));
		document.appendChild(root);

		Node sharedFoldersNode = document.createElement(StringDecoder.decode(""));
		for (int i = 0; i < sharedFolders.size(); i++) {
			Element sharedFolderNode = document.createElement(StringDecoder.decode(""));
			// Folders with a blank name are not written, so they are lost from the file on the
			// next load.
			if(sharedFolders.get(i).getName() == null || sharedFolders.get(i).getName().trim().length() == 0){
				continue;
			}
			writeSharedFolder(sharedFolders.get(i), sharedFolderNode);

			sharedFoldersNode.appendChild(whitespace(2));
			sharedFoldersNode.appendChild(sharedFolderNode);
			// The last entry is followed by whitespace(1) instead of whitespace(2) before the
			// parent's closing tag.
			sharedFoldersNode.appendChild(whitespace(i == sharedFolders.size() - 1 ? 1 : 2));
		}
		root.appendChild(sharedFoldersNode);
		root.appendChild(whitespace(2));

		root.appendChild(buildUsersNode());
		root.appendChild(whitespace(0));

		String path = getConfigPath();
		writeTo(path);

		return succeeded;
	}
	
	/**
	 * Writes the default user home template, unless the system is already initialized.
	 * @param f
	 */
	private void createHomeTemplate(File f){
		File oldFile = new File(ServerConfig.getInstance().getHomeDirectoryPath() + FileUtils.SEPARATOR
				+ StringDecoder.decode(""));
		
		if(!FileUtils.isSameContent(f, oldFile.getAbsolutePath())){	
			return;
		}
		
		boolean initialized = SettingsRegistry.getInstance().getBoolean(StringDecoder.decode(""));
		if(initialized){
			return;
		}

		StringBuffer contents = new StringBuffer();
		// Despite its name, TAB holds a CR LF line break, so each template line ends with "\r\n".
		String TAB = "\r\n";

		contents.append(StringDecoder.decode("")).append(TAB);
		contents.append(StringDecoder.decode("")).append(TAB);
		contents.append(StringDecoder.decode("")).append(TAB);
		contents.append(StringDecoder.decode("")).append(TAB);
		contents.append(StringDecoder.decode("")).append(TAB);
		contents.append(StringDecoder.decode("")).append(TAB);
		contents.append(StringDecoder.decode("")).append(TAB);
		contents.append(StringDecoder.decode("")).append(TAB);
		FileUtils.writeBytes(oldFile, contents.toString().getBytes());
	}


	/**
	 * Each template line names a source file and, optionally, a destination relative to the user's
	 * file. Missing sources are skipped, and an IOException logs and stops the remaining lines.
	 */
	private void copyHomeTemplate(FileEntry user){
		
		File template = new File(ServerConfig.getInstance().getHomeDirectoryPath(), USER_HOME_TEMPLATE_FILE);
		
		// If file does not exist, create a new one.
		if(!template.exists()){
			createHomeTemplate(template);
		}
		
		FileReader oFile;
		try {
			oFile = new FileReader(template);
		
			LineNumberReader lnReader = new LineNumberReader(oFile);

			String line = null;
			Tokenizer tok;
			File srcFile, destFile;
			while ((line = lnReader.readLine()) != null) {
				
				tok = new Tokenizer(line, StringDecoder.decode(""));
				srcFile = new File(tok.getToken(0));
				
				if(!srcFile.exists()){
					continue;
				}
				
				// With two tokens, the second is the destination path and its parent directories
				// are created; with one token, the source's own name is used under the user's
				// file.
				if(tok.count() >= 2){
					destFile = new File(user.getFile(), tok.getToken(1));
					destFile.getParentFile().mkdirs();
				}else{
					destFile = new File(user.getFile(), srcFile.getName());
				}
				
				FileUtils.copyFile(srcFile, destFile);
			}

			lnReader.close();
			oFile.close();

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);		
		}
		
	}
	
	/**
	 * Uses the user name as the alias as well.
	 */
	public int addUser(String email, String oldUsername, String username, String password, String duplicatePassword, int level, String homeDirectory, String realName, boolean encrypted, boolean locked) {		
		return saveUser(email, oldUsername, username, password, duplicatePassword, username, level, homeDirectory, realName, encrypted, locked);		
	}
	
	/**
	 * The store entry is added with level 1 and saved before the catalog entry exists. The home
	 * template is copied only when a home directory was given, and the catalog is saved at the
	 * end.
	 */
	private void appendUser(String email, String username, String password, String duplicatePassword, String aliasName, int level, String homeDirectory, String realName, boolean encrypted) {
		
		UserStore.getInstance().addUser(username, password, duplicatePassword, 1);
		UserStore.getInstance().save();
		
		final FileEntry user = new FileEntry();
		user.setName(username);
		user.setEmail(email);
		user.setScore(level);
		user.setAlias(aliasName);
		user.setPath(homeDirectory);
		user.setDescription(realName);
		user.setArchived(encrypted);

		if (homeDirectory != null && homeDirectory.trim().length() > 0) {
			copyHomeTemplate(user);			
		}

		users.add(user);
		save();
	}

	/**
	 * Returns true when the user count has reached the limit. The limit is raised by 1, plus 1
	 * more when the system user is present: limit 5 with the system user gives 7, so 7 users
	 * returns true. A limit of 0 returns false, and limits of 9999999 or more get no offset.
	 */
	public boolean canAddUser() {
		int limit = LicenseLimits.getInstance().getUserLimit();
		if (limit == 0){
			return false;
		}
		
		int offset = 1;
		if(containsSystemUser()) {
			offset = offset + 1;
		}
		
		if(limit < 9999999) {
			limit = limit + offset;
		}
		
		if (users.size() >= limit) {
			return true;
		}
		return false;
	}

	/**
	 * Compares names case-sensitively, unlike findUser.
	 */
	private boolean containsSystemUser() {
		for (Iterator<FileEntry> iterator = users.iterator(); iterator.hasNext();) {
			FileEntry fileEntry = (FileEntry) iterator.next();
			if(fileEntry.getName().equals(SYSTEM_USER_NAME)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts links across all users whose key equals the name exactly.
	 */
	public int countSharesNamed(String sharedName) {
		int count = 0;
		for (int i = 0; i < users.size(); i++) {
			for (int j = 0; j < users.get(i).getLinks().size(); j++) {
				if(users.get(i).getLinks().get(j).getKey().equals(sharedName)) {
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * Gives each user with a blank path a home under userHomeRoot and copies the template into it;
	 * when no root is set, the path stays empty. Returns how many users were changed, and does not
	 * save.
	 */
	public int assignMissingHomes() {
		int count = 0;
		for (int i = 0; i < users.size(); i++) {
			if(users.get(i).getPath() == null || users.get(i).getPath().trim().length() == 0) {
				
				users.get(i).setPath(resolveUserHome(users.get(i).getName(), true));
				copyHomeTemplate(users.get(i));
				
				count++;
			}
		}
		return count;
		
	}
	
	/**
	 * Users with a blank name are skipped; the last entry gets the shorter trailing whitespace.
	 */
	private Node buildUsersNode() {

		Node usersNode = document.createElement("users");
		
		for (int j = 0; j < users.size(); j++) {

			// Skip entries without a user name.
			if(users.get(j).getName() == null || users.get(j).getName().trim().length() == 0){
				continue;
			}

			Element userElement = document.createElement("user");
			writeUser(users.get(j), userElement);

			usersNode.appendChild(whitespace(2));
			usersNode.appendChild(userElement);
			usersNode.appendChild(whitespace(j == users.size() - 1 ? 1 : 2));
		}

		return usersNode;
	}

	/**
	 * Returns the absolute path of userName under the userHomeRoot setting, or EMPTY_STRING when
	 * that setting is blank. A failed mkdirs is only logged, and the path is still returned.
	 */
	public String resolveUserHome(String userName, boolean create) {
		String root = SettingsRegistry.getInstance().getString("userHomeRoot");
		if (root.trim().length() > 0) {
			File file = new File(root, userName);
			if (create && !file.exists() && !file.mkdirs()) {	
				LoggingFW.log(40000, this, StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("") + userName);
			}
			LoggingFW.log(10000, USER_MANAGER_TAG, StringDecoder.decode("") + file.getAbsolutePath());
			return file.getAbsolutePath();
		}
		LoggingFW.log(10000, USER_MANAGER_TAG, StringDecoder.decode(""));
		return EMPTY_STRING;
	}

	/**
	 * Tells whether the given shared folder is encrypted. For the user home the user's own setting is used.
	 */
	public boolean isEncrypted(String sharedName, String username) {
		// For ordinary shared folders the answer is the folder's isDirectory value, which is
		// stored as "encrypted"; an unknown folder logs and returns false.
		if (!sharedName.equalsIgnoreCase("SYNAMAN_USER_HOME") && !sharedName.equalsIgnoreCase(StringDecoder.decode(""))) {
			FileInfo info = getSharedFolder(sharedName, username);
			if (info != null) {
				return info.isDirectory();
			}
			LoggingFW.log(30000, this, StringDecoder.decode("") + sharedName + StringDecoder.decode("") + username);
			return false;
		}
		// For the user-home names the user's own isArchived flag is used, which saveUser sets from
		// its encrypted argument.
		FileEntry user = findUser(username);
		if (user != null) {
			return user.isArchived();
		}
		LoggingFW.log(30000, this, StringDecoder.decode("") + username + StringDecoder.decode(""));
		return false;
	}
	

	/**
	 * Starts a new thread on every call, and the thread names itself before disposing the users.
	 */
	public void disposeUsersAsync(){
		Runnable task = new Runnable() {
			
			@Override
			public void run() {		
				Thread.currentThread().setName(StringDecoder.decode(""));
				disposeUsers();
			}
		};
		new Thread(task).start();
	}	
 
}
