package com.velronia.sradef.menu;

import com.velronia.sradef.template.ContentItem;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class SiteBase {
	/**
	 * The session attribute key holding the domain name for new sites
	 */
	public static final String DOMAIN_NAME_FOR_NEW_SITES = "DomainNameForNewSites";
	
	protected String siteName;
	protected String label;
	protected String domain;
	protected String path;
	protected String folder;
	protected List<ContentItem> entries = new ArrayList<ContentItem>(10);

	public String getSiteName() {
		return this.siteName;
	}

	public void setDomain(String domain1) {
		this.domain = domain1;
	}

	public String buildDomainUrl(HttpServletRequest request) {
		String customDomain = (String) request.getSession().getAttribute (DOMAIN_NAME_FOR_NEW_SITES);
		if (customDomain == null) customDomain = "";

		StringBuilder s = new StringBuilder(StringDecoder.decode(""));
		s.append(getPath());
		s.append(StringDecoder.decode(""));
		s.append(customDomain);
		s.append(StringDecoder.decode(""));
		s.append(getPath());
		s.append(StringDecoder.decode(""));
		s.append(customDomain);
		s.append(StringDecoder.decode(""));
		return s.toString();
	}

	public void setFolder(String foldr) {
		this.folder = foldr;
	}

	/**
	 * Find the number of entries with the given name
	 */
	public int countByPath(String profileTag) {
		int recCount = 0;
		for (int i = 0; i < this.entries.size(); i++) {
			if (this.entries.get(i).getName().equals(profileTag))
				recCount++;
		}
		return (recCount);
	}

	public List<ContentItem> getEntries() {
		return this.entries;
	}

	/**
	 * Returns the path of the folder to be used in the url
	 */
	public String getPath() {
		return path;
	}

	public String getLabel() {
		return this.label;
	}

	/**
	 * Build the URL for the site using the domain stored in the session
	 * 
	 * @param request
	 *            the HTTP Request object from the client
	 * @return the URL for the site
	 */
	public String buildSiteUrl(HttpServletRequest request) {
		String customDomain = (String) request.getSession().getAttribute (DOMAIN_NAME_FOR_NEW_SITES);
		if (customDomain == null) customDomain = "";

		StringBuilder s = new StringBuilder(StringDecoder.decode(""));
		s.append(getPath());
		s.append(StringDecoder.decode(""));
		s.append(customDomain);
		s.append(StringDecoder.decode(""));
		s.append(getPath());
		s.append(StringDecoder.decode(""));
		s.append(customDomain);
		s.append(StringDecoder.decode(""));
		return s.toString();
	}

	/**
	 * Returns the entry matching the requested decoded key
	 * 
	 * @param decodedKey
	 *            the key to look for
	 * @return the found ContentItem
	 */
	public ContentItem findEntry(String decodedKey) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).getDecodedKey().equals(decodedKey)) {
				return entries.get(i);
			}
		}

		return null;
	}

	public String getFolder() {
		return this.folder;

	}

	public String getDomain() {
		return this.domain;
	}

	public void setSiteName(String newSiteName) {
		this.siteName = newSiteName;
	}

	/**
	 * Set the entries in the site
	 * 
	 * @param entries1
	 *            entries
	 */
	public void setEntries(List<ContentItem> entries1) {
		this.entries = entries1;
	}

	/**
	 * Sets the path of the folder to be used in the URL
	 * 
	 * @param path1
	 *            the path
	 */
	public void setPath(String path1) {
		this.path = path1;
	}

	/**
	 * Sets the label
	 * 
	 * @param label1
	 *            the label
	 */
	public void setLabel(String label1) {
		this.label = label1;
	}

}
