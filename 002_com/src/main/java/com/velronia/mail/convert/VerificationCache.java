/*
 * Process-wide singleton that caches the results of checking mail addresses against the SMTP
 * server set by configure. isAddressValid remembers lower-cased addresses that passed
 * SmtpClient.checkRecipients. verifyMapping remembers alias-to-address pairs confirmed through
 * ContentTypeParser.testConnection. Only positive results are cached. Each cache is emptied by
 * configure, or once it is older than an interval in hours that is read from a system property on
 * every call.
 */
package com.velronia.mail.convert;

import unnamed.StringDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.http.util.SmtpClient;
import com.velronia.crypto.ErrorCodeException;

public class VerificationCache {
	private String server;
	private int port;
	private int maxRetries;
	private long lastDomainClear;
	private long lastMappingClear = System.currentTimeMillis();
	
	private Hashtable<String, String> mappingCache;
	private Set<String> verifiedDomains;
	
	private static VerificationCache instance = null;
	
	public static VerificationCache getInstance() {
		if (instance == null)
			instance = new VerificationCache();
		return instance;
	}
	
	public void configure(String server, int port, int maxRetries) {
		this.server = server;
		this.port = port;
		this.maxRetries = maxRetries;
		
		mappingCache.clear();
		verifiedDomains.clear();

		lastMappingClear = lastDomainClear = System.currentTimeMillis();
	}
	
	public boolean isAddressValid(String address, String mailFrom, boolean preferXvrfy) throws ErrorCodeException {
		
		if (address == null)
			return false;
		
		// Long.parseLong throws NumberFormatException for a non-numeric property; an interval of
		// 24 gives 24 * 3600 * 1000 = 86,400,000 ms.
		long defaultClearInterval = Long.parseLong(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		if (lastDomainClear < System.currentTimeMillis() - defaultClearInterval * 3600L * 1000L) {
			verifiedDomains.clear();
			lastDomainClear = System.currentTimeMillis();
		}
		
		if (verifiedDomains.contains(address.toLowerCase()))
			return true;

		SmtpClient smtpclient = new SmtpClient();
		List<String> recipients = new ArrayList<String>();
		recipients.add(address);
		
		int[] z = smtpclient.checkRecipients(server, port, recipients, mailFrom, preferXvrfy);
		
		// Only a first result code of 1 counts as valid; other codes are not cached, so the next
		// call asks the server again.
		boolean isValid = (z[0] == 1);
		
		if (isValid)
			verifiedDomains.add(address.toLowerCase());
		
		return isValid;
	}
	
	public boolean verifyMapping(String aliasAddress, String alternativeAddress) {
		
		long defaultClearInterval = Long.parseLong(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		if (lastMappingClear < System.currentTimeMillis() - defaultClearInterval * 3600L * 1000L) {
			mappingCache.clear();
			lastMappingClear = System.currentTimeMillis();
		}

		if (aliasAddress == null || alternativeAddress == null)
			return false;
		
		String cacheKey = aliasAddress.toLowerCase();
		
		String test = mappingCache.get(cacheKey);
		// The alias key is lower-cased, but the cached alternative is compared case-sensitively.
		if (test != null)
			return test.equals(alternativeAddress);
		
		StringBuffer error = new StringBuffer();
		// Result 1 is cached and accepted, 2 is rejected silently without caching, and any other
		// code is logged at level 30000 with the error text.
		int result = ContentTypeParser.testConnection(server, port, cacheKey, alternativeAddress, maxRetries, error);
		if (result == 1) {
			mappingCache.put(cacheKey, alternativeAddress);
			return true;
		}
		else {
			if (result == 2) {
				return false;
			}
			else {
				LoggingFW.log(30000, this, StringDecoder.decode("") + error.toString());
				return false;
			}
		}
	}
	
	private VerificationCache() {
		lastDomainClear = System.currentTimeMillis();
		
		mappingCache = new Hashtable<String, String>();
		verifiedDomains = new HashSet<String>();
	}
}
