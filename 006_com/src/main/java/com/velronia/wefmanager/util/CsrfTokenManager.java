/*
 * Remembers every token it has seen in one shared instance, so a second use of the same token is
 * detected. consumeToken records a token on first sight and returns true on any repeat. Each new
 * token also triggers purgeExpiredTokens, which removes entries older than three days.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

public class CsrfTokenManager {

	private static final String LOG_SOURCE = "UploadCrsfManager";
	private long lastCleanupTime = System.currentTimeMillis();
	private static CsrfTokenManager instance = null;
	private Hashtable<String, Long> tokens = new Hashtable<String, Long>();

	/**
	 * Records the token.
	 * 
	 * @return true if the token was already recorded
	 */
	public boolean consumeToken(String tn) {
		if (tokens.containsKey(tn))
			return true;

		LoggingFW.log(10000, LOG_SOURCE,
				StringDecoder.decode("") + tokens.size());
		// The time of first sight is stored. Repeats return before this line, so they never
		// refresh it.
		tokens.put(tn, new Long(System.currentTimeMillis()));
		purgeExpiredTokens();
		return false;
	}

	// Runs at most every 3 hours and drops tokens older than 3 days
	private void purgeExpiredTokens() {
		// 10800000 ms is 3 hours and 259200000 ms is 3 days. An entry added at time t is dropped
		// by the first purge after t plus 3 days.
		if (lastCleanupTime > System.currentTimeMillis() - 10800000L)
			return;

		lastCleanupTime = System.currentTimeMillis();
		LoggingFW.log(10000, LOG_SOURCE, StringDecoder.decode(""));
		for (Enumeration<String> e = tokens.keys(); e.hasMoreElements();) {
			String token = e.nextElement();
			if (tokens.get(token).longValue() < System.currentTimeMillis() - 259200000L)
				tokens.remove(token);
		}
	}

	private CsrfTokenManager() {
	}

	public static CsrfTokenManager getInstance() {
		if (instance == null)
			instance = new CsrfTokenManager();
		return instance;
	}
}
