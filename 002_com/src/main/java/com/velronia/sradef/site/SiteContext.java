/*
 * Holds per-site settings (domain, root path, base URL, language, folder) and an ordered list of
 * template pages. The two build methods combine the folder with a domain name taken from the HTTP
 * session, and findPage and countPagesNamed scan the page list in order.
 */
package com.velronia.sradef.site;

import com.velronia.sradef.template.TemplateEntry;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import strings.StringDecoder;

public class SiteContext {
	/**
	 * Session attribute holding the domain name; when it is absent both build methods use an empty
	 * string.
	 */
	public final static String DOMAIN_SESSION_KEY="DomainNameForNewSites";
	protected String domain;
	protected String rootPath;
	protected String baseUrl;
	protected String language;
	/**
	 * Starts empty; setPages replaces the list and getPages returns the same object, so changes
	 * made through either are seen by findPage and countPagesNamed.
	 */
	protected List<TemplateEntry> pages = new ArrayList<TemplateEntry>(10);
	protected String folder;
	
	public String getDomain() {
		return domain;
	}
	public String buildDomainPath(HttpServletRequest request) {
		// getSession() creates a session when the request has none; the attribute must be a String
		// or the cast throws.
		String cDomainName = (String) request.getSession().getAttribute(DOMAIN_SESSION_KEY);
		if (cDomainName == null) {
			cDomainName = "";
		}
		// Folder and domain each appear twice, joined by decoded separators; a null folder is
		// appended as the text null by StringBuilder.
		String path = new StringBuilder().append(StringDecoder.decode("")).append(getFolder()).append(StringDecoder.decode("")).append(cDomainName).append(StringDecoder.decode("")).append(getFolder()).append(StringDecoder.decode("")).append(cDomainName).append(StringDecoder.decode("")).toString();
		return path;
	}
	public TemplateEntry findPage(String nameToFind) {
		for (int i = 0; i < pages.size(); ++i) {
			// Returns the first entry whose escaped name equals the argument, or null when none
			// matches; a null argument matches nothing.
			if (pages.get(i).getEscapedName().equals(nameToFind)) {
				return pages.get(i);
			}
		}
		return null;
	}
	public void setFolder(String folder) {
		this.folder = folder;
	}
	public void setPages(List<TemplateEntry> pages) {
		this.pages = pages;
	}
	public String getFolder() {
		return folder;
	}
	public String getBaseUrl() {
		return baseUrl;
	}
	public String buildFolderPath(HttpServletRequest request) {
		String cDomainName = (String) request.getSession().getAttribute(DOMAIN_SESSION_KEY);
		if (cDomainName == null) {
			cDomainName = "";
		}
		String cloneFolder = new StringBuilder().append(StringDecoder.decode("")).append(getFolder()).append(StringDecoder.decode("")).append(cDomainName).append(StringDecoder.decode("")).append(getFolder()).append(StringDecoder.decode("")).append(cDomainName).append(StringDecoder.decode("")).toString();
		return cloneFolder;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	
	/*
	 *  Counts the pages whose type equals the given one.
	 */
	public int countPagesNamed(String sitetype) {
		int count = 0;
		for (int i = 0; i < pages.size(); ++i) {
			// Because equals is called on the entry's type, a null argument counts nothing.
			if (pages.get(i).getType().equals(sitetype)) {
				++count;
			}
		}
		return count;
	}
	public List<TemplateEntry> getPages() {
		return pages;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}
	public String getLanguage() {
		return language;
	}
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	public String getRootPath() {
		return rootPath;
	}
}
