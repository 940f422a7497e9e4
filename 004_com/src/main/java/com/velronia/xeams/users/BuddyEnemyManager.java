/*
 * Keeps each user's buddy and enemy lists as two relation stores that map a lowercased owner
 * address to sender addresses, each loaded from its own file in the config folder. A lazily
 * created singleton serves every caller, and its synchronized methods handle one change at a time.
 * Each change writes the affected store back to disk at once.
 */
package com.velronia.xeams.users;

import com.velronia.commons.cache.RelationStore;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * The users' buddy (allowed senders) and enemy (blocked senders) lists when they are kept apart from
 * the users: each a relation of user address to sender addresses, saved in the config folder.
 */
public class BuddyEnemyManager {

	private static BuddyEnemyManager instance;

	private final RelationStore buddies;
	private final RelationStore enemies;

	private BuddyEnemyManager() throws InvalidInputException {
		buddies = new RelationStore(new File(AppConfig.getConfigPath(), "BuddyList.txt"));
		enemies = new RelationStore(new File(AppConfig.getConfigPath(), "EnemyList.txt"));
	}

	public static synchronized BuddyEnemyManager getInstance() {
		if (instance == null) {
			try {
				instance = new BuddyEnemyManager();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, BuddyEnemyManager.class, StringDecoder.decode("") + e.getMessage());
				// The failure reaches the caller unchecked and leaves instance null, so the next
				// call tries to build it again.
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return instance;
	}

	private RelationStore store(boolean buddy) {
		return buddy ? buddies : enemies;
	}

	/**
	 * A null owner becomes the empty key, and lowercasing makes owner lookups ignore case.
	 */
	private static String key(String owner) {
		return owner == null ? "" : owner.toLowerCase();
	}

	public synchronized void addEntry(boolean buddy, String owner, String email) {
		store(buddy).addEntry(key(owner), email.toLowerCase());
		store(buddy).save();
	}

	/**
	 * Removal drops the owner's whole key, adds back the remaining values and saves. For example,
	 * with a, b and c, removing B leaves a and c. A null or absent email returns false and writes
	 * nothing.
	 */
	public synchronized boolean removeEntry(boolean buddy, String owner, String email) {
		RelationStore store = store(buddy);
		List<String> values = store.getSortedValues(key(owner));
		if (email == null || !values.remove(email.toLowerCase())) {
			return false;
		}
		store.removeKey(key(owner));
		for (String value : values) {
			store.addEntry(key(owner), value);
		}
		store.save();
		return true;
	}

	public synchronized String[] getEntries(boolean buddy, String owner) {
		return store(buddy).getSortedValues(key(owner)).toArray(new String[0]);
	}

	public synchronized Set<String> getSet(boolean buddy, String owner) {
		return store(buddy).getValues(key(owner));
	}

	public synchronized void clearList(boolean buddy, String owner) {
		store(buddy).removeKey(key(owner));
		store(buddy).save();
	}

	public void clearEntries(boolean buddy, String owner) {
		clearList(buddy, owner);
	}

	/** Takes in the buddy relations a connector sends. */
	public synchronized void register(RelationStore relations) {
		// Only the buddy store takes the merge; the enemy lists stay as they are.
		buddies.mergeFrom(relations);
		buddies.save();
	}
}
