package com.velronia.sradef.util;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.DomainCursor;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.menu.SiteBase;
import com.velronia.sradef.template.ContentItem;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.template.TemplateManager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * This class encapsulates the logic behind the sites. It provides methods to
 * get back the information about the current site. There are methods available
 * to read and write site's header, footer and center body, and to install a
 * template into a site's folder.
 * 
 */

public class SiteManager {

	private Hashtable <String, String> siteNameCache = new Hashtable <String, String> (101);

	public static final String FILES_PATH = "/files/";
	private static com.velronia.sradef.util.SiteManager instance = null;
	public static final String EMPTY = "";
	public static final String PROFILES_DIR = "profiles";
	public static final String RESOURCES_PATH = "/resources/";

	/**
	 * Returns the site name with the site folder prefix. *
	 */
	public String withPrefix(String siteName) {
		return (unnamed.I.C("") + siteName);
	}

	/**
	 * Writes the specified footer text for the specified site. *
	 */
	public void writeFooter(String text, String siteName) {
		String siteRootPath = "htdocs/webapps/ROOT";
		String siteRoot = siteRootPath + withPrefix(siteName);
		FileUtil.writeFile(new File(siteRoot + FileUtil.FILE_SEPARATOR + "Footer.jsp"), text);
	} 

	/**
	 * Restores the site saved under the alternate session key as the session
	 * site and removes the alternate key. Returns false if no site was saved. *
	 */
	public boolean loadSessionSite(HttpServletRequest request) {
		ExSITE site = this.getSessionSite(request);
		if (site == null)
			return false;
		request.getSession().setAttribute("sessionsite", site);
		request.getSession().removeAttribute(unnamed.I.C(""));
		return true;
	} 

	/**
	 * Returns the value of the host header, in lower case and without the port. 
	 */
	public static String getHostHeader(HttpServletRequest request) {

		String host = request.getHeader(unnamed.I.C(""));
		if (host == null)
			return null;
		int portPos = host.indexOf(':');
		if (portPos > 0)
			host = host.substring(0, portPos);
		return host.toLowerCase();
	} 

	/**
	 * Returns the controller URL for the current site. An empty string is
	 * returned if sites are not host based, if the current site is the default
	 * site or if the site's status is not empty. 
	 */
	public String getControllerUrl(HttpServletRequest request) {
		if (!StaticConfig.getInstance().isHostBased())
			return "";
		if (this.isDefaultSite2(request))
			return "";
		if (getCurrentSite(request).getSTATUS().equals(""))
			return (unnamed.I.C("") + StaticConfig.getInstance().getControllerPath() + unnamed.I.C(""));
		else {
			return "";
		}
	} 

	private void writeTemplateResources(TemplateFolder templateFolder, String destino) {
		StringBuffer sb = new StringBuffer(512);
		File[] files = templateFolder.getResourcesDir().listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			sb.append(files[i].getName()).append("\r\n");
		}
		FileUtil.writeFile(new File(destino + FileUtil.FILE_SEPARATOR + "TemplateResources.txt"), sb.toString());
	} 

	/**
	 * Writes the specified header text for the specified site. *
	 */
	public void writeHeader(String text, String siteName) {
		String siteRootPath = "htdocs/webapps/ROOT";
		String siteRoot = siteRootPath + withPrefix(siteName);
		FileUtil.writeFile(new File(siteRoot + FileUtil.FILE_SEPARATOR + "Header.jsp"), text);
	} 

	/**
	 * Saves the session site in an alternate session key and sets the new site
	 * object in the session. *
	 */
	public void setSessionSite(HttpServletRequest request, ExSITE site) {
		ExSITE oldSite = (ExSITE) request.getSession().getAttribute("sessionsite");
		if (oldSite != null)
			request.getSession().setAttribute(unnamed.I.C(""), oldSite);
		request.getSession().setAttribute("sessionsite", site);
	} 

	/**
	 * Returns the URL to dnload. 
	 */
	public String getDownloadUrl(HttpServletRequest request) {
		String dnloadUrl = this.getBasePath(request) + "dnload/";
		return (dnloadUrl);
	} 

	/**
	 * Returns the site name.
	 */

	public String getSiteName(HttpServletRequest request) {
		if (!StaticConfig.getInstance().isHostBased())
			return "";
		ExSITE currentSite = this.getCurrentSite(request);
		return currentSite.getSITENAME();
	} 

	public void logPageView(HttpServletRequest request) {
		if (request.getAttribute(unnamed.I.C("")) != null) {
			return;
		}
		String requestedPage = request.getRequestURI();
		if (request.getQueryString() != null)
			requestedPage += (unnamed.I.C("") + request.getQueryString());
		WhoIsOnTracker.getInstance().addEntry(ClientAddressResolver.getClientAddress(request), requestedPage, request.getHeader(unnamed.I.C("")),
				this.getSiteName(request));
		request.setAttribute(unnamed.I.C(""), unnamed.I.C(""));
	} 

	/**
	 * Inserts a marker text before the first occurrence of a search text,
	 * unless the input already contains the other marker after its first
	 * character. *
	 */
	private String normalizeUrl(String inputUrl) {
		if (inputUrl == null || inputUrl.isEmpty())
			return inputUrl;
		int markerPos = inputUrl.indexOf(unnamed.I.C(""));
		if (markerPos > 0) {
			return inputUrl;
		}

		int insertPos = inputUrl.toLowerCase().indexOf(unnamed.I.C(""));
		if (insertPos >= 0) {
			String tmp1 = inputUrl.substring(0, insertPos);
			tmp1 += unnamed.I.C("");
			tmp1 += inputUrl.substring(insertPos);
			return tmp1;
		}
		return inputUrl;
	} 

	/**
	 * Returns the contents of the footer for the specified site. This method does
	 * not rely on either template, or the site object. It relies on the site name
	 * only. 
	 */
	public String readFooter(String siteName) {
		String siteRootPath = "htdocs/webapps/ROOT";
		String siteRoot = siteRootPath + withPrefix(siteName);
		String fileName = siteRoot + FileUtil.FILE_SEPARATOR + "Footer.jsp";
		File footerFile = new File(fileName);
		if (!footerFile.exists())
			return "";
		try {
			return FileUtil.readFile(footerFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return "";
	} 

	/**
	 * Returns if the site for the specified request is current site for that
	 * request. 
	 * @param connection  Database connection
	 */
	public boolean isCurrentSite(HttpServletRequest request, Connection connection) {
		ExSITE site = findSiteByHost(request, connection);
		return site.equals(getCurrentSite(request));
	} 

	/**
	 * Returns the default site. *
	 */
	public ExSITE defaultSite() {
		ExSITE site = new ExSITE(null);
		site.setDefaultSite(true);
		site.setDIRNAME("/");
		site.setReadOnly();
		site.setSITENAME("");
		site.setSTATUS("");
		return site;
	} 

	public String getResourcesUrl(HttpServletRequest request) {
		if (this.isDefaultSite2(request))
			return (this.getBasePath(request) + unnamed.I.C(""));
		return (this.getBasePath(request) + "resources/");
	} 

	public String getCachedSiteName(String hn) {
		if (hn == null)
			return "";
		String siteName = siteNameCache.get(hn.toLowerCase());
		if (siteName != null)
			return siteName;
		return "";
	} 

	public boolean installTemplate(String destinationSiteName, String srcSiteDir, String templateLabel, List<ContentItem> userValues) {
		if (destinationSiteName == null || destinationSiteName.trim().length() == 0)
			return false;
		TemplateFolder tf = TemplateManager.getInstance().findByName(templateLabel);
		if (tf == null) {
			return false;
		}
		String destinationFolderPath = "htdocs/webapps/ROOT" + this.withPrefix(destinationSiteName);
		File destinationFolder = new File(destinationFolderPath + "/resources/");
		if (!destinationFolder.exists())
			destinationFolder.mkdirs();
		this.exportTemplate(destinationSiteName, srcSiteDir, tf, userValues, true);
		try {
			LoggingFW.log(10000, this, unnamed.I.C("") + tf.getResourcesDir().toString() + unnamed.I.C("") + destinationFolder.toString());
			int count = FileUtil.copyDirectory(tf.getResourcesDir(), destinationFolder, null, false);
			LoggingFW.log(10000, this, unnamed.I.C("") + count + unnamed.I.C(""));
			// List the template's resource names in the site folder
			writeTemplateResources(tf, destinationFolderPath);
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, unnamed.I.C("") + templateLabel + unnamed.I.C("") + ioe.getMessage());
		}
		return true;
	} 

	/**
	 * Returns true if the configuration value is missing or blank. *
	 */
	public boolean isUnconfigured() {
		String site = AppConfig.getInstance().getStringValue(unnamed.I.C(""));
		if (site == null || site.trim().length() == 0)
			return true;
		return false;
	} 

	/**
	 * Prevents object creation from other classes. *
	 */
	private SiteManager() {
	} 

	public String getBasePath(HttpServletRequest request) {
		/*******************************************************************************************
		 * Site Manager getSiteDirName is called here
		 ******************************************************************************************/
		if (getSiteDirName(request).equals("/")) {
			return "";
		} else {
			return (unnamed.I.C("") + getSiteDirName(request));
		}
	} 

	/**
	 * Returns the contents of the Header for the specified site. This method does
	 * not rely on either template, or the site object. It relies on the site name
	 * only. 
	 */
	public String readHeader(String siteName) {
		String siteRootPath = "htdocs/webapps/ROOT";
		String siteRoot = siteRootPath + withPrefix(siteName);
		String fileName = siteRoot + FileUtil.FILE_SEPARATOR + "Header.jsp";
		File headerFile = new File(fileName);
		if (!headerFile.exists())
			return "";
		try {
			return FileUtil.readFile(headerFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return "";
	} 

	/**
	 * Returns the path for resolving the resources referenced by the
	 * specified request. 
	 */
	public String getResourcesPath(HttpServletRequest request) {
		if (this.isDefaultSite2(request)) {
			return unnamed.I.C("");
		} else {
			return "resources/";
		}
	} 

	private ExSITE findSiteByHost(HttpServletRequest request, Connection connection) {

		ExDOMAINS domain = null;

		String hn = getHostHeader(request);
		if (hn == null || hn.trim().length() == 0)
			return this.defaultSite();

		// Go to the database and see if we can find the information
		DomainCursor query = new DomainCursor(connection);
		try {
			// Quotes are doubled so the host header cannot end the SQL literal
			int count = query.load(unnamed.I.C("") + hn.replace("'", "''") + "'");
			if (count >= 1) {
				domain = query.getCurrent();
				String siteName = domain.getSITENAME();
				ExSITE site = new ExSITE(connection);
				if (site.fetchByPk(siteName)) {
					site.setReadOnly();
					request.getSession().setAttribute("sessionsite", site);
					siteNameCache.put(hn, site.getSITENAME().toLowerCase());
					return site;
				}
			}

			// No site was found, so set the default site as the site in the
			// session.
			ExSITE site = defaultSite();
			request.getSession().setAttribute("sessionsite", site);
			return site;

		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return this.defaultSite();
	} 

	private String ensureTrailingSlash(String hn, String siteName) {
		if (siteName != null) {
			if (siteName.endsWith("/"))
				return siteName;
			return siteName + "/";
		}
		LoggingFW.log(40000, this, unnamed.I.C("") + hn);
		return "";
	} 

	public boolean exportSite(SiteBase site, TemplateFolder templateFolder) {
		return exportTemplate(site.getPath(), site.getFolder(), templateFolder, site.getEntries(), false);
	} 

	public boolean exportSiteWithBackup(SiteBase site, boolean includeBackup) {
		TemplateFolder templateFolder = TemplateManager.getInstance().findByName(site.getLabel());
		return exportTemplate(site.getPath(), site.getFolder(), templateFolder, site.getEntries(), includeBackup);
	} 

	public boolean exportTemplate(String siteName, String srcSiteDir, TemplateFolder tf, List<ContentItem> userValues, boolean includeBackups) {

		String siteRootPath = "htdocs/webapps/ROOT";
		String siteRoot = siteRootPath + withPrefix(siteName);

		String text = tf.render(tf.getHeaderFile(), userValues, srcSiteDir);
		FileUtil.writeFile(new File(siteRoot + FileUtil.FILE_SEPARATOR + "Header.jsp"), text);

		text = tf.render(tf.getCenterBodyFile(), userValues, srcSiteDir);
		FileUtil.writeFile(new File(siteRoot + FileUtil.FILE_SEPARATOR + "CenterBody.jsp"), text);

		text = tf.render(tf.getFooterFile(), userValues, srcSiteDir);
		text = normalizeUrl(text);
		FileUtil.writeFile(new File(siteRoot + FileUtil.FILE_SEPARATOR + "Footer.jsp"), text);

		try {
			text = FileUtil.readFile(tf.getMetaFile());
			FileUtil.writeFile(new File(siteRoot + FileUtil.FILE_SEPARATOR + "resources/" + "Template.meta"), text);
		} catch (IOException io) {
			text = "";
		}

		try {
			if (includeBackups) {
				FileUtil.copyFile(tf.getHeaderFile(), new File(siteRoot + FileUtil.FILE_SEPARATOR + "Header.bak"));
				FileUtil.copyFile(tf.getFooterFile(), new File(siteRoot + FileUtil.FILE_SEPARATOR + "Footer.bak"));
				FileUtil.copyFile(tf.getCenterBodyFile(), new File(siteRoot + FileUtil.FILE_SEPARATOR + "CenterBody.bak"));
			}
		} catch (IOException exc) {
			LoggingFW.log(40000, this, exc.getMessage(), exc);
		}
		return true;

	} 

	/**
	 * Returns the site for the specified request. If the site is not found
	 * based on the host header, the default_site is used. 
	 */
	public ExSITE getCurrentSite(HttpServletRequest request) {

		// Check if the site is already there in the session
		ExSITE tmp = (ExSITE) request.getSession().getAttribute("sessionsite");
		if (tmp != null)
			return tmp;

		/************************************************************
		 *  findSiteByHost is called here
		 ************************************************************/

		Connection connection = null;
		try {
			connection = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e2) {
			LoggingFW.log(40000, this, unnamed.I.C("") + e2.getMessage(), e2);
			return this.defaultSite();
		}

		try {
			ExSITE sitename = findSiteByHost(request, connection);
			sitename.setReadOnly();
			return sitename;
		} catch (Exception ee) {
			LoggingFW.log(40000, this, ee.getMessage(), ee);
			return this.defaultSite();
		} finally {
			ConnectionPool.getInstance().release(connection);
		}
	} 

	/**
	 * Returns true if a site with the specified name exists in the database.
	 */
	public boolean siteExists(String siteName) {
		Connection connection = null;
		try {
			connection = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e2) {
			LoggingFW.log(40000, this, unnamed.I.C("") + e2.getMessage(), e2);
			return false;
		}

		try {
			ExSITE site = new ExSITE(connection);
			boolean found = site.fetchByPk(siteName.toLowerCase());
			site.setReadOnly();
			return found;
		} catch (Exception ee) {
			LoggingFW.log(40000, this, ee.getMessage(), ee);
			return false;
		} finally {
			ConnectionPool.getInstance().release(connection);
		}
	} 

	public String getSiteRoot(String siteName) {
		String siteRootPath = "htdocs/webapps/ROOT";
		String siteRoot = siteRootPath + withPrefix(siteName);
		return siteRoot;
	} 

	/**
	 * Returns the contents of the preferred center body for this site. If there is
	 * no "preferred" body, then the regular CenterBody.jsp is returned.
	 */
	public String readDefaultBody(String siteName) {
		String siteRootPath = "htdocs/webapps/ROOT";
		String siteRoot = siteRootPath + withPrefix(siteName);
		String fileName = siteRoot + FileUtil.FILE_SEPARATOR + "DefaultBody.jsp";
		File headerFile = new File(fileName);
		if (!headerFile.exists()) {
			return readCenterBody(siteName);
		}
		try {
			return FileUtil.readFile(headerFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return "";
	} 

	public boolean isDefaultSite2(HttpServletRequest request) {
		ExSITE currentSite = this.getCurrentSite(request);
		return (currentSite.isDefaultSite());
	} 

	/**
	 * Returns the singleton instance of this class. *
	 */
	public static com.velronia.sradef.util.SiteManager getInstance() {
		if (instance == null) {
			instance = new SiteManager();
		}
		return instance;
	} 

	public String readCenterBody(String siteName) {
		String siteRootPath = "htdocs/webapps/ROOT";
		String siteRoot = siteRootPath + withPrefix(siteName);
		String fileName = siteRoot + FileUtil.FILE_SEPARATOR + "CenterBody.jsp";
		File headerFile = new File(fileName);
		if (!headerFile.exists()) {
			return "";
		}
		try {
			return FileUtil.readFile(headerFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return "";
	} 

	public ExSITE getSessionSite(HttpServletRequest request) {
		return (ExSITE) request.getSession().getAttribute(unnamed.I.C(""));
	} 

	/**
	 * Returns the contents of the template meta file for the specified site, or
	 * null if the file does not exist or cannot be read.
	 */

	public String readTemplateMeta(String siteName) {
		String siteRootPath = "htdocs/webapps/ROOT";
		String siteRoot = siteRootPath + withPrefix(siteName);
		String fileName = siteRoot + FileUtil.FILE_SEPARATOR + unnamed.I.C("") + FileUtil.FILE_SEPARATOR + "Template.meta";
		File headerFile = new File(fileName);
		if (!headerFile.exists()) {
			return null;
		}
		try {
			return FileUtil.readFile(headerFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return null;
	} 

	public static String getBaseUrl(HttpServletRequest request) {

		String protocol;

		if (request.isSecure())
			protocol = unnamed.I.C("");
		else
			protocol = unnamed.I.C("");

		return protocol + unnamed.I.C("") + request.getHeader(unnamed.I.C("")) + "/";

	} 

	public String getSiteDirName(HttpServletRequest request) {

		/*******************************************************************************************
		 * Site Manager getCurrentSite is called here
		 ******************************************************************************************/
		String hostName = getHostHeader(request);
		if (hostName == null || hostName.trim().length() == 0)
			return this.defaultSite().getDIRNAME();
		return ensureTrailingSlash(hostName, getCurrentSite(request).getDIRNAME());
	} 

}
