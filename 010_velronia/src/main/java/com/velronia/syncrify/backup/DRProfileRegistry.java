package com.velronia.syncrify.backup;

import com.velronia.syncrify.bean.DRProfileBackupHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DRProfileRegistry {
	
	private Set<DRProfileBackupHolder> profiles = new HashSet<DRProfileBackupHolder>();
	
	private static DRProfileRegistry instance 	= null;

	public List<DRProfileBackupHolder> getSortedProfiles() {
		ArrayList<DRProfileBackupHolder> list = new ArrayList<DRProfileBackupHolder>();
		list.addAll(profiles);
		Collections.sort(list);
		return list;
	}
	
	/**
	 * Adds transferred bytes to the matching profile
	 * @param deviceName Device name of the profile
	 * @param profileName Profile name of the profile
	 * @return Updated ProfileBackupHolder object if profile was found, otherwise returns null
	 */
	public DRProfileBackupHolder recordTransferredBytes(String deviceName, String profileName, long bytes) {
		DRProfileBackupHolder pbh = findProfile(deviceName, profileName);
		if (pbh != null) {
			pbh.incrementTransferredBytes(bytes);
		}
		return pbh;
	}
	
	public static DRProfileRegistry getInstance() {
		if (instance == null) {
			instance = new DRProfileRegistry();
		}
		return instance;
	}
	
	public boolean discardProfile(DRProfileBackupHolder pbh) {
		return profiles.remove(pbh);
	}
	
	/**
	 * Records that a file is completed
	 * @param deviceName Device name of the profile
	 * @param profileName Profile name of the profile
	 * @return Updated ProfileBackupHolder object if profile was found, otherwise returns null
	 */
	public DRProfileBackupHolder recordCompletedFile(String deviceName, String profileName) {
		DRProfileBackupHolder pbh = findProfile(deviceName, profileName);
		if (pbh != null) {
			pbh.incrementTotalCompletedFiles();
		}
		return pbh;
	}
	
	private DRProfileRegistry() {
		super();
	}
	
	/**
	 * Adds the profile to the registry
	 * @param deviceName Device name of the profile
	 * @param profileName Profile name of the profile
	 * @return Fully initialized and added PBH if no existing profile was found. Otherwise return null
	 */
	public DRProfileBackupHolder addProfile(String deviceName, String profileName) {
		DRProfileBackupHolder pbh = new DRProfileBackupHolder(profileName, deviceName);
		if (profiles.contains(pbh)) {
			return null;
		} else {
			profiles.add(pbh);
			return pbh;
		}
	}
	
	/**
	 * Finds the the profile which matches supplied device and profile name
	 * @param deviceName Device name of the profile
	 * @param profileName Profile name of the profile
	 * @return ProfileBackupHolder whose device and profile names match the supplied value. Null if  not found.
	 */
	public DRProfileBackupHolder findProfile(String deviceName, String profileName) {
		DRProfileBackupHolder pbh = new DRProfileBackupHolder(profileName, deviceName);
		if (profiles.contains(pbh)) {
			Iterator<DRProfileBackupHolder> it =  profiles.iterator();
			while (it.hasNext()) {
				DRProfileBackupHolder mpbh = it.next();
				if (mpbh.equals(pbh)) {
					return mpbh;
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * Removes the profile from the registry
	 * @param deviceName Device name of the profile
	 * @param profileName Profile name of the profile
	 * @return True if match was found
	 */
	public boolean removeProfile(String deviceName, String profileName) {
		DRProfileBackupHolder pbh = new DRProfileBackupHolder(profileName, deviceName);
		return discardProfile(pbh);
	}
}
