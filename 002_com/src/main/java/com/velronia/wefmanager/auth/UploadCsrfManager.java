package com.velronia.wefmanager.auth;

import com.velronia.commons.util.logging.LoggingFW;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Keeps the upload tokens that were used, to prevent Cross Site Request Forgery attacks.
 * A token that has already been used for an upload is rejected; tokens older than 3 days are purged.
 * 
 *
 */
public class UploadCsrfManager {

	private static UploadCsrfManager instance = null;
	private long lastCleanup = System.currentTimeMillis();
	private Hashtable<String, Long> tokens = new Hashtable<String, Long>();
	private final static String LOG_TAG = "UploadCrsfManager";

	/**
	 * 
	 * @param token
	 * 
	 * @return boolean True if the same token had been used for upload earlier - will need to reject the upload
	 *         False if this is the first time user is uploading - and allow upload
	 */
	public boolean registerToken(final String token) {
		if (tokens.containsKey(token)) {
			// user has re-hit the upload button. Not allowed
			return true;
		}
		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + tokens.size());
		tokens.put(token, Long.valueOf(System.currentTimeMillis()));
		purgeExpiredTokens();
		return false;
	}

	private void purgeExpiredTokens() {
		if (lastCleanup > (System.currentTimeMillis() - 3*60*60*1000)) {
			// cleanup runs at most every 3 hours
			return;
		}

		lastCleanup = System.currentTimeMillis();
		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
		for (Enumeration<String> e = tokens.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			Long value = (Long) tokens.get(key);
			if (value.longValue() < (System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000)) {
				// remove keys that are older than 3 days
				tokens.remove(key);
			}
		}
	}

	private UploadCsrfManager() {
	}

	public static UploadCsrfManager getInstance() {
		if (instance == null) {
			instance = new UploadCsrfManager();
		}
		return instance;
	}
}
