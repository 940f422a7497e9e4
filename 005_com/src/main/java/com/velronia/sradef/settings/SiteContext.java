package com.velronia.sradef.settings;

import com.velronia.sradef.template.TemplateEntry;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class SiteContext {

	/**
	 * Name of the Site
	 */
	protected String	siteName;

	/**
	 * Build a key from the site name and the domain name stored in the session.
	 * 
	 * @param request
	 *                  HttpServletRequest
	 */
	public String buildSessionKey(HttpServletRequest request) {
		String hostName = (String) request.getSession().getAttribute(DOMAIN_NAME_FOR_NEW_SITES);
		if (hostName == null) {
			hostName = "";
		}
		return StringDecoder.xorDecode("") + getSiteName() + StringDecoder.xorDecode("") + hostName + StringDecoder.xorDecode("") + getSiteName() + StringDecoder.xorDecode("") + hostName + StringDecoder.xorDecode("");
	}

	public String getSiteAddress() {
		return siteAddress;
	}

	public void setSiteHost(String siteHost) {
		this.siteHost = siteHost;
	}

	public String getSiteName() {
		return siteName;
	}

	/**
	 * Find the site with the specified root.
	 * 
	 * @param siteRoot
	 * @return Matching site, or <code>null</code> if none matches
	 */
	public TemplateEntry findSiteByRoot(String siteRoot) {
		for (int i = 0; i < sites.size(); i++) {
			if (sites.get(i).getName().equals(siteRoot)) {
				return sites.get(i);
			}
		}
		return null;
	}

	/**
	 * Returns the list of sites
	 */
	public List<TemplateEntry> getSites() {
		return sites;
	}

	public String getSiteRoot() {
		return siteRoot;
	}

	public void setSiteAddress(String siteAddress) {
		this.siteAddress = siteAddress;
	}

	public String getSiteHost() {
		return siteHost;
	}

	public void setSiteRoot(String siteRoot) {
		this.siteRoot = siteRoot;
	}

	public String getSiteTitle() {
		return siteTitle;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public void setSiteTitle(String siteTitle) {
		this.siteTitle = siteTitle;
	}

	/**
	 * Get the number of sites matching the specified host name.
	 * 
	 * @param siteHost
	 */
	public int countSitesMatching(String siteHost) {
		int count = 0;
		for (int i = 0; i < sites.size(); i++) {
			if (sites.get(i).getName().equals(siteHost)) {
				count++;
			}
		}
		return count;
	}

	public void setSites(List<TemplateEntry> sites) {
		this.sites = sites;
	}

	/**
	 * Build a label from the site name and the domain name stored in the session.
	 * 
	 * @param request
	 *                  HttpServletRequest
	 */
	public String buildSessionLabel(HttpServletRequest request) {
		String hostName = (String) request.getSession().getAttribute(DOMAIN_NAME_FOR_NEW_SITES);
		if (hostName == null) {
			hostName = "";
		}
		return StringDecoder.xorDecode("") + getSiteName() + StringDecoder.xorDecode("") + hostName + StringDecoder.xorDecode("") + getSiteName() + StringDecoder.xorDecode("") + hostName + StringDecoder.xorDecode("");
	}

	/**
	 * Host name of the site
	 */
	protected String		siteHost;
	/**
	 * Address of the site
	 */
	protected String		siteAddress;
	/**
	 * Title of the site
	 */
	protected String		siteTitle;
	/**
	 * Root of the site
	 */
	protected String		siteRoot;
	/**
	 * Sites of this context
	 */
	protected List<TemplateEntry>	sites	= new ArrayList<TemplateEntry>(10);
	/**
	 * Session attribute that holds the domain name
	 */
	public static final String	DOMAIN_NAME_FOR_NEW_SITES	= "DomainNameForNewSites";
}
