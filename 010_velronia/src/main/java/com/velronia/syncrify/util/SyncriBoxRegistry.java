package com.velronia.syncrify.util;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.bean.SyncriBoxArtifactBean;
import com.velronia.syncrify.bean.SyncriBoxClientBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import unnamed.STR;

public class SyncriBoxRegistry {
	/**
	 * A bucket contains named entries (files or folders)
	 */
	class ArtifactBucket {
		List<FolderCacheEntry> items;
		ArtifactBucket() {
			items = new Vector<FolderCacheEntry>();
		}
	}
	
	// ---------------------- Private -----------------------------------------------
	
	// Artifact buckets keyed by lower-case UID
	private Hashtable<String, ArtifactBucket> artifactsByName = new Hashtable<String, ArtifactBucket>();
	
	private static final String loggerName = "SyncriBoxManager";
	
	private long lastId = 0;
	
	private boolean paused;
	private String mutex ;
	
	static class ClientBucket {
		Hashtable<String, Long> times;
		ClientBucket() {
			times = new Hashtable<String, Long>();
		}
	}
	
	private long lastCleanupTime;
	
	private Hashtable<String, ClientBucket> clientAccess = new Hashtable<String, ClientBucket>();

	private synchronized void recordClientAccess(String uid, String clientName, String ipAddress) {
		ClientBucket clientBucket;
		if ((clientBucket = clientAccess.get(uid)) == null) {
			clientBucket = new ClientBucket();
			clientAccess.put(uid, clientBucket);
		}
		clientBucket.times.put("" + clientName + "" + ipAddress, System.currentTimeMillis());

		purgeExpired();
	}
	
	
	//---------------------------- Public --------------------------- 
	
	public void togglePaused() {
		paused =! paused;
	}
	
	public List<String> getArtifactNames () {
		List<String> list = new ArrayList<String>();
		
		list.addAll(artifactsByName.keySet());
		Collections.sort(list);
		
		return list;
	}
	
	/**
	 * Returns a list of all the artifacts for the given name.
	 */
	public List<SyncriBoxArtifactBean> getArtifacts(String name) {
		List<SyncriBoxArtifactBean> list = new ArrayList<SyncriBoxArtifactBean>();
		for (Enumeration enumeration = artifactsByName.keys(); enumeration.hasMoreElements();) {
			String key = (String) enumeration.nextElement();
			if (name != null && !name.equalsIgnoreCase(key)) {
				continue;
			}
			for (Iterator iter = artifactsByName.get(key).items.iterator(); iter.hasNext();) {
				FolderCacheEntry fir = (FolderCacheEntry) iter.next();
				list.add(new SyncriBoxArtifactBean(fir, key));
			}
		}
		
		Collections.sort(list);
		return list;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	public List<SyncriBoxClientBean> getClients() {
		List<SyncriBoxClientBean> list = new ArrayList<SyncriBoxClientBean>();
		for (Enumeration enumeration = clientAccess.keys(); enumeration.hasMoreElements();) {
			String uid = (String) enumeration.nextElement();
			ClientBucket info = clientAccess.get(uid);

			for (Enumeration e  = info.times.keys(); e.hasMoreElements();) {
				String synamail = (String) e.nextElement();
				Long accessTime = info.times.get(synamail);
				
				SyncriBoxClientBean bean = new SyncriBoxClientBean();
				CommandLine tok2 = new CommandLine(synamail, "");
				bean.setClientId(tok2.getToken(0));
				bean.setIpAddress(tok2.getToken(1));
				bean.setLastAccessedOn(accessTime);
				bean.setUid(uid);
				
				list.add(bean);
			}
		}
		
		Collections.sort(list);
		return list;
	}
	
	private static SyncriBoxRegistry instance = null;
	
	public static SyncriBoxRegistry getInstance() {
		if (instance == null) {
			instance = new SyncriBoxRegistry();
		}
		return instance;
	}
	
	/**
	 * The private constructor ensures that an instance of this class
	 * cannot be created externally.
	 */
	private SyncriBoxRegistry() {
		mutex = "TheMutex";
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	/**
	 * Returns all updates made to all artifacts for the given UID. 
	 * Removes all stale entries.
	 */
	public List<FolderCacheEntry> collectUpdates(String uid, long lastSeenId, String clientName, String ipAddress) {
		recordClientAccess(uid, clientName, ipAddress);
		
		List<FolderCacheEntry> list = new ArrayList<FolderCacheEntry>();
		
		if (LoggingFW.isDebugEnabled(loggerName)) {
			LoggingFW.log(10000, loggerName, STR.decode("") + uid 
					+ STR.decode("") + lastSeenId 
					+ STR.decode("") + clientName);
		}
		
		ArtifactBucket bucketWithName = artifactsByName.get(uid.toLowerCase());
		if (bucketWithName != null) {
			List<Integer> removeList = new ArrayList<Integer>();
			for (int i = 0; i < bucketWithName.items.size(); i++) {
				FolderCacheEntry item = (FolderCacheEntry) bucketWithName.items.get(i);
				// Ignore if the request for this item came from the same
				// client
				if (clientName != null && !clientName.isEmpty() && clientName.equals(item.getClientId())) {
					continue;
				} 
				// Mark the item for removal if it is stale
				if (item.isStale()) {
					removeList.add(Integer.valueOf(i));
					continue;
				}
				// Add this item to the return list if this item contains newer data
				if (item.getId() > lastSeenId) {
					list.add(item);
					if (LoggingFW.isDebugEnabled(loggerName)) {
						LoggingFW.log(10000, loggerName, STR.decode("") + item.toString());
					} 
				}	
			}
			
			// Now remove all the stale items, if any.
			for (int i = removeList.size()-1; i >= 0; i--) {
				bucketWithName.items.remove(removeList.get(i).intValue());
			}
			
			if (LoggingFW.isDebugEnabled(loggerName)) {
				LoggingFW.log(10000, loggerName, STR.decode("") + list.size() 
						+ STR.decode("") + removeList.size());
			}
		}
		
		return list;
	}

	public long getLastId() {
		return lastId;
	}
	
	/**
	 * Puts a new artifact in the given bucket.
	 *
	 */
	public void storeArtifact(String uid, String path, String parentPath, 
			String clientName, String ipAddress, boolean isLeaf) {
		if (paused) {
			return;
		}
		
		// Normalize the parent path so that the same artifact is stored only once
		parentPath = FileUtil.normalizePath(parentPath, false);
		
		String uidLowerCase = uid.toLowerCase();
		
		// Get the bucket for the given UID. Create one if none exists.
		ArtifactBucket b = artifactsByName.get(uidLowerCase);
		if (b == null) {
			b = new ArtifactBucket();
			artifactsByName.put(uidLowerCase, b);
		}

		// Check if the same artifact has been already put in the bucket. If so,
		// update its timestamp, client and id and return.
		for (Iterator iter = b.items.iterator(); iter.hasNext();) {
			FolderCacheEntry fir = (FolderCacheEntry) iter.next();
			if (fir.matches(path, parentPath, isLeaf)) {
				fir.setLastUpdate(System.currentTimeMillis());
				fir.setClientId(clientName);
				synchronized (mutex) {
					lastId++;
					fir.setId(lastId);
				}
				if (LoggingFW.isDebugEnabled(loggerName)) {
					LoggingFW.log(10000, loggerName, STR.decode("") + lastId 
							+ STR.decode("") + uid 
							+ STR.decode("") + path 
							+ STR.decode("") + parentPath 
							+ STR.decode("") + clientName);
				} 
				return;
			}
		}
		
		// Finally, it is a new item, put it in the bucket.
		synchronized (mutex) {
			lastId++;
			FolderCacheEntry fir = new FolderCacheEntry(path, parentPath, lastId, clientName, isLeaf);
			b.items.add(fir);
			if (LoggingFW.isDebugEnabled(loggerName)) {
				LoggingFW.log(10000, loggerName, STR.decode("") + lastId 
						+ STR.decode("") + uid 
						+ STR.decode("") + path 
						+ STR.decode("") + parentPath 
						+ STR.decode("") + clientName);
			}
		}
	}
	
	
	private void purgeExpired() {
		
		if (lastCleanupTime < System.currentTimeMillis() - 60000) {
			List<String> clientsToPurge = new ArrayList<String>();
			for (Enumeration enumeration = clientAccess.keys(); enumeration.hasMoreElements();) {
				String uid = (String) enumeration.nextElement();
				
				ClientBucket info = clientAccess.get(uid);
				Enumeration e  = info.times.keys();
				
				List<String> clientsToDeleteFromTheBucket = new ArrayList<String>(); 
				for (;e.hasMoreElements();) {
					String client = (String) e.nextElement();
					Long time = info.times.get(client);
					
					if (time < System.currentTimeMillis() - (60 * 5000)) {
						clientsToDeleteFromTheBucket.add(client);
					}
				}
				
				for (Iterator iter = clientsToDeleteFromTheBucket.iterator(); iter.hasNext();) {
					String client = (String) iter.next();
					info.times.remove(client);
					LoggingFW.log(10000, loggerName, STR.decode("") + client 
							+ STR.decode("") + uid);
				}
				
				if (info.times.isEmpty()) {
					clientsToPurge.add(uid);
				}
			}
			
			for (Iterator iter = clientsToPurge.iterator(); iter.hasNext();) {
				String uid = (String) iter.next();
				LoggingFW.log(10000, loggerName, uid + STR.decode(""));
				clientAccess.remove(uid);
			}
			
			lastCleanupTime = System.currentTimeMillis();
		}
	}

}
