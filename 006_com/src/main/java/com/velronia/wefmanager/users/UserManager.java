/*
 * Keeps the in-memory lists of users and shared folders, loads them from an XML file in the
 * configuration folder, writes them back, and keeps them in step with the accounts held by the
 * security configuration. A single lazily created instance loads the file in its constructor. It
 * then adds a bare entry for each security account that the XML lacks, and saves if it added any.
 * Callers change the shared lists through the add, modify and remove methods. Several of these
 * call save(), which rebuilds the whole DOM from the lists and writes it with a backup;
 * removeFolder, alterUserName, associateFolderToUser and addSharedFolder change memory only.
 * Folder lookups turn special keys, such as the user-home key, the quick-share key and the empty
 * key, into per-user or newly built folder holders. Disk-usage scans run on background threads
 * over the same lists.
 */
package com.velronia.wefmanager.users;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.lookup.XmlConfigDocument;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.util.AppPaths;
import com.velronia.wefmanager.util.LicenseManager2;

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

public class UserManager extends XmlConfigDocument {
	/**
	 * Read from a system property with a fallback default. A user with this login does not count
	 * against the licensed user limit, and its folder mappings are copied to each newly created
	 * user.
	 */
	public static final String templateUserName = System.getProperty(StringDecoder.d(""), StringDecoder.d(""));

	private static final String quotaTag = "quota";
	private static final String recyclingBinEnabledTag = "recyclingBinEnabled";
	private static final String acDaysTag = "acDays";
	private static final String createdOnTag = "createdOn";
	public static final String MOUNTING_POINT_FOR_TMP4SMTP = "";
	private static final String includeFoldersTag = "includeFolders";
	private static final String allowWriteTag = "allowWrite";
	private static final String allowReadTag = "allowRead";
	private static final String notificationsTag = "notifications";
	private static final String encryptedTag = "encrypted";
	private static final String pkNameTag = "pkName";
	private static final String sharedFoldersTag = "sharedFolders";
	private static final String sharedNameTag = "sharedName";
	private static final String permFlagTag = "permFlag";
	private static final String pathTag = "path";
	private static final String publicReadTag = "publicRead";
	private static final String publicWriteTag = "publicWrite";
	private static final String userManagerName = "UserManager";
	private static final String homeTemplateFileName = "UserHomeTemplate.txt";

	/**
	 * Created in the constructor before the first load. getUsers hands out this same list, so
	 * callers see and change the live data.
	 */
	private List<UserHolder> users; 
	
	/**
	 * Sorted after each load and after each addSharedFolder; getFolders returns this live list.
	 */
	private List<FolderHolder> folders =  new ArrayList<FolderHolder>();
	private static UserManager instance = null;
	
	/**
	 * First strips the mapping to this folder key from every user, then drops the first folder
	 * whose key matches exactly. Returns whether a folder entry was removed. The user mappings are
	 * gone even when it returns false. Nothing is saved here.
	 */
	public boolean removeFolder(String sharedNamePk) {
		int i = 0;
		// Remove from every user first


		for (; i < users.size(); i ++) {
			List<UserFolder> a = users.get(i).getFolderMappings();
			// Walks backwards so that a removal does not skip an entry. If indexes 1 and 2 both
			// match, removing index 1 shifts the old index 2 down to 1, where a forward loop would
			// already be past it.
			for (int j = a.size() - 1; j >= 0; j --) {
				if (a.get(j).getSharedFolderNamePk().equals(sharedNamePk)) 
					a.remove(j);
			}
		}

		// Now remove from the shared folder list
		for (i = 0; i < folders.size(); i ++) {
			if (folders.get(i).getPkNameNeverNull().equals(sharedNamePk)) {
				// Returning at the first hit is enough after a load, because loadConfigFile keeps
				// only one folder per key.
				folders.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Same as the full version, with the new login used as the e-mail address.
	 */
	public int addOrModifyUser(String fullName, String oldLogin, String newLogin, String password, String name, 
			int browserType, String homePath, String quota, boolean hfEncrypted, boolean recyclingBinEnabled, int autoCleanDays) {
		return addOrModifyUser(fullName, oldLogin, newLogin, password, name, newLogin, browserType, homePath, quota, hfEncrypted, recyclingBinEnabled, autoCleanDays);
	}

	/**
	 * Returns false and leaves both lists untouched when the file is missing or cannot be read.
	 * Otherwise it clears both lists and rebuilds them: folders first, then users. Any exception
	 * during the rebuild is logged and gives false, with the lists left holding whatever was added
	 * so far.
	 */
	private boolean loadConfigFile() {
		// Runs before the existence check, so a restored backup can stand in for a missing file.
		restoreLastBackup(getConfigFilePath());
		if (!new File(getConfigFilePath()).exists()) 
			return false;
		if (!readConfigFile(getConfigFilePath()))
			return false;

		// The license status computed here decides only whether folder quotas are read back from
		// the file; below the threshold a folder keeps its default quota.
		boolean b = new LicenseManager2().evaluateLicenseStatus(true) >= 3;
		
		// The lists are cleared only after the file has been read, so a failed read does not empty
		// them.
		users.clear();
		folders.clear();
		
		try {
			int i, j;
			FolderHolder fh;
			UserHolder uh; 

			// check for duplicates
			Set<String> folderNameSet = new HashSet<String>();
			Set<String> userLoginSet = new HashSet<String>();	

	
			Node node = goDeepAndGetElementNode(sharedFoldersTag, 2);
			if (node != null) {
				Node imNode, e;
				NodeList nl, nlImchildren = node.getChildNodes();
				for (i = 0; i < nlImchildren.getLength(); i ++) {
					imNode = nlImchildren.item(i);
					if (imNode.getNodeType() == Node.ELEMENT_NODE) {

						fh = new FolderHolder();
						// A missing or non-numeric creation time is ignored and leaves the
						// holder's default.
						try {
							fh.setCreatedOn(Long.parseLong(getEmbeddedNodeValue(imNode, createdOnTag)));
						} catch (NumberFormatException nfe) {
							// Ignore
						}
						fh.setPath(getEmbeddedNodeValue(imNode, pathTag).trim());
						fh.setSharedName(getEmbeddedNodeValue(imNode, sharedNameTag).trim());
						fh.setPkName(getEmbeddedNodeValue(imNode, pkNameTag).trim());
						// Each of these flags is true only when the stored text equals one fixed
						// literal; any other text, including an empty string, gives false.
						fh.setPublicRead(getEmbeddedNodeValue(imNode, publicReadTag).equals(StringDecoder.d("")));
						fh.setPublicWrite(getEmbeddedNodeValue(imNode, publicWriteTag).equals(StringDecoder.d("")));
						fh.setEncrypted(getEmbeddedNodeValue(imNode, encryptedTag).equals(StringDecoder.d("")));
						fh.setRecyclingBinEnabled(getEmbeddedNodeValue(imNode, recyclingBinEnabledTag).equals(StringDecoder.d("")));
						if (b)
							fh.setQuotaAndDiskUsage(getEmbeddedNodeValue(imNode, quotaTag));
						
						// Load notifications
						Node nodeNotifications = goDeepAndGetElementNode(imNode, notificationsTag, 2);
						if (nodeNotifications != null) {
							nl = nodeNotifications.getChildNodes();
							for (j = 0; j < nl.getLength(); j ++) {
								e = nl.item(j);
								if (e.getNodeType() == Node.ELEMENT_NODE) {
									Element e2 = (Element) e;
									NotificationBean notificationBean = new NotificationBean();
									notificationBean.setEmail(e2.getAttribute("email"));
									notificationBean.setDownload(e2.getAttribute(StringDecoder.d("")).equals(StringDecoder.d("")));
									notificationBean.setUpload(e2.getAttribute(StringDecoder.d("")).equals(StringDecoder.d("")));

									fh.getNotifications().add(notificationBean);
								}
							}
						}
						
						
						// Double check there is a folder name and continue
						if (fh.getPkName().trim().length() != 0 && !folderNameSet.contains(fh.getPkName())) {
							folders.add(fh);
							folderNameSet.add(fh.getPkName());
						}
					}
				}
			}

			node = goDeepAndGetElementNode("users", 2);
			if (node != null) {
				Node imNode, e;
				NodeList nl, nlImchildren = node.getChildNodes();
				for (i = 0; i < nlImchildren.getLength(); i ++) {
					imNode = nlImchildren.item(i);
					if (imNode.getNodeType() == Node.ELEMENT_NODE) {
						String s;
						// Entries without a login are skipped entirely, not stored as blank users.
						if ((s = getEmbeddedNodeValue(imNode, StringDecoder.d(""))).trim().length() == 0)
							continue;
						uh = new UserHolder();
						uh.setLogin(s.trim()) ;
						uh.setFullName(getEmbeddedNodeValue(imNode, StringDecoder.d("")).trim());
						uh.setEmail(getEmbeddedNodeValue(imNode, "email").trim());
						uh.setHomePath(getEmbeddedNodeValue(imNode, StringDecoder.d("")).trim());
						// A missing value defaults to "0". Non-numeric text throws
						// NumberFormatException, which reaches the outer catch and aborts the rest
						// of the load.
						uh.setBrowserType(Integer.parseInt(getEmbeddedNodeValue(imNode, StringDecoder.d(""), String.valueOf(0))));
						uh.setPlex(getEmbeddedNodeValue(imNode, StringDecoder.d("")).equals(StringDecoder.d("")));
						uh.setQuota(getEmbeddedNodeValue(imNode, quotaTag).trim());
						uh.setHfEncrypted(getEmbeddedNodeValue(imNode, StringDecoder.d("")).equals(StringDecoder.d("")));
						uh.setRecyclingBinEnabled(getEmbeddedNodeValue(imNode, recyclingBinEnabledTag).equalsIgnoreCase(StringDecoder.d("")));
						// The level comes from the security configuration, not from the XML. The
						// checks below therefore depend on that configuration already being
						// loaded.
						uh.setLevel(com.velronia.sradef.config.SecurityManager.getInstance().getUserLevel(uh.getLogin()));
						uh.setAutoCleanDays(getEmbeddedNodeValueInt(imNode, acDaysTag, 0));
						// Users at level 2 always get a fixed full name, whatever the file holds.
						if (uh.getLevel() == 2)
							uh.setFullName(StringDecoder.d(""));

						Node nodeUserFolderMappings = goDeepAndGetElementNode(imNode, StringDecoder.d(""), 2);
						if (nodeUserFolderMappings != null) {
							nl = nodeUserFolderMappings.getChildNodes();
							for (j = 0; j < nl.getLength(); j ++) {
								e = nl.item(j);
								if (e.getNodeType() == Node.ELEMENT_NODE) {
									Element e2 = (Element) e;
									UserFolder uf = new UserFolder();
									uf.setUserLogin(uh.getLogin());
									if (e2.hasAttribute(allowReadTag))
										uf.setAllowRead(e2.getAttribute(allowReadTag).equals(StringDecoder.d("")));
									if (e2.hasAttribute(allowWriteTag))
										uf.setAllowWrite(e2.getAttribute(allowWriteTag).equals(StringDecoder.d("")));
									
									// An explicit permFlag attribute wins, falling back to 1 if it
									// does not parse. Without it, the flag is derived from the
									// older read/write attributes set just above.
									if (e2.hasAttribute(permFlagTag))
										uf.setPermFlag(FileUtils.parseIntOrDefault(e2.getAttribute(permFlagTag), 1) );
									else
										uf.initialFlagFromOlderValues();
									
									uf.setIncludeFolders(e2.getAttribute(includeFoldersTag).equals(StringDecoder.d("")));
									uf.setSharedFolderNamePk(e2.getAttribute(sharedNameTag));
									uh.getFolderMappings().add(uf);
								}
							}
						}

						// Once the licensed user limit is reached, users that are neither admins (level 2) nor the
						// template user are removed from the security configuration instead of being loaded.
						if (!userLoginSet.contains(uh.getLogin())) {
							// isMaxUsersReached counts only users added so far, so the limit
							// applies in file order. With a licensed count of 5 and no template
							// user loaded yet, the limit is 6: the first six ordinary users load,
							// and the seventh is deleted from the security configuration.
							if (uh.getLevel() == 2 || uh.getLogin().equalsIgnoreCase(templateUserName) || 
									(!isMaxUsersReached())) {
								users.add(uh);
								userLoginSet.add(uh.getLogin());
							} else {
								com.velronia.sradef.config.SecurityManager.getInstance().removeUser(uh.getLogin());
							}
						}
					}
				}
			}	
			// Sorting uses the holders' own natural ordering.
			Collections.sort(users);
			Collections.sort(folders);
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
	}		

	public List<FolderHolder> getFolders() {
		return folders;
	}

	/**
	 * Compares exactly, unlike fetchUserByLogin, so a template user stored in a different case is
	 * not counted as an extra slot.
	 */
	private boolean hasTemplateUser() {
		for (UserHolder uh : users) {
			if (uh.getLogin().equals(templateUserName)) 
				return true;
		}
		return false;
	}

	/**
	 * Copies `from` into a fixed file in the configuration folder and stops if that copy fails. It
	 * also stops when a configuration flag is set. Otherwise it overwrites the copy with fixed
	 * lines.
	 */
	private void createTemplateFile(File from) {
		File to = new File (StaticConfig.getInstance().getConfigFolder() + FileUtils.SEPARATOR + StringDecoder.d(""));
		if (!FileUtils.copyFile(from, to.getAbsolutePath()))
			return;
		if (AppConfig.getInstance().getBooleanValue(StringDecoder.d(""))) {
			return;
		}
		
		StringBuffer s = new StringBuffer();
		// Lines end in CRLF; copyTemplateToHome reads them with readLine, which accepts that
		// ending.
		String newLine = "\r\n";
		s.append(StringDecoder.d("")).append(newLine);
		s.append(StringDecoder.d("")).append(newLine);
		s.append(StringDecoder.d("")).append(newLine);
		s.append(StringDecoder.d("")).append(newLine);
		s.append(StringDecoder.d("")).append(newLine);
		s.append(StringDecoder.d("")).append(newLine);
		s.append(StringDecoder.d("")).append(newLine);
		s.append(StringDecoder.d("")).append(newLine);
	    FileUtils.writeBytes(to, s.toString().getBytes()); 		
		
	}

	/**
	 * Finds the user case-insensitively and renames it in memory only. The security configuration
	 * and the XML file are not updated.
	 */
	public boolean alterUserName(String oldName, String newName) {
		UserHolder  uh = fetchUserByLogin(oldName);
		if (uh == null)
			return false;
		uh.setLogin(newName);
		return true;
	}

	/**
	 * Serialises the folder section of the current DOM, which reflects the last save or load, not
	 * unsaved in-memory changes.
	 */
	public String getFoldersXml() {
		return getDeeperXml(sharedFoldersTag, true);
	}

	private String getConfigFilePath() {
		return StaticConfig.getInstance().getConfigFolder() + StringDecoder.d("");
	}

	/**
	 * Resolves the login to a user so that the user-home key can map to that user's home.
	 */
	public FolderHolder fetchFolderByPk(String sharednamePk, String userLogin) {
		return fetchFolderByPk(sharednamePk, fetchUserByLogin(userLogin));
	}
	/**
	 * Resolves the user from the current request, then looks up the folder as in the login
	 * overload.
	 */
	public FolderHolder fetchFolderByPk(String sharednamePk, HttpServletRequest request) {
		return fetchFolderByPk(sharednamePk, new SynaManUserIdentifier().getUserCurrentUserId(request));
	}
	
	/**
	 * Returns null on success and a non-null message when the user or the folder is not found. It
	 * updates the read and write flags on an existing mapping for that folder or appends a new
	 * one, without saving.
	 */
	public String associateFolderToUser(String userLogin, String sharedNamePk, boolean isAllowRead, boolean isAllowWrite) {
		UserHolder uh = fetchUserByLogin(userLogin);
		FolderHolder fh = fetchFolderByPk(sharedNamePk, uh);
		UserFolder uf = null;

		// fetchFolderByPk above has already run with a possibly null user; it handles that case by
		// logging and falling back to the list search.
		if (uh == null)
			return StringDecoder.d("");
		if (fh == null)
			return StringDecoder.d("");

		for (int i = 0; i < uh.getFolderMappings().size(); i ++) {
			if (uh.getFolderMappings().get(i).getSharedFolderNamePk().equals(fh.getPkNameNeverNull())) {
				uf = uh.getFolderMappings().get(i);
				break;
			}
		}

		if (uf == null) {
			uf = new UserFolder();
			uh.getFolderMappings().add(uf);
		}
		uf.setAllowRead(isAllowRead);
		uf.setAllowWrite(isAllowWrite);
		return null;	
	}

	/**
	 * Matches the login exactly and removes only the first match. With isUpdateConfig, the XML is
	 * saved first, then the account is removed from the security configuration and that
	 * configuration is saved. Returns false, with nothing saved, when no user matches.
	 */
	public boolean removeUser(String login, boolean isUpdateConfig) {
		for (int i = 0; i < users.size(); i ++) {
			if (users.get(i).getLogin().equals(login)) {
				users.remove(i);
				if (isUpdateConfig) {
					save();
					com.velronia.sradef.config.SecurityManager.getInstance().removeUser(login);
					com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces the shared document field with a freshly built DOM, so the XML getters afterwards
	 * reflect exactly what was written. Folders with a blank shared name are left out of the file.
	 * The method returns true in every case.
	 */
	public synchronized boolean save() {
		boolean status = true;
		LoggingFW.log(10000, this, StringDecoder.d("")+getConfigFilePath());
		document = createNewDocument();
		Node main =  document.createElement(StringDecoder.d(""));
		document.appendChild(main);
		Node sharedFolders = document.createElement(sharedFoldersTag);
		Element sharedFolder = null;
		
		for (int i = 0; i < folders.size(); i ++) {
			sharedFolder = document.createElement(StringDecoder.d(""));
			if (folders.get(i).getSharedName() == null || folders.get(i).getSharedName().trim().length() == 0) 
				continue;
			writeFolderElement(folders.get(i), sharedFolder);
			// Padding at level 2 comes before each folder. After the last folder, level 1 is used
			// instead, the level of the enclosing element.
			sharedFolders.appendChild(extraPadding(2));
			sharedFolders.appendChild(sharedFolder);
			sharedFolders.appendChild(extraPadding(i == folders.size() - 1? 1 : 2));

		}
		main.appendChild(sharedFolders);
		main.appendChild(extraPadding(2));
		main.appendChild(createUsersNode());	

		// Has to be the last one
		main.appendChild(extraPadding(0));
		// Writes through the backup-aware save, the counterpart of restoreLastBackup in
		// loadConfigFile.
		saveDocumentWithBackup(getConfigFilePath());
		return status;
	}

	/**
	 * 
	 * @return	number of users who have been assigned a home directory
	 */
	public int assignHomeDirectoryToEveryUser() {
		int j = 0;
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).getHomePath() == null || users.get(i).getHomePath().trim().length() == 0) {
				users.get(i).setHomePath(calculateHomeDirectoryPath(users.get(i).getLogin(), true));
				j ++;
				copyTemplateToHome(users.get(i));
			}
		}
		return j;
	}
	
	/**
	 * This method will look for a file (UserHomeTemplate.txt) that to be used as a template for each user's home
	 * directory.  The file content contains something like this:  c:/folders/AABB|sub1/sub2/my.doc
	 * 
	 * @param uh
	 */
	private void copyTemplateToHome(UserHolder uh) {
		
		// Put the template file in place (if it does not already present).
		File templateFile = new File(StaticConfig.getInstance().getConfigFolder(), homeTemplateFileName);
		// A missing template is handed to createTemplateFile before reading, so the loop below has
		// a file to open.
		if (!templateFile.exists()) 
			createTemplateFile(templateFile);
			
		
		try {
			FileReader  fr = new FileReader(templateFile);
			LineNumberReader  lnr= new LineNumberReader (fr);
			File fileFrom, fileTo;
			Tokenizer t;
			// Each line holds a source path, then optionally "|" and a target relative to the
			// user's home. Lines whose source does not exist are skipped. With the javadoc
			// example, the source c:/folders/AABB is copied to <home>/sub1/sub2/my.doc after
			// creating sub1/sub2; a line without "|" copies the source under its own name into the
			// home root.
			for (String s = lnr.readLine(); s != null; s = lnr.readLine()) { 
				t = new Tokenizer(s, "|");
				fileFrom = new File(t.getToken(0));
				if (!fileFrom.exists())
					continue;
				
				if (t.countTokens() >= 2) {
					fileTo = new File(uh.getHomeDirectory(), t.getToken(1));
					fileTo.getParentFile().mkdirs();
				} else
					fileTo = new File(uh.getHomeDirectory(), fileFrom.getName());
				
				FileUtils.copyFileOrDirectory(fileFrom, fileTo);
				
			}
			lnr.close();
			fr.close();
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * Compares keys case-insensitively and resolves no special keys, unlike fetchFolderByPk.
	 */
	public FolderHolder getFolderByName(String sharedNamePk) {
		for (int i = 0; i < folders.size(); i ++) 
			if (folders.get(i).getPkNameNeverNull().equalsIgnoreCase(sharedNamePk))
				return folders.get(i);
		return null;
	}

	/**
	 * Builds a new list, so callers may change it without touching the stored folders.
	 */
	public List<FolderHolder> getPublicFolders() {
		List<FolderHolder> a = new ArrayList<FolderHolder>();
		for (int i = 0; i < folders.size(); i ++) 
			if (folders.get(i).isPublicRead() || folders.get(i).isPublicWrite()) 
				a.add(folders.get(i));
		return a;
	}

	/**
	 * Starts a new thread on each call and does not wait for it; the scan runs concurrently with
	 * any changes to the folder list.
	 */
	public void calculateDiskUsageForEveryFolder() {
		Runnable r = new Runnable() {
			public void run() {
				Thread.currentThread().setName(StringDecoder.d(""));
				computeDiskUsageForFolders();
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Copies all folder mappings that exist for one user (typically the template user) to another user.
	 * 
	 * @param	fromLogin		from user
	 * @param	toLogin			to user
	 * @return	true if successful and false otherwise
	 *
	 */
	private boolean copyFolderMappings(String fromLogin, String toLogin) {
		// Returns false when either login is null, when both name the same user ignoring case, or
		// when either user is missing. Otherwise it returns true, even if nothing was copied.
		if (fromLogin == null || toLogin == null || fromLogin.equalsIgnoreCase(toLogin))
			return false;
			
		UserHolder uhFrom = fetchUserByLogin(fromLogin);
		UserHolder uhTo = fetchUserByLogin(toLogin);
		if (uhFrom == null || uhTo == null)
			return false;
		for (UserFolder sf : uhFrom.getFolderMappings()) {
			
			// The lookup uses the source user, so a user-home mapping resolves to the source
			// user's home holder. Mappings whose folder cannot be resolved are skipped.
			FolderHolder fh = UserManager.getInstance().fetchFolderByPk(sf.getSharedFolderNamePk(), uhFrom);
			if (fh == null)
				continue;
			
			uhTo.addFolder(fh, sf.isAllowRead(), sf.isAllowWrite(), sf.isIncludeFolders(), 
					sf.isAllowCopyPaste(), sf.isAllowDelete(), sf.isAllowNewFolder(), sf.isAllowRename(), sf.isAllowZipUnzip());
		
		}
		return true;
	}
	
	
	/**
	 * Builds the path from the userHomeRoot setting: a root of "/data/homes" and userID "ann" give
	 * the absolute path of /data/homes/ann. A failed mkdirs is only logged and the path is still
	 * returned. A blank root gives "".
	 */
	public String calculateHomeDirectoryPath(String userID, boolean createIfNotExists) {
		String stringValue = AppConfig.getInstance().getStringValue("userHomeRoot");
		if (stringValue.trim().length() > 0) {
			File f = new File(stringValue, userID);
			if (createIfNotExists && !f.exists()) {
				if (!f.mkdirs()) {
					LoggingFW.log(40000, this, StringDecoder.d("")+f.getAbsolutePath()+StringDecoder.d("")+userID);
				}
			}
			LoggingFW.log(10000, userManagerName, StringDecoder.d("")+f.getAbsolutePath());
			return f.getAbsolutePath();
		}
		LoggingFW.log(10000, userManagerName, StringDecoder.d(""));
		return "";
	}

	/**
	 * Case-insensitive key match; a folder counts as public if either public read or public write
	 * is set.
	 */
	public boolean isPublicFolder(String sharedNamePk) {
		for (int i = 0; i < folders.size(); i ++)
			if (folders.get(i).getPkNameNeverNull().equalsIgnoreCase(sharedNamePk)
					&& (folders.get(i).isPublicRead() || folders.get(i).isPublicWrite()))
				return true;
		return false;
	}

	/**
	 * Users with a blank login are left out, and the padding follows the same rule as the folder
	 * list in save.
	 */
	private Node createUsersNode() {
		Node users_n = document.createElement("users");
		Element e = null;
		for (int i = 0; i < users.size(); i ++) {
			if (users.get(i).getLogin() == null || users.get(i).getLogin().trim().length() == 0)
				continue;
			e = document.createElement("user");
			writeUserElement(users.get(i), e);
			users_n.appendChild(extraPadding(2));
			users_n.appendChild(e);
			users_n.appendChild(extraPadding(i == users.size() - 1? 1 : 2));
		}
		return users_n;
	}

	public List<UserHolder> getUsers() {
		return users;
	}	

	/**
	 * Resolution order: strip a fixed trailing marker by dropping the key's last character, then
	 * try the user-home key, then an exact match against stored folders, then the empty and
	 * quick-share keys. The last two build a new holder on each call, which is not added to the
	 * folder list. Returns null for null or unknown keys.
	 */
	public FolderHolder fetchFolderByPk(String sharedNamePk, UserHolder uh) {
		if (sharedNamePk == null)
			return null;
		
		if (sharedNamePk.endsWith(StringDecoder.d("")))
			sharedNamePk = sharedNamePk.substring(0, sharedNamePk.length() - 1);
		
		// With a null user this only logs with a stack trace, then falls through to the normal
		// search.
		if (sharedNamePk.equals("SYNAMAN_USER_HOME")) {
			if (uh != null)
				return uh.getFolderHolderForHome();

			LoggingFW.log(40000, this, StringDecoder.d(""), new Throwable());
		}
		
		for (int i = 0; i < folders.size(); i ++) {
			if (folders.get(i).getPkNameNeverNull().equals(sharedNamePk))
				return folders.get(i);
		}

		if (sharedNamePk.equals("")) { 
			FolderHolder fh = new FolderHolder();
			fh.setCreatedOn(System.currentTimeMillis());
			fh.setPath(new File(AppPaths.getInstance().getPath(1)).getAbsolutePath());
			fh.setPkName("");
			fh.setPublicRead(false);
			fh.setPublicWrite(false);
			fh.setSharedName("");
			return fh;
		} else if (sharedNamePk.equals("QUICK_SHARE_MP")) {
			FolderHolder fh = new FolderHolder();
			fh.setCreatedOn(System.currentTimeMillis());
			fh.setPath(AppPaths.getInstance().getFile(3).getAbsolutePath());
			fh.setPkName("QUICK_SHARE_MP");
			fh.setPublicRead(false);
			fh.setPublicWrite(false);
			fh.setSharedName("QUICK_SHARE_MP");
			return fh;
		}
		return null;
	}


	/**
	 * The load result is discarded. A missing or unreadable file keeps the current lists.
	 */
	public void reloadXML() {
		loadConfigFile(); // Will load from Backup file or XML file		
	}
	
	/**
	 * The limit is the licensed count plus one extra, plus one more when the template user exists.
	 * With 10 licensed users and a template user the limit is 12, so a 12th stored user makes this
	 * true. A count of 0 never limits, and counts of 9999999 or more are used without extras.
	 */
	public boolean isMaxUsersReached() {

		int maxUsers = LicBean.getInstance().getUserCount();
		
		// 0 means unlimited users
			if (maxUsers == 0)
				return false;
		
		int extra = 1;  // One for the supervisor user
		if (hasTemplateUser())  // An extra one on top for Template user
			extra ++;
		if (maxUsers < 9999999)  // 9999999 and above means unlimited
			maxUsers += extra;
		if (users.size() >= maxUsers)
			return true;
		return false;
	}



	/**
	 * ensureIntegrity runs even when the load failed. Any accounts in the security configuration
	 * then become bare users, and save writes them out.
	 */
	private UserManager() { // This is a singleton
		users = new ArrayList<UserHolder>();
		loadConfigFile();			
		ensureIntegrity();
	}

	private void computeDiskUsageForFolders() {
		for (FolderHolder sf : folders)
			sf.computeDiskUsageIfNecessary(false);
	}

	public String getUsersXml() {
		return getDeeperXml("users", true);
	}

	/**
	 * Registers the account in the security configuration at level 1 and saves that configuration
	 * before building the holder. The home template is copied only when a home path is given, and
	 * the XML is saved last.
	 */
	private void addNewUser(String fullName, String login, String password, String name, String email, 
			int browserType, String homePath, String quota, boolean hfEncrypted) {
	
		com.velronia.sradef.config.SecurityManager.getInstance().addUser(login, password, name, 1); 
		com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
		
		UserHolder uh = new UserHolder(); 
		uh.setLogin(login);
		uh.setFullName(fullName);
		uh.setBrowserType(browserType);
		uh.setEmail(email);
		uh.setHomePath(homePath);
		uh.setQuota(quota);
		uh.setHfEncrypted(hfEncrypted);
		
		if (homePath != null && homePath.trim().length() > 0) 
			copyTemplateToHome(uh);
		
		users.add(uh);			
		save();
	}

	/**
	 * Writes the folder's fields as child elements in a fixed order. Booleans are written as
	 * "true" or "false" through string concatenation.
	 */
	private boolean writeFolderElement(FolderHolder sf, Node folder_e) {
		Element e = document.createElement(pkNameTag);
		e.appendChild(document.createTextNode(sf.getPkNameNeverNull()));
		folder_e.appendChild(extraPadding(3));
		folder_e.appendChild(e);

		e = document.createElement(sharedNameTag);
		e.appendChild(document.createTextNode(sf.getSharedName()));
		folder_e.appendChild(extraPadding(3));
		folder_e.appendChild(e);

		e = document.createElement(pathTag);
		e.appendChild(document.createTextNode(sf.getPath()));
		folder_e.appendChild(extraPadding(3));
		folder_e.appendChild(e);

		e = document.createElement(publicReadTag);
		e.appendChild(document.createTextNode(sf.isPublicRead() + ""));
		folder_e.appendChild(extraPadding(3));
		folder_e.appendChild(e);

		e = document.createElement(publicWriteTag);
		e.appendChild(document.createTextNode(sf.isPublicWrite() + ""));
		folder_e.appendChild(extraPadding(3));
		folder_e.appendChild(e);


		e = document.createElement(createdOnTag);
		e.appendChild(document.createTextNode(sf.getCreatedOn() + ""));
		folder_e.appendChild(extraPadding(3));
		folder_e.appendChild(e);

		e = document.createElement(encryptedTag);
		e.appendChild(document.createTextNode(sf.isEncrypted() + ""));
		folder_e.appendChild(extraPadding(3));
		folder_e.appendChild(e);
		
		e = document.createElement(recyclingBinEnabledTag);
		e.appendChild(document.createTextNode(sf.isRecyclingBinEnabled() + ""));
		folder_e.appendChild(extraPadding(3));
		folder_e.appendChild(e);
		
		e = document.createElement(quotaTag);
		// Written from getQuotaAndDiskUsage; loadConfigFile reads it back only when the license
		// check passes.
		e.appendChild(document.createTextNode(sf.getQuotaAndDiskUsage() + ""));
		folder_e.appendChild(extraPadding(3));
		folder_e.appendChild(e);
		
		Element sn_e;
		Node  notifications = document.createElement(notificationsTag);
		// Each notification becomes an element carrying the e-mail address and the upload and
		// download flags as attributes.
		for (int i = 0; i < sf.getNotifications().size(); i ++) {
			sn_e = document.createElement(StringDecoder.d(""));
			sn_e.setAttribute("email", sf.getNotifications().get(i).getEmail());
			sn_e.setAttribute(StringDecoder.d(""), sf.getNotifications().get(i).isUpload() + "");
			sn_e.setAttribute(StringDecoder.d(""), sf.getNotifications().get(i).isDownload() + "");
			
			notifications.appendChild(extraPadding(4));
			notifications.appendChild(sn_e);
			notifications.appendChild(extraPadding(3));
		}
		folder_e.appendChild(extraPadding(3));
		folder_e.appendChild(notifications);
		
		folder_e.appendChild(extraPadding(2));
		return false;
	}

	/**
	 * 
	 * @param sharednamePk			Unique identifier
	 * @param pathRelativeOrFull	Path of the folder
	 * @param publicRead			Allow publicly read or not
	 * @param publicWrite			Allow publicly write or not
	 * @param isEncrypted           Folder encrypted or not (ignored unless at-rest encryption is enabled)
	 * @param recyclingBinEnabled	Has recycling bin or not
	 */
	public void addSharedFolder(String sharednamePk, String pathRelativeOrFull, boolean publicRead, boolean publicWrite, boolean isEncrypted, boolean recyclingBinEnabled) {		
		// Encryption is forced off unless at-rest encryption is enabled. No duplicate-key check is
		// made, and nothing is saved.
		if (!AppConfig.getInstance().getBooleanValue("atRestEncryption"))
			isEncrypted = false;
		
		folders.add(new FolderHolder(sharednamePk, pathRelativeOrFull, publicRead, publicWrite, isEncrypted, recyclingBinEnabled));
		Collections.sort(folders); // to make sure the new folder is at correct sort order
	}

	/**
	 * The first call constructs the instance, which loads the file and may save it.
	 */
	public static UserManager getInstance() {
		if (instance == null) 
			instance = new UserManager();
		return instance;
	}

	/**
	 * Counts mappings, not distinct users, by exact key; a user with two mappings to the same key
	 * is counted twice.
	 */
	public int getUserCountForOneFolder(String sharedName) {
		int count = 0;
		for (int i = 0; i < users.size(); i ++) {
			for (int j = 0; j < users.get(i).getFolderMappings().size(); j ++) 
				if (users.get(i).getFolderMappings().get(j).getSharedFolderNamePk().equals(sharedName))
					count ++;
		}
		return count;
	}

	private void computeDiskUsageForUsers() {
		for (UserHolder uh : users) {
			LoggingFW.log(10000, this, StringDecoder.d("")+uh.getLogin());
			uh.calculateDiskUsage();
		}
	}

	/**
	 * Case-insensitive; users with a null e-mail are skipped, and the first match wins.
	 */
	public UserHolder fetchUserByEmail(String e) {
		for (int i = 0; i < users.size(); i ++) {
			if (users.get(i).getEmail() != null && users.get(i).getEmail().equalsIgnoreCase(e))
				return users.get(i);
		}
		return null;
	}

	/**
	 * Sums the values returned by each user's auto-clean and logs only the users whose value is
	 * positive. The total is returned.
	 */
	public long cleanupHomeFolderForEveryUser() {
		UserHolder uh;
		long x = 0, y;
		for (Iterator<UserHolder> i2 = users.iterator(); i2.hasNext();) {
			uh = i2.next();
			y = uh.autoCleanHomeFolder();
			if (y > 0) {
				x += y;
				LoggingFW.log(20000, this, StringDecoder.d("")+uh.getLogin()+StringDecoder.d("")+FileUtils.formatSize(y));
			}
		}
		return x;
	}

	/**
	 * @param sharedFolderPk	-	could be:	(1) the quick share key "QUICK_SHARE_MP", which is never encrypted
	 * 											(2) a person's home, checked through the user's settings or
	 * 											(3) PK for other shared folders
	 * @return	true if the folder is encrypted
	 */
	public boolean isFolderEncrypted(String sharedFolderPk, String login) {
		if (sharedFolderPk.equals("QUICK_SHARE_MP") || sharedFolderPk.equalsIgnoreCase("QUICK_SHARE_MP$"))
			return false;
		
		if (sharedFolderPk.equalsIgnoreCase("SYNAMAN_USER_HOME") || sharedFolderPk.equalsIgnoreCase(StringDecoder.d("")) ) {
			UserHolder uh = fetchUserByLogin(login);	
			if (uh != null) 
				return uh.isHfEncrypted();
			LoggingFW.log(30000, this, StringDecoder.d("")+login+StringDecoder.d(""));
			return false;
		}

		// Now deal with normal scenario
		FolderHolder f;
		if ((f = fetchFolderByPk(sharedFolderPk, login)) != null) {
			return f.isEncrypted();
		}
		LoggingFW.log(30000, this, StringDecoder.d("")+sharedFolderPk+StringDecoder.d("")+login);
		return false;
	}

	/**
	 * Runs on a new thread: users are scanned first, then folders if requested. The caller does
	 * not wait for it.
	 */
	public void calculateDiskUsageForEveryOne(final boolean isIncludeFolders) {
		Runnable r = new Runnable() {
			public void run() {
				Thread.currentThread().setName(StringDecoder.d(""));
				
				computeDiskUsageForUsers();
				if (isIncludeFolders) 
					computeDiskUsageForFolders();
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * The e-mail element is written only when the e-mail differs from the login. Mappings store
	 * permFlag rather than separate read and write attributes, so loadConfigFile always takes its
	 * permFlag branch for files written here.
	 */
	private boolean writeUserElement(UserHolder uh, Node user_e) {
		Element e = document.createElement(StringDecoder.d(""));
		e.appendChild(document.createTextNode(uh.getLogin()));
		user_e.appendChild(extraPadding(3));
		user_e.appendChild(e);
		user_e.appendChild(extraPadding(3));

		e = document.createElement(StringDecoder.d(""));
		e.appendChild(document.createTextNode(uh.getFullName()));
		user_e.appendChild(e);
		user_e.appendChild(extraPadding(3));

		e = document.createElement(StringDecoder.d(""));
		e.appendChild(document.createTextNode(uh.getBrowserType() + ""));
		user_e.appendChild(e);
		user_e.appendChild(extraPadding(3));

		e = document.createElement(StringDecoder.d(""));
		e.appendChild(document.createTextNode(uh.isPlex() + ""));
		user_e.appendChild(e);
		user_e.appendChild(extraPadding(3));

		if (!uh.isEmailSameAsLogin()) {
			e = document.createElement("email");
			e.appendChild(document.createTextNode(uh.getEmail()));
			user_e.appendChild(e);	
			user_e.appendChild(extraPadding(3));
		}

		e = document.createElement(StringDecoder.d(""));
		e.appendChild(document.createTextNode(uh.getHomePath()));
		user_e.appendChild(e);	
		user_e.appendChild(extraPadding(3));

		e = document.createElement(quotaTag);
		e.appendChild(document.createTextNode(uh.getQuota()));
		user_e.appendChild(e);	
		user_e.appendChild(extraPadding(3));
		
		e = document.createElement(StringDecoder.d(""));
		e.appendChild(document.createTextNode(uh.isHfEncrypted() + ""));
		user_e.appendChild(e);	
		user_e.appendChild(extraPadding(3));

		e = document.createElement(recyclingBinEnabledTag);
		e.appendChild(document.createTextNode(uh.isRecyclingBinEnabled() + ""));
		user_e.appendChild(e);	
		user_e.appendChild(extraPadding(3));
		
		e = document.createElement(acDaysTag);
		e.appendChild(document.createTextNode(uh.getAutoCleanDays() + ""));
		user_e.appendChild(e);	
		user_e.appendChild(extraPadding(3));
		
		Element sg_e;

		Node  sharedfolders = document.createElement(StringDecoder.d(""));
		
		for (int i = 0; i < uh.getFolderMappings().size(); i ++) {
			UserFolder uf = uh.getFolderMappings().get(i);
			sg_e = document.createElement(StringDecoder.d(""));
			sg_e.setAttribute(sharedNameTag, uf.getSharedFolderNamePk());
			sg_e.setAttribute(permFlagTag, uf.getPermFlag() + "");
			sg_e.setAttribute(includeFoldersTag, uf.isIncludeFolders() + "");
			sharedfolders.appendChild(extraPadding(4));
			sharedfolders.appendChild(sg_e);
		}
		user_e.appendChild(extraPadding(3));
		user_e.appendChild(sharedfolders);
		user_e.appendChild(extraPadding(3));

		return true;
	}

	/**
	 * Logins from the security configuration that are missing here (case-insensitive) get a bare
	 * holder, without any user-limit check. The file is saved once, and only if something was
	 * added. A null account list leaves everything unchanged.
	 */
	public void ensureIntegrity() {
		// Make sure that all users defined in the security configuration also exist in the XML
		String s[] = com.velronia.sradef.config.SecurityManager.getInstance().getAllUsers();
		if (s == null) {
			return;
		}
		boolean modified = false;
		for (int i = 0; i < s.length; i ++) {
			if (fetchUserByLogin(s[i]) == null) {
				UserHolder uh = new UserHolder();
				uh.setLogin(s[i]);
				users.add(uh);
				modified = true;
			}
		}
		if (modified)
			save();
	}

	/**
	 * Returns -1 when a new user would exceed the limit, 1 after creating a user, and 2 after
	 * modifying one. Null home, quota and name become "", and hfEncrypted is forced off unless
	 * at-rest encryption is enabled.
	 */
	public int addOrModifyUser(String fullName, String oldName, String newName, String password, String name, String email, 
			int browserType, String homePath, String quota, boolean hfEncrypted, boolean rbEnabled, int autoClean) {
		if (homePath == null)
			homePath = "";
		if (quota == null)
			quota = "";
		if (name == null)
			name = "";
		
		if (!AppConfig.getInstance().getBooleanValue("atRestEncryption"))
			hfEncrypted = false;
		
		if (oldName != null)
			oldName = oldName.trim();
		if (newName != null)
			newName = newName.trim();
		
		// An existing user is found by its old login, case-insensitively; no match means a new
		// user is created under the new login.
		UserHolder uh = fetchUserByLogin(oldName);
		if (uh == null) {
			if (isMaxUsersReached()) {
				LoggingFW.log(40000, this, StringDecoder.d("")+newName+StringDecoder.d(""));
				return -1;
			}
			// Only new logins are lowercased ("Ann.Lee" becomes "ann.lee"); a rename keeps the
			// case given.
			newName = newName.toLowerCase();
			addNewUser(fullName, newName, password, name, email, browserType, homePath, quota, hfEncrypted);
			// Copies the template user's mappings. This gives false, and logs nothing, when no
			// template user exists or the new login is the template's own.
			if (copyFolderMappings(templateUserName, newName))
				LoggingFW.log(20000, this, StringDecoder.d("")+newName+StringDecoder.d("")+templateUserName);
			return 1;
			
		}

		uh.setFullName(fullName);
		uh.setLogin(newName);
		uh.setBrowserType(browserType);
		uh.setHomePath(homePath);
		uh.setQuota(quota);
		uh.setHfEncrypted(hfEncrypted);
		uh.setRecyclingBinEnabled(rbEnabled);
		uh.setAutoCleanDays(autoClean); 

		if (!newName.equalsIgnoreCase(email)) {
			uh.setEmail(email);
		}

		if (password != null && password.trim().length() != 0) {
			// The password is changed under the old login before the rename below, so the security
			// configuration still knows the account by that name.
			com.velronia.sradef.config.SecurityManager.getInstance().alterPwd(oldName, password, "");
			com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
		}
		
		// Update security key
		if (newName.trim().length() > 0 && !newName.trim().equalsIgnoreCase(oldName.trim())) {
			com.velronia.sradef.config.SecurityManager.getInstance().alterUserId(oldName, newName);
			com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
		}

		save();
		return 2;
	}

	/**
	 * Null gives null. Otherwise it returns the first user whose login matches ignoring case.
	 */
	public UserHolder fetchUserByLogin(String login) {
		if (login == null)
			return null;
		for (int i = 0; i < users.size(); i ++)
			if (users.get(i).getLogin().equalsIgnoreCase(login))
				return users.get(i);
		return null;
	}

}
