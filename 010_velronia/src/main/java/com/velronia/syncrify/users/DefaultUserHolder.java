package com.velronia.syncrify.users;

import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.client.SyncSource;
import com.velronia.syncrify.util.DiskUsageMetaUpdater;
import com.velronia.syncrify.util.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class DefaultUserHolder  implements Comparable<DefaultUserHolder>{

	private String password, diskQuota, allowedIPAddresses, repositoryPath, reportRecipient, login, fullName, selFilter;
	
	private boolean active;
	private int daysForDeleteRetention, numVersionsToKeep, requiredBandwidthInKBPS, groupId;
	
	/** Returns the report recipient, or the login if it is an email address, or null */
	public String getEmailRecipient() {
		if ( reportRecipient != null && !reportRecipient.isEmpty()) return reportRecipient;
		if ( Mailer.isEmailAddress(login)) return login;
		return null;
	}

	public String getRepositoryPath() {
		return repositoryPath;
	}

	/** The creation date of this user (time stamp) */
	private long creationDate;
	
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public int getNumVersionsToKeep() {
		return numVersionsToKeep;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	/**
	 * Returns the path associated with a profile on the server
	 * @param profileName
	 * @param relativeFileName; optional
	 * @return
	 */
	public File getProfileFileOnServer(String profileName, String relativeFileName) {
		File profileFolder;
		profileFolder = getProfileFolder(profileName);
		if (profileFolder == null) return null;
		String profileFolderOnServerAbsPath = profileFolder.getAbsolutePath();
		if ( relativeFileName != null && relativeFileName.length() > 0 ) {
			// Meta file for "another" file is required
			if ( profileName.startsWith("sboxp_")) {
				return new File(profileFolderOnServerAbsPath + SyncSource.FILENAME_SUFFIX_SYNCBOX_PROFILE + StringDecoder.decode("") + relativeFileName);
			} else {
				return new File(profileFolderOnServerAbsPath + SyncSource.FILENAME_SUFFIX_PROFILE + StringDecoder.decode("") + relativeFileName);
			}
		} else {
			// Meta file for the profile itself (without specifying the relative file path) is required
			if ( profileName.startsWith("sboxp_")) {
				return new File(profileFolderOnServerAbsPath + SyncSource.FILENAME_SUFFIX_SYNCBOX_PROFILE);
			} else {
				return new File(profileFolderOnServerAbsPath + SyncSource.FILENAME_SUFFIX_PROFILE);
			}			
		}		
	}

	public String getLogin() {
		return login;
	}

	public String getFullName() {
		return fullName;
	}

	/** 
	 * Returns the profile file (.meta) associated with the SyncriBox. If not found, it returns null. 
	 * @return
	*/
	public File getSyncriBoxProfileFile() {
		File userRootFolder = getFullRepositoryPath();
		File[] filesInUserRoot = userRootFolder.listFiles();		
		if ( filesInUserRoot == null) return null;	// the folder does not exist or cannot be read
		for (File aFile: filesInUserRoot) {
			if (aFile.isDirectory()) {
				File metaFile = new File(userRootFolder, aFile.getName() + SyncSource.FILENAME_SUFFIX_SYNCBOX_PROFILE);
				if ( aFile.getName().startsWith("sboxp_")) {
					return metaFile;	
				}
			}			
		}
		return null;
	}
	
	/** Returns the sorted profile names of this user, optionally including the ones in the settings store */
	public List<String> getProfiles(boolean includeRemote) {
		List<String> profiles = new ArrayList<String>();	
		
		// First list the profiles in the local file system
		List<File> profileFolders = getProfileFolders(false);
		for (int i=0; i < profileFolders.size(); i++) profiles.add(profileFolders.get(i).getName());
		if ( includeRemote) {
			// Second, list the profiles in the remote system
			profiles.addAll(SettingsStore.getInstance().listKeysWithPrefix(getLogin()));
		}
		Collections.sort(profiles);
		return profiles;
	}
	
	public void setSelFilter(String selFilter) {
		this.selFilter = selFilter;
	}

	public void setReportRecipient(String reportRecipient) {
		this.reportRecipient = reportRecipient;
	}

	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}
	
	public void setLogin(String login) {
		this.login = login.toLowerCase();
	}

	public String getReportRecipient() {
		return reportRecipient;
	}
		
	public void setAllowedIPAddresses(String allowedIPAddresses) {
		this.allowedIPAddresses = allowedIPAddresses;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}	

	public String getPassword() {
		return password;
	}
	
	public void setDaysForDeleteRetention(int daysForDeleteRetention) {
		this.daysForDeleteRetention = daysForDeleteRetention;
	}

	public boolean isActive() {
		return active;
	}
		
	/** Returns the syncrify box user folder; or null if the user does not belong to SyncriBox */
	public File getSyncriBoxFolder() {
		File userRootFolder = getFullRepositoryPath();
		File[] filesInUserRoot = userRootFolder.listFiles();
		if ( filesInUserRoot == null) return null;	// the folder does not exist or cannot be read
		for (File aFile: filesInUserRoot) {
			if (aFile.isDirectory()) {
				File metaFile = new File(userRootFolder, aFile.getName() + SyncSource.FILENAME_SUFFIX_SYNCBOX_PROFILE);
				if ( aFile.getName().startsWith("sboxp_") && metaFile.exists()) {
					return new File(aFile, AppConfig.getInstance().getStringValue("SyncriBoxFolderName", StringDecoder.decode("")));
				}
			}			
		}
		return null;
	}	
	
	public void setRequiredBandwidthInKBPS(int requiredBandwidthInKBPS) {
		this.requiredBandwidthInKBPS = requiredBandwidthInKBPS;
	}

	/** Returns the user's selection filter, or the global one if the user has none */
	public String getSelFilterWithGlobalValue(boolean useParallel) {
		String currentSelection = null;
		if ( selFilter != null && selFilter.trim().length() != 0 ) {
			currentSelection = selFilter;
		} else {
			currentSelection = AppConfig.getInstance().getStringValue(StringDecoder.decode(""));
		}
		if (useParallel) {
			return CommonUtils.replaceString(currentSelection, "|", StringDecoder.decode(""), true);
		} else {
			return currentSelection;
		}
	}
	

	public String getSelFilter() {
		return selFilter;
	}

	public long getDiskQuotaAsFileSize() {
		return CommonUtils.parseSize(diskQuota);
	}
	
	public String getAllowedIPAddresses() {
		return allowedIPAddresses;
	}

	/** 
	 * Sets the disk quota to the given value. If null is given, sets it to -1
	 * @param diskQuota
	 */
	public void setDiskQuota(String diskQuota) {
		if (diskQuota == null) diskQuota = "-1";
		this.diskQuota = diskQuota;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDiskQuota() {
		return diskQuota;
	}

	public File getProfileFolder(String profileName) {		
		File remoteProfileFolder = null;
		/*
		 *  First we check to see if there is a remotely stored profile. If the settings belonging to this user are not available in
		 * the remote settings, we will then find the corresponding profile on the local storage.
		 */
		remoteProfileFolder = SettingsStore.getInstance().getOrCreateFolder(login, profileName);
		if ( remoteProfileFolder != null ) return remoteProfileFolder;
		
		File profileFolder = new File(getFullRepositoryPath(), profileName);
		if ( profileFolder.exists() == false) return null;
		return profileFolder;
	}

	public int getDaysForDeleteRetention() {
		return daysForDeleteRetention;
	}

	public int getRequiredBandwidthInKBPS() {
		return requiredBandwidthInKBPS;
	}
	

	public int compareTo(DefaultUserHolder o) {
		if ( this.login == null || o == null || o.login == null ) return 0;
		return this.login.compareTo(o.login);
	}

	public long getCreationDate() {
		return creationDate;
	}

	/**
	 * Returns the folders in the user's repository. When remoteOnly is true, the folders from the settings store
	 * are added as well.
	 */
	public List<File> getProfileFolders (boolean remoteOnly) {	
		List<File> profiles = new ArrayList<File>(10);			
		File[] installedPlugIns = getFullRepositoryPath().listFiles();			
		File[] allFolders = installedPlugIns;
		if ( allFolders == null) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + getFullRepositoryPath().getAbsolutePath());
		} else {
			for (int i= 0; i < allFolders.length; i++) {
				if ( allFolders[i].isDirectory()) profiles.add(allFolders[i]);
			}
		}
		if (remoteOnly) {			
			// If the settings are new, we would see them here.
			List<String> newProfileNames = SettingsStore.getInstance().listKeysWithPrefix(getLogin());
			for (int i=0; i < newProfileNames.size(); i++) {
				File newSettings = SettingsStore.getInstance().getOrCreateFolder(getLogin(), newProfileNames.get(i));
				if ( newSettings != null ) {
					profiles.add(newSettings);
				}
			}			
			return profiles;				
		} else {
			return profiles;
		}		
	}
	
	public void setNumVersionsToKeep(int numVersionsToKeep) {
		this.numVersionsToKeep = numVersionsToKeep;
	}
	
	public File getFullRepositoryPath() {
		return new File(repositoryPath + CommonUtils.FILE_SEPARATOR + login);
	}

	public int getGroupId() {
		return groupId;
	}

	/** Computes the disk usage of this user and returns a string representation */
	public String computeDiskUsage() {
		return CommonUtils.formatSize(new DiskUsageMetaUpdater().getTotalDiskUsage(this));
	}
	
}
