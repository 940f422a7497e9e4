package com.velronia.commons.util;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>
 * A nonce store backed by a Hashtable.
 * Stores server-generated nonces with their creation timestamps and
 * allows each nonce to be used once, to prevent replay attacks.
 * </p>
 *
 */
public class NonceStore {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Internal map of nonce -> entry */
    Hashtable<String, NonceEntry> entries = new Hashtable<String, NonceEntry>();

	private static NonceStore instance = null;

	private NonceStore () {

	}

	/**
	 * Singleton instance
	 */
	public static NonceStore getInstance () {
		if (instance == null) {
			instance = new NonceStore();
		}
		return instance;
	}

    /**
     * Marks a nonce as used.
     * @param nonce The nonce to check
     * @return true if nonce was present and not used before, false otherwise
     */
    public boolean markUsed (String nonce) {
    	NonceEntry nonceEntry;
    	if ((nonceEntry = entries.get(nonce)) == null) {
    		return false;
    	}
    	if (!nonceEntry.used) {
        	nonceEntry.used = true;
    		return true;
    	}
    	return false;
    }

    /**
     * Generates a new nonce and adds it to the store.
     * @return The generated nonce string
     */
    public String newNonce () {
    	String nonce = DigestUtil.hashString(Long.toString(System.currentTimeMillis()) + RANDOM.nextLong());
    	entries.put(nonce, new NonceEntry());
    	purgeExpired();
        return nonce;
    }

    /**
     * Removes all expired nonces from the store.
     */
    public void purgeExpired () {
    	int expirationTimeMS = 600000;
        for (Enumeration<String> keys = entries.keys(); keys.hasMoreElements(); ) {
        	String nextKey = keys.nextElement();
        	NonceEntry nonceEntry = entries.get(nextKey);
        	if (nonceEntry != null && nonceEntry.timestamp < System.currentTimeMillis() - expirationTimeMS) {
        		entries.remove(nextKey);
        	}
        }
    }
}
