package com.velronia.syncrify.cloud;

import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * This object holds all cloudable profiles defined.
 *
 */
public class CloudProfileStore extends XmlConfigFile {

	private List<CloudBackupProfile> profiles = new ArrayList<CloudBackupProfile>(); // Profiles are loaded in here and written back replacing the file
	private static final String ROOT_ELEMENT = "CPHolderFile"; 
	private static final String PROFILES_ELEMENT = "CloudableProfiles";
	private static final String PROFILE_ELEMENT = "CloudableProfile";

	public CloudProfileStore () {
		super();
		loadFromFile();
	}
	
	public List<CloudBackupProfile> getProfiles() {		return profiles;	}
	
	/**
	 * Returns a File object of the Cloudable Profile store in the config folder.
	 */
	public File getConfigFile() { 
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode(""));
	}

	/**
	 * Given a user login name and cloudable profile name, 
	 * returns true if a cloudable profile exists
	 * @param itsUsername
	 * @param itsProfileName
	 */
	boolean hasProfile(String itsUsername, String itsProfileName) {
		CloudBackupProfile cbp = findByUserAndProfile (itsUsername, itsProfileName);
		if (cbp != null)
			return true;
		return false;
	}

	/**
	 * Save the cloud backup profile store to file
	 */
	public boolean saveToFile() {

		// create the parent: Cloud Backup Profiles Holder File
		this.document = this.createNewDocument(); 
		org.w3c.dom.Element cloudHolderFileEle = document.createElement(ROOT_ELEMENT);
		this.document.appendChild(cloudHolderFileEle);
		Element profilesEle = document.createElement(PROFILES_ELEMENT);

		for (Iterator<CloudBackupProfile> iterator = profiles.iterator(); iterator.hasNext();) {
			CloudBackupProfile cloudBackupProfile   = (CloudBackupProfile) iterator.next();
			Element profileEle   = document.createElement(PROFILE_ELEMENT);
			
			this.addElementWithValue(profileEle, "bucketName", cloudBackupProfile.getProfileName());
			this.addElementWithValue(profileEle, "cloudFriendlyName", cloudBackupProfile.getUserLogin());
			this.addElementWithValue(profileEle, "currentCount", cloudBackupProfile.getCurrentCount()+"");
			this.addElementWithValue(profileEle, "lastBackupRanAt", cloudBackupProfile.getLastBackupRanAt()+"");
			this.addElementWithValue(profileEle, "profileName", cloudBackupProfile.getBucketName());
			this.addElementWithValue(profileEle, "frequency", cloudBackupProfile.getFrequency()+"");
			this.addElementWithValue(profileEle, "userLogin", cloudBackupProfile.getCloudFriendlyName());
			this.addElementWithValue(profileEle, "versioned", cloudBackupProfile.isVersioned()+"");
			
			profilesEle.appendChild(profileEle);
		}			
		cloudHolderFileEle.appendChild(profilesEle);

		return (this.savePretty (getConfigFile()));
	}

	/**
	 * Counts all profiles with the given friendly name
	 * @param itsFriendlyName
	 */
	int countByFriendlyName(String itsFriendlyName) {
		int count = 0;
		for (Iterator<CloudBackupProfile> iterator = profiles.iterator(); iterator.hasNext();) {
			CloudBackupProfile cloudBackupProfile   = iterator.next();
			if (cloudBackupProfile.getUserLogin().equalsIgnoreCase(itsFriendlyName))
				count++;
		}
		return count;
	}
	
	/**
	 * Finds and returns the specific cloudable profile object, if found
	 * @param itsUsername
	 * @param itsProfileName
	 */
	public CloudBackupProfile findByUserAndProfile(String itsUsername, String itsProfileName) {
		for (Iterator<CloudBackupProfile> iterator = profiles.iterator(); iterator.hasNext();) {
			CloudBackupProfile cloudBackupProfile   = iterator.next();
			if (cloudBackupProfile.getCloudFriendlyName().equalsIgnoreCase(itsUsername) &&
					cloudBackupProfile.getBucketName().equalsIgnoreCase(itsProfileName))
				return cloudBackupProfile;
		}
		return null;
	}

	/**
	 * Finds a profile given a bucket name
	 * @param itsBucketName
	 */
	public CloudBackupProfile findByBucket(String itsBucketName) {
		for (Iterator<CloudBackupProfile> iterator = profiles.iterator(); iterator.hasNext();) {
			CloudBackupProfile cloudBackupProfile   = iterator.next();
			if (cloudBackupProfile.getProfileName().equals(itsBucketName))
				return cloudBackupProfile;
		}
		return null;
	}

	/**
	 * Removed all profiles with teh given friendly name
	 * @param itsUsername
	 */
	public void removeByFriendlyName (String itsUsername) {
		for (int i = profiles.size() - 1; i >=0; i--) 
			if (profiles.get(i).getUserLogin().equals(itsUsername))
				profiles.remove(i);
	}
	
	/**
	 * Adds a profile to the store
	 * @param backupProfile
	 */
	public void addProfile(CloudBackupProfile backupProfile) {
		profiles.add (backupProfile);
	}
	
	/**
	 * Loads cloud backup profiles from the file system
	 */
	private boolean loadFromFile() {
		File confFil = this.getConfigFile();

		if (confFil.exists() == false) 
			return false;

		try {
			InputStream is = new BufferedInputStream(new FileInputStream(confFil));
			if (this.readConfig(is) == false)  {
				LoggingFW.log (40000, this, StringDecoder.xorDecode(""));
				return false;
			}

			Node ele = null;
			if ((ele = this.goDeepAndGetElementNode(PROFILES_ELEMENT, 2)) != null) {
				NodeList pros =  ele.getChildNodes();
				for (int i = 0; i < pros.getLength(); i++) {
					Node pro = pros.item(i);
					if (pro.getNodeType() == Node.ELEMENT_NODE) {
						CloudBackupProfile cloudBackupProfile = new CloudBackupProfile();
						cloudBackupProfile.setProfileName(this.getEmbeddedNodeValue(pro, "bucketName", ""));
						cloudBackupProfile.setUserLogin(this.getEmbeddedNodeValue(pro, "cloudFriendlyName", ""));
						cloudBackupProfile.setCurrentCount(this.getEmbeddedNodeValueInt(pro, "currentCount", 0));
						cloudBackupProfile.setLastBackupRanAt(this.getEmbeddedNodeValueLong(pro, "lastBackupRanAt", 0));
						cloudBackupProfile.setBucketName (this.getEmbeddedNodeValue(pro, "profileName", ""));
						cloudBackupProfile.setFrequency(this.getEmbeddedNodeValueInt(pro, "frequency", 0));
						cloudBackupProfile.setCloudFriendlyName(this.getEmbeddedNodeValue(pro, "userLogin", ""));
						cloudBackupProfile.setVersioned(this.getEmbeddedNodeValue(pro, "versioned", "false").equals(StringDecoder.xorDecode("")) ? true : false);
						profiles.add(cloudBackupProfile);
					}
				}
			}
			is.close();
		} catch (IOException ioexc) {
				LoggingFW.log (40000, this, StringDecoder.xorDecode("")+confFil+StringDecoder.xorDecode("")+ioexc.getMessage());
			return false;
		}

		return true;
	}
	
}
