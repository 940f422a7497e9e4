/*
 * Keeps one process-wide set of backup holders, created lazily by getInstance. A holder must be
 * added before recordCompletedFile or recordTransfer can update it. Lookups and removals build a
 * probe holder from the profile name and user id and rely on DRProfileBackupHolder's equals and
 * hashCode to find the stored one. When no holder matches, these calls return null or false and
 * change nothing.
 */
package com.velronia.syncrify.backup;

import com.velronia.syncrify.bean.DRProfileBackupHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class maintains an up-to-date representation of a list of `DRProfileBackupHolder`
 * 
 *
 */
public class BackupHolderRegistry {
	
	private static BackupHolderRegistry instance = null;
 

	/**
	 * A HashSet, so membership follows the holder's equals and hashCode and has no order;
	 * listHolders sorts a copy when order matters.
	 */
	private Set<DRProfileBackupHolder> holders;
	
	/**
	 * Adds an instance to this registry. If an instance with the same key is added again,
	 * only the first one will be retained.
	 */
	public DRProfileBackupHolder addHolder(String profileName, String userId) {
		// The constructor takes the user id first and the profile name second, the reverse of this
		// method's parameters.
		DRProfileBackupHolder h = new DRProfileBackupHolder(userId, profileName);
		// A duplicate gets null and leaves the stored holder and its counters untouched, so
		// callers can tell a new registration from an existing one.
		if (holders.contains(h)) {
			return null;
		}
		holders.add(h);
		return h;
	}

	public DRProfileBackupHolder recordCompletedFile(String profileName, String userId) {
		// With no registered holder the result is null and no counter moves.
		DRProfileBackupHolder h = findHolder(profileName, userId);
		if (h != null) {
			h.incrementTotalCompletedFiles();
		}
		return h;
	}
	
	public boolean removeHolder(String profileName, String userId) {
		// Returns true only if a matching holder was in the set.
		return remove(new DRProfileBackupHolder(userId, profileName));
	}
	
	public boolean remove(DRProfileBackupHolder target) {
		return holders.remove(target);
	}
	
	public DRProfileBackupHolder findHolder(String profileName, String userId) {
		DRProfileBackupHolder target = new DRProfileBackupHolder(userId, profileName);
		if (holders.contains(target)) {
			// contains only proves a match exists; the loop returns the stored instance, which
			// carries the counters, rather than the new probe.
			for (Iterator<DRProfileBackupHolder> iterator = holders.iterator(); iterator.hasNext();) {
				DRProfileBackupHolder d = iterator.next();
				if (d.equals(target)) {
					return d;
				}
			}
			return null;
		}
		return null;
	}
	
	public DRProfileBackupHolder recordTransfer(String profileName, String userId, long bytes) {
		DRProfileBackupHolder d = findHolder(profileName, userId);
		if (d != null) {
			d.incrementTransferredBytes(bytes);
		}
		return d;
	}

	private BackupHolderRegistry() {
		holders = new HashSet<DRProfileBackupHolder>();
	}

	public static BackupHolderRegistry getInstance() {
		if (instance == null) {
			instance =new BackupHolderRegistry();
		}
		return instance;
	}
	
	public List<DRProfileBackupHolder> listHolders() {
		// Copying into a list lets the holders be sorted by their natural ordering without
		// touching the set; the holder objects themselves are shared, not copied.
		List<DRProfileBackupHolder> x = new ArrayList<DRProfileBackupHolder>();
		x.addAll(holders);
		Collections.sort(x);
		return x;
	}
	
}
