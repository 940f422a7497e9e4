package com.velronia.syncrify.users;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.util.RepositoryExceptionStore;
import com.velronia.syncrify.util.RepositoryMetaUpdater;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class DefaultUserHolder implements Comparable<DefaultUserHolder> {

	private String repositoryPath;
	private String password;
	private String login;
	private String fullName;
	private String diskQuota;
	private long creationDate;
	private String allowedIPAddresses;
	private String reportRecipient;
	private String selFilter;
	private int daysForDeleteRetention;
	private int numVersionsToKeep;
	private boolean active;
	private int groupId;
	private int requiredBandwidthInKBPS;

	public void setCreationDate(long creationDate) {

		this.creationDate = creationDate;
	}

	public String getDiskQuota() {

		return diskQuota;
	}

	public String getSelFilter() {

		return selFilter;
	}

	/**
	 * Returns the path to a particular file located inside a client's profile folder on the server. 
	 * 
	 * @param backupSetName
	 * @param fullPath
	 * @return
	 */
	public File getProfileFileOnServer (String backupSetName, String fullPath) {
		
		File profileFolder = getProfileFolder(backupSetName);
		
		if ( profileFolder == null) {
			return null;
		}
		String fullSourcePathOnServer = profileFolder.getAbsolutePath();

		if (fullPath == null || fullPath.length() <= 0) {
			if (backupSetName.startsWith("sboxp_")) {
				return new File(fullSourcePathOnServer + BackupProfile.SBOX_PROFILE_SUFFIX);
			} else {
				return new File(fullSourcePathOnServer + BackupProfile.PROFILE_SUFFIX);
			}
		} else {
			if (backupSetName.startsWith("sboxp_")) {
				File profileFile = new File(fullSourcePathOnServer + BackupProfile.SBOX_PROFILE_SUFFIX + StringDecoder.xorDecode("") + fullPath);
				return isWithin(new File(fullSourcePathOnServer + BackupProfile.SBOX_PROFILE_SUFFIX), profileFile) ? profileFile : null;
			} else {
				File profileFile = new File(fullSourcePathOnServer + BackupProfile.PROFILE_SUFFIX + StringDecoder.xorDecode("") + fullPath);
				return isWithin(new File(fullSourcePathOnServer + BackupProfile.PROFILE_SUFFIX), profileFile) ? profileFile : null;
			}
		}
	}
	/**
	 * This method returns the SyncriBox configuration file from the user's repository. It only searches for the file
	 * in user's repository and it doesn't bother to search in exception store.
	 * 
	 * @return
	 */
	public File getSyncriBoxProfileFile() {

		// Here we need to find out the profile directory(s) in user's name space and then create a SyncriBox file
		File parent = getFullRepositoryPath();
		File[] folders = parent.listFiles();
		if ( folders == null) {
			return null;
		}
		for (File folder : folders) {
			if ( folder.isDirectory()) {
				File sboxProfileFile = new File(parent, folder.getName() + BackupProfile.SBOX_PROFILE_SUFFIX);
				if ( folder.getName().startsWith("sboxp_")) {
					return sboxProfileFile;
				}
			}
		}
		return null;
	}
	
	public void setPassword(String password) {

		this.password = password;
	}

	public boolean isActive() {

		return active;
	}

	public int getRequiredBandwidthInKBPS() {
		return requiredBandwidthInKBPS;
	}

	/**
	 * Return only backup profiles available to this user
	 * 
	 * @return
	 */
	public List<String> getProfiles(boolean includeExecptions) {

		List<String> list = new ArrayList<String>();
		List<File> profileFolders = getProfileFolders(false);

		for (int i = 0; i < profileFolders.size(); i++) {
			File aFile = profileFolders.get(i);
			list.add(aFile.getName());
		}
		if ( includeExecptions) {
			list.addAll(RepositoryExceptionStore.getInstance().getSubKeys(getLogin()));
		}
		
		Collections.sort(list);
		return list;
	}

	/**
	 * @return Folder where user's configuration and folder are stored
	 */
	public String getRepositoryPath() {

		return repositoryPath;
	}

	/**
	 * @return Email address of the recipient of various email reports
	 */
	public String getReportRecipient() {
		return reportRecipient;
	}

	/**
	 * @param reportRecipient
	 *        Email address of the recipient of various email reports
	 */
	public void setReportRecipient(String reportRecipient) {
		this.reportRecipient = reportRecipient;
	}

	/**
	 * @return User login, typically user's email
	 */
	public String getLogin() {

		return login;
	}

	public void setSelFilter(String selFilter) {

		this.selFilter = selFilter;
	}

	/**
	 * @return <code>File</code> object representing the full path of user's backup repository
	 */
	public File getFullRepositoryPath() {

		return new File(repositoryPath + CommonUtil.FILE_SEPARATOR + login);
	}

	/**
	 * @param folderName
	 * @return <code>File</code> object representing the profile folder, or null if it does not exist
	 */
	public File getProfileFolder(String folderName) {

		return getProfileFolder(folderName, false);
	}

	public int getDaysForDeleteRetention() {

		return daysForDeleteRetention;
	}

	public String getAllowedIPAddresses() {

		return allowedIPAddresses;
	}

	public void setGroupId(int gid) {

		this.groupId = gid;
	}

	@Override
	public int compareTo(DefaultUserHolder aHolder) {

		if (login == null) {
			return 0;
		}
		if (aHolder == null) {
			return 0;
		}
		if (aHolder.login == null) {
			return 0;
		}
		return login.compareTo(aHolder.login);
	}

	public void setAllowedIPAddresses(String allowedAddress) {

		this.allowedIPAddresses = allowedAddress;
	}

	public long getDiskQuotaAsFileSize() {

		return CommonUtil.parseSizeToBytes(diskQuota);
	}

	public String getPassword() {

		return password;
	}

	public void setRepositoryPath(String repositoryPath) {

		this.repositoryPath = repositoryPath;
	}

	public int getGroupId() {

		return groupId;
	}

	/**
	 * Returns the user's selective filter, or the global value if the user has none defined.
	 * 
	 * @param encodeForXML
	 * @return
	 */
	public String getSelFilterWithGlobalValue(boolean encodeForXML) {

		String tmp = null;
		if (selFilter == null || selFilter.trim().length() == 0) {
			tmp = AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""));
		} else {
			tmp = selFilter;
		}
		if (encodeForXML) {
			return CommonUtil.replace(tmp, "|", StringDecoder.xorDecode(""), true);
		} else {
			return tmp;
		}
	}

	public String getFullName() {

		return fullName;
	}

	public void setDiskQuota(String diskQuota) {

		if (diskQuota == null) {
			diskQuota = "-1";
		}
		this.diskQuota = diskQuota;
	}

	/**
	 * @param folderName
	 * @return <code>File</code> object representing the profile folder, or null if it does not exist and is not created
	 */
	public File getProfileFolder(String folderName, boolean createIfNotExist) {
		
		// First check to see if this profile can be found in user's exception store
		File folder = RepositoryExceptionStore.getInstance().getDirectory(login, folderName);
		if ( folder != null)
			return folder;
		
		folder = new File(getFullRepositoryPath(), folderName);
		if (!isWithin(getFullRepositoryPath(), folder)) {
			return null;
		}
		if (createIfNotExist) {
			folder.mkdirs();
		} else {
			if (!folder.exists()) {
				return null;
			}
		}
		return folder;
	}

	public void setFullName(String fullName) {

		this.fullName = fullName;
	}

	public void setActive(boolean active) {

		this.active = active;
	}

	public void setRequiredBandwidthInKBPS(int requiredBandwidthInKBPS) {

		this.requiredBandwidthInKBPS = requiredBandwidthInKBPS;
	}

	public List<File> getProfileFolders(boolean includeExceptions) {

		boolean listExceptions = includeExceptions;
		
		File file = getFullRepositoryPath();
		File[] tmp = file.listFiles();
		List<File> profileFolders = new ArrayList<File>(10);
		if (tmp != null) {

			for (int i = 0; i < tmp.length; i++) {
				if (tmp[i].isDirectory()) {
					profileFolders.add(tmp[i]);
				}
			}
		} else {
			LoggingFW.log(10000, this, StringDecoder.xorDecode("") + file.getAbsolutePath());
		}
		if ( listExceptions) {
			List<String> subKeys = RepositoryExceptionStore.getInstance().getSubKeys(getLogin());
			for ( int i = 0; i < subKeys.size(); i++) {
				File profileFolder = RepositoryExceptionStore.getInstance().getDirectory(getLogin(), subKeys.get(i));
				if ( profileFolder != null) {
					profileFolders.add(profileFolder);
				}
			}
		}
		return profileFolders;
	}

	public void setDaysForDeleteRetention(int daysForDeleteRetention) {

		this.daysForDeleteRetention = daysForDeleteRetention;
	}

	public void setLogin(String login) {

		this.login = login.toLowerCase();
	}

	/**
	 * Returns the email recipient of this user account. If report recipient is set, then it is returned. If report
	 * recipient is null and user login is an email address, then the login is returned.
	 * 
	 * @return <code>String</code> email recipient
	 */
	public String getEmailRecipient() {

		if (reportRecipient != null && !reportRecipient.isEmpty()) {
			return reportRecipient;
		}
		// Email recipient is not set. Check to see if we can use login as an email address
		if (EmailAddressUtil.isValid(login)) {
			return login;
		}
		return null;
	}

	public long getCreationDate() {

		return creationDate;
	}

	public int getNumVersionsToKeep() {

		return numVersionsToKeep;
	}

	/**
	 * Computes user's disk usage
	 * 
	 * @return
	 */
	public String computeDiskUsage() {

		RepositoryMetaUpdater rmu = new RepositoryMetaUpdater();
		long size = rmu.computeDiskUsage(this);
		return CommonUtil.formatSize(size);
	}

	/**
	 * This method returns user's SyncriBox folder
	 * 
	 * @return
	 */
	public File getSyncriBoxFolder() {

		File parentFolder = getFullRepositoryPath();
		File[] files = parentFolder.listFiles();
		if ( files == null) {
			return null;
		}

		for (File childFolder : files) {
			if (childFolder.isDirectory()) {
				if ( childFolder.getName().startsWith("sboxp_")) {
					File sboxProfileFile = new File(parentFolder, childFolder.getName() + BackupProfile.SBOX_PROFILE_SUFFIX);
					if ( sboxProfileFile.exists()) {
						return new File(childFolder, AppConfig.getInstance().getStringValue("SyncriBoxFolderName", StringDecoder.xorDecode("")));
					}
				}
			}
		}
		return null;
	}

	public void setNumVersionsToKeep(int numVersionsToKeep) {

		this.numVersionsToKeep = numVersionsToKeep;
		
	}

	private static boolean isWithin(File base, File child) {

		try {
			String basePath = base.getCanonicalPath();
			String childPath = child.getCanonicalPath();
			return childPath.equals(basePath) || childPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}
