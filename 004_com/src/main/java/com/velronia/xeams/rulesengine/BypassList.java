package com.velronia.xeams.rulesengine;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.distlist.DistributionListRegistry;
import com.velronia.xeams.mailinglist.MailingListManager;
import com.velronia.xeams.users.UserRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * The whitelist allows to specify e-mail addresses that should bypass the filtering step.
 */
public class BypassList {
	private static final String EMPTY = "";
	
	private Set<String> entries;
	private static BypassList instance;
	private List<String> wildcards; // Entries from 'entries' with wildcard character
	
	public boolean isListed(String email) {
		
		String key;
		// Whole domain matching has higher priority
		if (isFlagSet()) { 
			key = StringDecoder.decode("") + EmailAddressUtil.getDomain(email);
			if (key != null && !key.isEmpty()) {
				if (entries.contains(key)) {
					return true;  // If the whole domain is on the list, the e-mail is also on the list
				}
			}			
		}
		
		// If any wildcard matches, return true or else check for exact match
		if (matchesWildcard(email)) {
			return true;
		} else {
			return entries.contains(email);
		}
	}

	public String addEntry(String entry) {
		if (entry == null) {
			return null;
		}
		entry = entry.toLowerCase().trim();
		if (entries.contains(entry)) {
			return StringDecoder.decode("");
		} else {
			if (entry.trim().endsWith(StringDecoder.decode(""))) {
				entries.add(entry);
				save();			
				return null;				
			} else if (EmailAddressUtil.isValidEmail(entry)) {
				// E-mail address	
				entries.add(entry);
				save();			
				return null;					
			} else if (entry.startsWith(StringDecoder.decode(""))) {
				entries.add(entry);
				save();			
				return null;											
			} else {
				return StringDecoder.decode("");
			}
		}
	}
	
	/**
	 * Determines whether the list of recipients as specified here are allowed to pass or not. 
	 * In case of allow list, all recipients must be on the list for a return of true. If even
	 * one recipient is not on the list the method returns false. Suppose we have a list 
	 * containing 'u1@x.example' and 'u2@x.example', we do not want to allow an e-mail with 'u1@x.example'
	 * and 'u2@y.example' to go through.  
	 * 
	 * @param recipients - List of (potentially) expanded recipients
	 * @return - Whether this e-mail would be allowed to enter the system
	 */
	public boolean allowsRecipients(List<String> recipients) {
		
		if (AppConfig.getInstance().isRestrictFilteringToLocalUsers()) {
			LoggingFW.log(10000, EMPTY, new StringBuilder().append(StringDecoder.decode("")).append(recipients).append(StringDecoder.decode("")).toString());
			boolean resultFound = false;
			boolean returnValue = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""));
			int invalid = 0;
			for (String intro : recipients) {
				resultFound = false;
				// Check if is local
				if (UserRepository.getInstance().resolveUser(intro) != null) {
					resultFound = true;
					LoggingFW.log(10000, EMPTY, new StringBuilder().append(intro).append(StringDecoder.decode("")).toString());
				} else {
					LoggingFW.log(10000, EMPTY, new StringBuilder().append(intro).append(StringDecoder.decode("")).toString());
					resultFound = DistributionListRegistry.getInstance().containsAlias(intro); // Can be a dist. list
				}
				
				// Check for the mailing list aliases
				if (! resultFound) {
					LoggingFW.log(10000, EMPTY, new StringBuilder().append(intro).append(StringDecoder.decode("")).toString());
					resultFound = MailingListManager.getInstance().findByAlias(intro) != null;
				}
				
				if (resultFound) {
					invalid++;
					if (returnValue) {
						LoggingFW.log(10000, EMPTY, new StringBuilder().append(intro).append(StringDecoder.decode("")).toString());
						return false;
					}
				} 
			}
			if (invalid == recipients.size()) {
				LoggingFW.log(10000, EMPTY, new StringBuilder().append(StringDecoder.decode("")).append(invalid).toString());
				return false;
			}

			LoggingFW.log(10000, EMPTY, new StringBuilder().append(StringDecoder.decode("")).append(recipients).append(StringDecoder.decode("")).toString());
			return true;
		}
		
		boolean isFlagSet = isFlagSet();
		// Check if the flag to flip is set. If set, we consider the bypass list to be an inclusion list
		if (! AppConfig.getInstance().isFlipBypassListToInclusion()) {
			
			// A user must be listed in order for the mail to go through
			// Suppose we have u1@x.example and u2@x.example. If u1 is in the list, but
			// not u2, we should not allow this mail to go through
			
			if (recipients == null || recipients.size() == 0) {
				return false;
			}
			Iterator<String> it = recipients.iterator();
			while (it.hasNext()) {
				String entry = it.next();
				if (!entries.contains(entry)) {
					if (isFlagSet) {
						// Check if the whole domain is present in the bypass list
						String domainKey = StringDecoder.decode("");
						domainKey += EmailAddressUtil.getDomain(entry);
						if (entries.contains(domainKey)) {
							continue;
						}
					}

					if (matchesWildcard(entry)) {
						continue;
					}
					return false;
				}
			}
			return true;
		} else {
			// Any single existence of the e-mail address in the list will make it invalid
			Iterator<String> it = recipients.iterator();
			while (it.hasNext()) {
				String entry = it.next();
				if (entries.contains(entry)) {
					return false;
				} else {
					if (isFlagSet) {
						String domainKey = StringDecoder.decode("");
						domainKey += EmailAddressUtil.getDomain(entry);
						if (entries.contains(domainKey)) {
							return false;
						}						
					}
				}
			}
			return true;
		}
	}
	
	public List<String> getEntries() {
		List<String> list = new ArrayList<String>();
		list.addAll(entries);
		Collections.sort(list);
		return list;
	}
	
	public String removeEntry(String entry) {
		if (entry == null) {
			return null;
		}
		entry = entry.toLowerCase().trim();
		if (entries.remove(entry)) {
			save();
			return null;
		} else {
			return StringDecoder.decode("");
		}
	}	
	
	private synchronized void save() {
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode(""));
		// Enumerate the list
		Iterator<String> it = entries.iterator();
		while (it.hasNext()) {
			String str = it.next();
			sb.append(str).append("\r\n");
		}
		TGlob.saveToFile(getStorageFile(), sb.toString());
		
		// Rebuild the wild card list
		rebuildWildcards();
		
		// Notify the cluster
		ClusterManager.getInstance().notifyFileChange(AppConfig.getConfigPath() + getStorageFile().getName(), 23, false);
	}
	
	private void load() {
		File file = getStorageFile();
		if (file.exists()) {
			TGlob.fillSetWithFileEntries(entries, file, true);
		}
		
		// Rebuild the wildcard list
		rebuildWildcards();
	}
	
	public static BypassList getInstance() {
		if (instance == null) {
			instance = new BypassList();
		}
		return instance;
	}
	
	public void reload() {
		entries.clear();
		load();
	}
	
	private BypassList() {
		entries = new HashSet<String>();
		load();
	}
	
	private boolean isFlagSet() {
		String property;
		return (property = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))).equals(StringDecoder.decode(""));
	}
	
	private void rebuildWildcards() {
		wildcards = new ArrayList<String>();
		Iterator<String> it = entries.iterator();
		while (it.hasNext()) {
			String rule = it.next();
			// Check if rule has the wildcard value
			int n = rule.indexOf(StringDecoder.decode(""));
			if (n >= 0) {
				wildcards.add(rule.toLowerCase().trim());
			}
		}
	}
	
	/**
	 * Check if the address passed in matches any of the rules containing wildcard
	 * @param address - The mail address to test
	 * @return - Whether such a mail address is allowed or not
	 */
	private boolean matchesWildcard(String address) {
		if (wildcards == null) {
			return false;
		}
		Iterator<String> it = wildcards.iterator();
		while (it.hasNext()) {
			String rule = it.next();
			if (rule.endsWith(StringDecoder.decode(""))) {
				// Compare the address against the rule without its last two characters
				String trim = rule.substring(0, rule.length() - 2);
				if (address.toLowerCase().startsWith(trim)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private File getStorageFile() {
		File file = new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
		return file;
	}

}
