package com.velronia.syncrify.d;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * Remembers the backup profiles that are currently locked.
 * 
 * <p>Syncrify Project</p>
 *
 */
public class LockRegistry {
	private Map<String, LockEntry> entries = new Hashtable<String, LockEntry>();
	private static LockRegistry instance = null;
	
	/**
	 * Release the key. If a username is given, the key is only removed when it matches the owner
	 *  
	 * @param backupProfile
	 * @param username owner of the lock, or null to release regardless of the owner
	 */
	public boolean release(String backupProfile, String username) {
		LockEntry entry = entries.get(backupProfile);
		if (entry == null) {
			return false;
		}
		entry.setState(LockEntry.STATE_FREE);
		
		// When the owner is known, only the owner may remove the key
		if (username != null && !username.equals(entry.getOwner())) {
			return false;
		}
		
		entries.remove(backupProfile);
		return true;
	}

	/**
	 * Allow the process that is waiting on lock to refresh the time. 
	 */
	public boolean refresh(String backupProfile, boolean inImage) {
		// The idea is to remove stale keys. Is the cleanup required when refresh is requested? 
		// Is it even important to cleanup?
		evictExpired();
		
		LockEntry entry = entries.get(backupProfile);
		if (entry != null) {
			if (entry.getState() == LockEntry.STATE_HELD) {
				entry.setState(LockEntry.STATE_WAITING);
				LoggingFW.log(20000, this, entry.getKey() + StringDecoder.xorDecode(""));
			}
			if (inImage) {
				entry.setTimestamp(System.currentTimeMillis());
			}			
			return true;
		}
		return false;
	}
	
	private void evictExpired() {
		Iterator iter = entries.keySet().iterator();

		List<String> stales = new ArrayList<String>();
		LockEntry entry = null;
		for (; iter.hasNext();) {
			String k = (String) iter.next();
			entry = entries.get(k);
			// Entries not refreshed within the last 30 minutes are stale
			if (entry.getTimestamp() < (System.currentTimeMillis() - 1800000L)) {
				stales.add(k);
			}
		}

		for (Iterator i2 = stales.iterator(); i2.hasNext();) {
			String k = (String) i2.next();
			entries.remove(k);
		}
	}

	public static LockRegistry getInstance() {
		if (instance == null) {
			instance = new LockRegistry();
		}
		return instance;
	}

	private LockRegistry() {}
	
	/**
	 * Sets the result for the thread to pick up
	 * 
	 * @param key
	 * @param result
	 */
	public void setResult(String key, String result) {
		LockEntry entry = entries.get(key);
		if (entry != null) {
			entry.setResult(result);
		}
	}
	
	public LockEntry getEntry(String key) {
		return entries.get(key);
	}
	
	/**
	 * Try to acquire lock for 5 miniutes, if still nothing then exit
	 * 
	 * @param key
	 * @param password used for difference invocation of same method. will reside in owner. can be anything
	 * @param allowReentrancy - Allow another owner to take over the lock. 
	 * @return int, should be one of the following. 0=already held by the same owner,
	 * 1=confirmed ownership and waiting (300 seconds, time out), 2=lock held by someone else
	 */
	public int acquire(String key, String password, boolean allowReentrancy) {
		int result = tryAcquire(key, password, allowReentrancy);
		if (result == 1) {
			// Return only when the status changes from STATUS_HELD to STATUS_WAITING
			LockEntry entry = entries.get(key);
			if (entry != null) {
				long started = System.currentTimeMillis();				
				for(;;) {
					CommonUtil.sleep(500);
					if (entry.getState() == LockEntry.STATE_WAITING) {
						LoggingFW.log(20000, this, StringDecoder.xorDecode("") + key);
						break;
					}					
					if (started + 300000L < System.currentTimeMillis()) {
						break;
					}
				}
			} else {
				LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			}
		} else if (result == 0) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
		}
		return result;
	}
	

	private int tryAcquire(String key, String password, boolean allowReentrancy) {
		LockEntry entry = null;

		// Check if exits
		entry = entries.get(key);
		if (entry == null) {
			entry = new LockEntry(key);
			entry.setOwner(password);
			entry.setState(LockEntry.STATE_HELD);
			entries.put(key, entry);
			return 1;
		}

		// Owner is requesting lock, go back with list status. This
		// is based on the assumption that a new thread will always have a new password
		if (entry.getOwner().equals(password)) {
			return 0;
		}
		
		// If allowed, the new owner takes over the lock
		if (allowReentrancy) {
			entry = new LockEntry(key);
			entry.setOwner(password);
			entry.setState(LockEntry.STATE_HELD);
			entries.put(key, entry);	
			return 1;
		}

		// Someone else it there and we must wait
		return 2;
	}	
}
