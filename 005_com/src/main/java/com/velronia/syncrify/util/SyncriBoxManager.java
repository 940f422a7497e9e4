package com.velronia.syncrify.util;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.bean.SyncriBoxArtifactBean;
import com.velronia.syncrify.bean.SyncriBoxClientBean;
import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SyncriBoxManager {
	private String mutex;
	private Hashtable<String, ArtifactList> artifacts = new Hashtable<String, ArtifactList>();
	private boolean enabled;
	private long idCounter = 0;
	private Hashtable<String, ClientTimes> clients = new Hashtable<String, ClientTimes>();
	private long lastCleanupTime;
	private static final String LOG_TAG = "SyncriBoxManager";
	private static SyncriBoxManager instance = null;
	private static class ArtifactList{
		List<FolderCacheEntry> items = new Vector<FolderCacheEntry>();
	}
	/**
	 * This class is used for storing the last time when each client checked in. A client is 
	 * identified by its ID and IP address. 
	 */
	private static class ClientTimes{
		Hashtable<String, Long> clientTimes = new Hashtable<String, Long>();
	}
	private SyncriBoxManager() {
		mutex = "TheMutex";
	}
	/**
	 * List all the artifacts of all the user or the specified user, sorted.
	 * @param uid optional. If null, all users will be searched.
	 * @return a list of artifacts.
	 */
	public List<SyncriBoxArtifactBean> listArtifacts(final String uid) {
		List<SyncriBoxArtifactBean> beans = new ArrayList<SyncriBoxArtifactBean>();		
		for(Enumeration<String> ntemp = artifacts.keys(); ntemp.hasMoreElements(); ) {
			String nextUid = ntemp.nextElement();
			if ( uid != null && !uid.equalsIgnoreCase(nextUid) ) {
				// This is not the user we were looking for
				continue;
			}
			ArtifactList artifactList = artifacts.get(nextUid);
			for (Iterator iterator = artifactList.items.iterator(); iterator.hasNext();) {
				FolderCacheEntry folderCacheEntry = (FolderCacheEntry) iterator.next();
				beans.add(new SyncriBoxArtifactBean(folderCacheEntry, nextUid));
			}
		}
		Collections.sort(beans);
		return beans;
	}
	/**
	 * Returns a singleton instance of this class.
	 */
	public static SyncriBoxManager getInstance() {
		if (instance == null) {
			instance = new SyncriBoxManager();
		}
		return instance;
	}
	private synchronized void touchClient(String uid, String clientId, String ipAddress) {
		ClientTimes clientTime =  clients.get(uid);
		if (clientTime == null) {
			clientTime = new ClientTimes();
			clients.put(uid, clientTime);
		}
		clientTime.clientTimes.put(clientId + "" + ipAddress, System.currentTimeMillis());	
		// Purge any clients that haven't checked in throughout the past 5 minutes
		purgeStale();
	}
	public boolean isEnabled() {
		return enabled;
	}
	/**
	 * Return a list of artifact names or users for which  we have pending artifacts.
	 */
	public List<String> getArtifactNames() {
		List<String> users = new ArrayList<String>();
		users.addAll(artifacts.keySet());
		Collections.sort(users);
		return users;
	}
	/**
	 * Returns a list of changes that happened since the supplied ID.
	 * @param userName the user ID
	 * @param id only entries with a larger ID are returned
	 * @return A list of FolderCacheEntry entries
	 */
	public List<FolderCacheEntry> pollUpdates(String userName, long id, String clientId, String ipAddress) { 
		touchClient(userName, clientId, ipAddress);
		List<FolderCacheEntry> items = new ArrayList<FolderCacheEntry>();
		if (LoggingFW.isDebugEnabled(LOG_TAG)) {
			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + userName + StringDecoder.decode("") + id + StringDecoder.decode("") + clientId);
		}
		ArtifactList artifactList = artifacts.get(userName.toLowerCase());
		if (artifactList != null) {
			List<Integer> staleItems = new ArrayList<Integer>();
			for (int i = 0; i < artifactList.items.size(); i++) {
				FolderCacheEntry entry = artifactList.items.get(i);
				if (clientId != null && !clientId.isEmpty() && clientId.equals(entry.getClientId())) {
					// This entry was created by the client we are helping
					continue;
				}
				if (entry.isStale()) {
					// If this entry is stale, then remove it
					staleItems.add(i);
					continue;
				}
				if (entry.getId() > id) {
					items.add(entry);
					if (LoggingFW.isDebugEnabled(LOG_TAG)) {
						LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + entry.toString());
					}
				} 
			}
			// Remove all the stale items we determined, highest index first
			int cnt = staleItems.size();
			for(int i=cnt-1; i>=0; i--) {
				artifactList.items.remove(staleItems.get(i).intValue());
			}
			if (LoggingFW.isDebugEnabled(LOG_TAG)) {
				LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + items.size() + StringDecoder.decode("") + staleItems.size());
			}
		}
		return items;
	}
	/**
	 * A method for adding new entries. It goes through the entire list of entries so far and checks to see if the entry 
	 * already exist or not. If it already exist, the last update time is updated and the extra info field (client ID) is updated. 
	 * A new index is assigned in the entry to re-order the events. Else a new entry is created. 
	 * @param extra not used
	 */
	public void addArtifact(String uid, String targetFolder, String filename, String clientId, String extra, boolean isFolder) {
		if (enabled) {
			// Nothing is tracked while this flag is set
			return;
		}
		filename = CommonUtil.toForwardSlashes(filename);
		ArtifactList artifactList = artifacts.get(uid.toLowerCase());
		if (artifactList == null) {
			artifactList = new ArtifactList();
			artifacts.put(uid.toLowerCase(), artifactList);
		}
		for (Iterator iterator = artifactList.items.iterator(); iterator.hasNext();) {
			FolderCacheEntry entry = (FolderCacheEntry) iterator.next();
			if (entry.matches(targetFolder, filename, isFolder)) {
				/*
				 * There is already a matching entry. Therefore, we will just update its status
				 */
				entry.setLastUpdate(System.currentTimeMillis());
				entry.setClientId(clientId);	// As new client made the changes
				synchronized(mutex ) {
					entry.setId(++idCounter);	// Assign a new index to the entry
				}
				if (LoggingFW.isDebugEnabled(LOG_TAG)) {
					LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + idCounter + StringDecoder.decode("") + uid + StringDecoder.decode("") + targetFolder + StringDecoder.decode("") + filename + StringDecoder.decode("") + clientId);
				}
				/*
				 * Since this has been updated, so returning. We don't add a new entry
				 */
				return;
			} 
		}
		/*
		 * We didn't find an matching entry. Therefore, add a new one.
		 */
		synchronized(mutex ) {
			idCounter++;
			FolderCacheEntry entry = new FolderCacheEntry(targetFolder, filename, idCounter, clientId, isFolder);
			artifactList.items.add(entry);
			if (LoggingFW.isDebugEnabled(LOG_TAG)) {
				LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + idCounter + StringDecoder.decode("") + uid + StringDecoder.decode("") + targetFolder + StringDecoder.decode("") + filename + StringDecoder.decode("") + clientId);
			}
		}
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public long getIdCounter() {
		return idCounter;
	}
	public List<SyncriBoxClientBean> getClients() {
		List<SyncriBoxClientBean> list = new ArrayList<SyncriBoxClientBean>();
		{
			for(Enumeration<String> ntemp = clients.keys(); ntemp.hasMoreElements(); ) {
				String uid = ntemp.nextElement();
				ClientTimes clientTime = clients.get(uid);
				for(Enumeration<String> ntemp2 = clientTime.clientTimes.keys(); ntemp2.hasMoreElements(); ) {
					String clientIdIp = ntemp2.nextElement();
					Long timeStamp = clientTime.clientTimes.get(clientIdIp);
					SyncriBoxClientBean bean = new SyncriBoxClientBean();
					TokenHolder f = new TokenHolder(clientIdIp, "");
					bean.setClientId(f.getTokenAt(0));
					bean.setIpAddress(f.getTokenAt(1));
					bean.setLastAccessedOn(timeStamp);
					bean.setUid(uid);
					list.add(bean);
				}
				
			}
		}
		
		Collections.sort(list);
		
		return list;
	}
	public void toggleEnabled() {
		enabled = !enabled;
	}
	/**
	 * Purges any clients or users who haven't checked in for the last 5 minutes.
	 * Runs at most once a minute.
	 */
	private void purgeStale() {
		long oneMinute = 1000 * 60;
		long fiveMinutes = 5 * oneMinute;
		if ( lastCleanupTime < System.currentTimeMillis() - oneMinute ) {
			// Perform cleanup
			// First identify all the keys
			List<String> keys = new ArrayList<String>();
			for(Enumeration<String> ntemp = clients.keys(); ntemp.hasMoreElements(); ) {
				String uid = ntemp.nextElement();
				ClientTimes clientTime =  clients.get(uid);

				List<String> ips = new ArrayList<String>();
				for(Enumeration<String> ntemp2 = clientTime.clientTimes.keys(); ntemp2.hasMoreElements(); ) {
					String  clientIdIp = ntemp2.nextElement();
					Long cTime = clientTime.clientTimes.get(clientIdIp);
					if (cTime < System.currentTimeMillis() - fiveMinutes) {
						// This is stale. Delete it later
						ips.add(clientIdIp);
					}
				}
				// Now delete the stale client-Ip for the User
				for (Iterator iterator = ips.iterator(); iterator.hasNext();) {
					String ip = (String) iterator.next();
					clientTime.clientTimes.remove(ip);
					LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + ip + StringDecoder.decode("") + uid);
				}
				// Now check if we need to delete the uid
				if (clientTime.clientTimes.isEmpty()) {
					keys.add(uid);
				}
					
			}
			// Now delete the client object identified by its UID
			for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				LoggingFW.log(10000, LOG_TAG, key + StringDecoder.decode(""));
				clients.remove(key);
			}
			lastCleanupTime = System.currentTimeMillis();			
		}
	}
}
