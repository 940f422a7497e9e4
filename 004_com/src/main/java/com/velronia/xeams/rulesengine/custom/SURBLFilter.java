/*
 * Finds link hosts in a message body and checks them against DNS blocklists, scoring the filter's
 * weight on the first listed host. Hosts from URL matches are reduced to a registered domain,
 * using a downloaded list of suffixes, and are looked up with a suffix appended. Hosts from a
 * second text pattern are looked up in reversed-name form. Positive answers go into a static set
 * shared by all instances; the cache manager can print, clear or trim it through the CacheContract
 * methods. Registration with the cache manager happens once, in the static initializer.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CacheRegistry;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.UrlFetcher;
import com.velronia.xeams.util.BrandingSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Scan the links embedded in the HTML text. If any of the hosts found within
 * the links are listed in SURBL, return the filter's weight.
 * 
 * 
 */
public class SURBLFilter extends CustomFilter implements CacheContract {

	/**
	 * Holds only domains found listed, so an unlisted domain is queried again on every message.
	 */
	private static Set<String> cachedDomains;
	/**
	 * Set by registerWithCacheManager; until then getCreationStack returns an empty string.
	 */
	private String creationStack;

	/**
	 * Loaded lazily by isInBlacklistFile and shared by all instances; it stays null until a load
	 * succeeds.
	 */
	private static StringBuffer blacklistContent;
	private final static String blacklistFilePath = AppConfig.getConfigPath() + StringDecoder.decode("");
	private final static String blacklistSourceUrl =
					BrandingSettings.getInstance().getUpdateUrl() +	StringDecoder.decode("");

	// Register for cache related calls, then create the cache
	static {
		// A throwaway instance exists only to register itself, so the registry holds that
		// instance.
		new SURBLFilter().registerWithCacheManager();
		// The set is synchronized so concurrent parseMessage calls can check and add domains.
		cachedDomains = Collections.synchronizedSet(new HashSet<String>(5999));
	}

	@Override
	public String printCachedSize() {
		return StringDecoder.decode("") + cachedDomains.size() + StringDecoder.decode("");
	}

	@Override
	public String getCreationStack() {
		return creationStack == null ? "" : creationStack;
	}

	/**
	 * Returns null for a null host. A host of one or two pieces is returned whole. For three or
	 * more pieces, the last two are joined into a candidate; when the blacklist file contains the
	 * candidate, the third-last piece is put in front, otherwise the candidate is returned.
	 */
	private String getRegisteredDomain(String host) {
		if (host == null) {
			return null;
		}

		// Strip the leading prefix
		host = host.replaceFirst(StringDecoder.decode(""), "");

		// Next split the domain
		String[] pieces = host.split(StringDecoder.decode(""));

		// Hosts may have one or two pieces
		if (pieces.length == 2) {
			return host;
		}

		if (pieces.length == 1) {
			return pieces[0];
		}

		host = pieces[pieces.length - 2] + "" + pieces[pieces.length - 1];
		// The first call may download and save the list. A failed download or save makes this
		// true, so the longer three-piece form is used.
		if (isInBlacklistFile(host)) {
			return pieces[pieces.length - 3] + "" + host;
		}
		
		return host;
	}
	
	/**
	 * Returns the text of every regex match in body order, duplicates included; a null body gives
	 * an empty list.
	 */
	private List<String> extractHostsFromHtml(String body) {
		List<String> hosts = new ArrayList<String>(10);
		List<RegexMatch> matches = new ArrayList<RegexMatch>(10);

		if (body == null) {
			return hosts;
		}

		RegexUtil.findAll(body, StringDecoder.decode(""), matches);
		for (int i = 0; i < matches.size(); i++) {
			RegexMatch match = matches.get(i);
			hosts.add(match.getText());
		}
		
		return hosts;
	}
	
	/**
	 * Its matches are checked by parseMessage as they are, through the reversed-name lookup,
	 * without domain reduction.
	 */
	private List<String> extractHostsFromText(String body) {
		List<String> hosts = new ArrayList<String>(10);
		List<RegexMatch> matches = new ArrayList<RegexMatch>(10);

		if (body == null) {
			return hosts;
		}

		String key = StringDecoder.decode("");
		RegexUtil.findAll(body, key, matches);
		for (int i = 0; i < matches.size(); i++) {
			RegexMatch match = matches.get(i);
			hosts.add(match.getText());
		}
		
		return hosts;
	}
	
	/**
	 * Takes only the first match. If it contains the separator, everything after the separator's
	 * first occurrence is returned. Otherwise a match longer than 7 characters loses its first 7;
	 * a match of 7 characters or fewer gives null.
	 */
	private String getHostFromUrl(String url) {
		String part = RegexUtil.findFirstText(url, StringDecoder.decode(""));
		if (part == null) {
			return null;
		}

		int pos = part.indexOf(StringDecoder.decode(""));
		if (pos >= 0) {
			return part.substring(pos + 1);
		}

		// Otherwise skip a fixed-length prefix
		if (part.length() > 7) {
			return part.substring(7);
		}
		return null;
	}

	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

	@Override
	public boolean clearCache() {
		// Assigns a new set rather than emptying the old one; because the field is static, the
		// change affects every instance.
		cachedDomains = Collections.synchronizedSet(new HashSet<String>(5999));
		return true;
	}

	@Override
	public void registerWithCacheManager() {
		// Records where registration happened, for getCreationStack.
		this.creationStack = TGlob.getStackTrace(new Throwable());
		CacheRegistry.getInstance().register(this);
	}
	
	@Override
	public String printCachedData() {
		// Writes one cached domain per line.
		StringBuffer sb = new StringBuffer(32000);
		
		for (Iterator<String> it = cachedDomains.iterator(); it.hasNext(); ) {
			String domain = it.next();
			sb.append(domain).append(TGlob.LINE_SEP);
		}
		
		return sb.toString();
	}

	@Override
	public void removeFromCacheManager() {
		CacheRegistry.getInstance().unregister(this);
	}

	@Override
	public String getCacheName() {
		return getFilterName();
	}

	@Override
	public void trimCache() {
		// Trimming drops the whole cache.
		this.clearCache();
	}

	/**
	 * On the first call, the list file is read, or fetched from the update URL and saved if it
	 * does not exist. When the fetch returns nothing or the save fails, it returns true without
	 * loading, so the next call tries again. The check is a substring search over the whole file
	 * content, not a per-line match.
	 */
	private boolean isInBlacklistFile(String host) {
		if (blacklistContent == null) {
			File file = new File(blacklistFilePath);
			if (!file.exists()) {
				String xcache = UrlFetcher.fetchUrl(blacklistSourceUrl);
				if (xcache == null || xcache.isEmpty()) {
					return true;
					
				}
				
				if (!TGlob.saveToFile(file, xcache)) {
					LoggingFW.log(20000, this, StringDecoder.decode(""));
					return true;
				}
				
				LoggingFW.log(20000, this, StringDecoder.decode(""));
			}
			
			try {
				// new String(byte[]) decodes with the platform default charset.
				blacklistContent = new StringBuffer(new String(TGlob.readFileToBytes(blacklistFilePath)));
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
		
		if (blacklistContent.indexOf(host) > 0) {
			return true;
		}

		return false;
	}

	@Override
	public int getCacheSize() {
		return cachedDomains.size();
	}

	/**
	 * Checks the cache first, then queries the reversed form of the name plus a suffix. An
	 * InvalidInputException from the reversal counts as not listed. Only answers that start with
	 * the marker are cached.
	 */
	private boolean isDomainListedEncoded(String hostPortion) {
		String info = null;

		if (cachedDomains.contains(hostPortion)) {
			return true;
		}
		
		try {
			info = DnsResolver.getInstance().lookupName("", DnsResolver.toReverseNameChecked(hostPortion) + StringDecoder.decode(""));
		}
		catch (InvalidInputException e) {
			return false;
		}

		if (info == null) {
			return false;
		}
		
		if (info.startsWith(StringDecoder.decode(""))) {
			cachedDomains.add(hostPortion);
			return true;
		}

		return false;
	}

	@Override
	public boolean isCacheClearable() {
		return true;
	}

	@Override
	public int parseMessage(EmailMessage msg, StringBuffer out, SMProfile profile, MessageDetail mDetail) {
		// HTML bodies take their URLs from the parser; other bodies use the regex scan. Both host
		// sets remove duplicates. Registered domains are checked before text hosts, and the method
		// returns on the first hit, so at most one score line is written.
		MailParser mp = (MailParser) msg;
		
		HashSet<String> regdHosts = new HashSet<>(11);
		HashSet<String> textHosts = new HashSet<>(11);
		
		List<String> urls;

		// If the body is HTML, check if we can extract all URLs using the parser
		if (mp.isBodyInHtml()) {
			urls = mp.getAllMatches();
		}
		else {
			urls = extractHostsFromHtml(mp.getMainBody());
		}
		
		List<String> hosts = extractHostsFromText(mp.getMainBody());
		
		// Extract the host from each URL
		for (int i = 0; i < urls.size(); i++) {
			String host = getHostFromUrl(urls.get(i).toString());
			
			// Reduce the host to its registered domain
			String registered = getRegisteredDomain(host);
			// This drops null results, for example when getHostFromUrl found no host.
			if (registered != null && registered.length() > 0) {
				regdHosts.add(registered);
			}
		}
		
		for (int i = 0; i < hosts.size(); i++) {
			String host = hosts.get(i).toString();
			if (host != null && host.length() > 0) {
				textHosts.add(host);
			}
		}

		// Check the registered domains first
		for (Iterator<String> it = regdHosts.iterator(); it.hasNext();) {
			String key = it.next();
			LoggingFW.log(10000, this, key);

			if (isDomainListed(key)) {
				// The listed domain is embedded in the score text.
				printScoreString(out, weight, StringDecoder.decode("") + key + StringDecoder.decode(""));
				return weight;
			}
		}
		
		for (Iterator<String> it = textHosts.iterator(); it.hasNext();) {
			String key = it.next();
			LoggingFW.log(10000, this, key);

			if (isDomainListedEncoded(key)) {
				printScoreString(out, weight, StringDecoder.decode("") + key + StringDecoder.decode(""));
				return weight;
			}
		}

		return 0;
	}
	
	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}
	
	/**
	 * Works like isDomainListedEncoded, but appends the suffix to the domain without reversing it
	 * and catches no exception from the lookup.
	 */
	private boolean isDomainListed(String hostPortion) {
		String info = null;

		if (cachedDomains.contains(hostPortion)) {
			return true;
		}
		
		info = DnsResolver.getInstance().lookupName("", hostPortion + StringDecoder.decode(""));
		
		if (info == null) {
			return false;
		}
		
		if (info.startsWith(StringDecoder.decode(""))) {
			cachedDomains.add(hostPortion);
			return true;
		}

		return false;
	}
}
