/*
 * Resolves which hosted site a request belongs to, and reads and writes the JSP template files
 * kept in each site's profile folder under htdocs/webapps/ROOT. Site lookup runs from the Host
 * header through a DOMAIN table query to a loaded ExSITE. That site is cached in the session
 * attribute "sessionsite", which getSite, loadSite and setSessionSite all share. The directory
 * helpers build URL-relative paths from that session site. The read and write methods build file
 * paths from a site name via getProfilePath. Any failure in lookup falls back to a default site
 * whose directory is "/".
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.DomainQuery;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.site.SiteDefinition;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateCache;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Manages the hosted sites and the template files kept in their profile
 * directories.
 */
public final class SiteManager {

	/** Root directory of the web application holding the site profiles. */
	private static final String sm_siteRootDir = "htdocs/webapps/ROOT";

	/** Single instance. Implementing the singleton pattern. */
	private static SiteManager ms_instance = null;
	/**
	 * Maps lower-cased host names to lower-cased site names. It is filled in loadSite each time a
	 * site loads successfully.
	 */
	private Hashtable siteNamesByHost = new Hashtable(101);

	/** Private constructor to prevent instantiation. */
	private SiteManager() {
	}

	/**
	 * Writes the template files for the site and copies the template's resources into it.
	 */
	public final boolean copyTemplateImages(final String p_hostedSiteName, final String localeCode, final String p_templateName, final List p_userChoices) {
		// A null or blank site name returns false before any template lookup or file work.
		if (p_hostedSiteName == null || p_hostedSiteName.trim().length() == 0)
			return false;

		Template template = TemplateCache.getInstance().findTemplateByName(p_templateName);
		// An unknown template name returns false without creating any folders.
		if (template == null) {
			return false;
		}

		// For a site named "acme" this gives "htdocs/webapps/ROOT/profiles/acme", relative to the
		// working directory.
		String profileDir = sm_siteRootDir + getProfilePath(p_hostedSiteName);
		File resFilesDir = new File(profileDir + "/resources/");
		// Creates the profile folder and its resources subfolder before anything is written into
		// them, including resources/Template.meta from writeTemplateFiles.
		if (!resFilesDir.exists()) {
			resFilesDir.mkdirs();
		}
		// Write the template
		writeTemplateFiles(p_hostedSiteName, localeCode, template, p_userChoices, true);

		try {
			LoggingFW.log(10000, this, "Copying images from " + template.getResourcesDir().toString() + " to " + resFilesDir.toString());
			int count = TGlob.dirCopy(template.getResourcesDir(), resFilesDir, null, false);
			LoggingFW.log(10000, this, "Copied " + count + " files successfully.");

			// Write the list of the template's resource files.
			writeResourceList(template, profileDir);

		} catch (IOException ex) {
			LoggingFW.log(40000, this, "Unable to copy images from " + p_templateName + " for a new site. " + ex.getMessage());
		}

		return true;
	}

	/**
	 * The "WhoIsOnAdded" request attribute keeps one request from being recorded twice, for
	 * example when the same request passes through this method again during an include or forward.
	 */
	public final void recordVisitor(HttpServletRequest p_request) {
		// Record the visitor only once per request
		if (p_request.getAttribute("WhoIsOnAdded") != null) {
			// WhoIsOn was already recorded for this request
			return;
		}

		String page = p_request.getRequestURI();
		// Appends the query string when present, e.g. "/list.jsp" with "page=2" becomes
		// "/list.jsp?page=2".
		if (p_request.getQueryString() != null) {
			page += "?" + p_request.getQueryString();
		}

		// getHostedSiteName may load the site from the database through getSite when the session
		// has none.
		HolderTracker.getInstance().addVisitor(p_request.getRemoteAddr(), page, p_request.getHeader("referer"), getHostedSiteName(p_request));
		p_request.setAttribute("WhoIsOnAdded", "true");
	}

	public final boolean installTemplate(final SiteDefinition p_siteDef, final boolean p_renderImages) {
		// The template is looked up by the name the site definition holds. Passing false means no
		// .bak copies are made.
		Template template = TemplateCache.getInstance().findTemplateByName(p_siteDef.getTemplateName());
		return writeTemplateFiles(p_siteDef.getSiteName(), p_siteDef.getLocaleCode(), template, p_siteDef.getUserChoices(), false);
	}

	public final boolean installTemplateSite(final SiteDefinition p_siteDef, final Template p_template) {
		return writeTemplateFiles(p_siteDef.getSiteName(), p_siteDef.getLocaleCode(), p_template, p_siteDef.getUserChoices(), false);
	}

	// This calls the renderTemplate of Template
	public final boolean writeTemplateFiles(final String p_siteName, final String p_localeCode, final Template p_template, final List p_userChoices, final boolean p_replaceImages) {
		String profileDir = sm_siteRootDir + getProfilePath(p_siteName);

		// Resolve Header, Center Body and Footer
		String contents;
		contents = p_template.renderTemplate(p_template.getHeaderFile(), p_userChoices, p_localeCode);
		TGlob.saveToFile(new File(profileDir + TGlob.FILE_SEP + "Header.jsp"), contents);
		
		contents = p_template.renderTemplate(p_template.getCenterBodyFile(), p_userChoices, p_localeCode);
		TGlob.saveToFile(new File(profileDir + TGlob.FILE_SEP + "CenterBody.jsp"), contents);

		contents = p_template.renderTemplate(p_template.getFooterFile(), p_userChoices, p_localeCode);
		String str = contents;
		// Insertion happens only for non-empty footer text that does not already mention
		// FooterInclude.jsp. The closing tag is found case-insensitively, so "...</BODY></HTML>"
		// gets the include directive on its own line just before "</BODY>". Footer text without a
		// closing body tag is saved unchanged.
		if (str != null && !str.isEmpty()) {
			// Add the footer include before the closing body tag
			if (str.indexOf("FooterInclude.jsp") <= 0) {
				int idx = str.toLowerCase().indexOf("</body>");
				if (idx >= 0) {
					contents = str.substring(0, idx) + "\r\n<%@ include file=\"FooterInclude.jsp\" %>" + str.substring(idx);
				}
			}
		}
		TGlob.saveToFile(new File(profileDir + TGlob.FILE_SEP + "Footer.jsp"), contents);

		// An IOException while reading or copying the meta file is dropped, and the method carries
		// on to the backups.
		try {
			contents = TGlob.getFileContents(p_template.getMetaFile());
			TGlob.saveToFile(new File(profileDir + TGlob.FILE_SEP + "resources/Template.meta"), contents);
		} catch (IOException ex) {

		}

		try {
			// Save the original template files
			if (p_replaceImages) {
				TGlob.fileCopy(p_template.getHeaderFile(), new File(profileDir + TGlob.FILE_SEP + "Header.bak"));
				TGlob.fileCopy(p_template.getFooterFile(), new File(profileDir + TGlob.FILE_SEP + "Footer.bak"));
				TGlob.fileCopy(p_template.getCenterBodyFile(), new File(profileDir + TGlob.FILE_SEP + "CenterBody.bak"));
			}
		} catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}

		return true;
	}

	/** Returns single instance of this class */
	public static SiteManager getInstance() {
		if (ms_instance == null) {
			ms_instance = new SiteManager();
		}
		return ms_instance;
	}

	/**
	 * Returns null when there is no Host header. Otherwise strips a port and lower-cases the rest,
	 * e.g. "Example.COM:8080" becomes "example.com". A colon at index 0 is not treated as a port
	 * separator.
	 */
	private static String getHostName(final HttpServletRequest p_request) {
		final String hostname;
		String xhost = p_request.getHeader("Host");
		if (xhost == null) {
			return null;
		}
		int idx = xhost.indexOf(':');
		if (idx > 0) {
			// Remove port no
			xhost = xhost.substring(0, idx);
		}
		hostname = xhost.toLowerCase();
		return hostname;
	}

	/**
	 * Returns the site stored in the session, loading it by host name if the session has none.
	 */
	public final ExSITE getSite(final HttpServletRequest p_request) {
		ExSITE site;
		if ((site = (ExSITE) p_request.getSession().getAttribute("sessionsite")) != null)
			return site;
		Connection con;
		try {
			con = ConnectionPool.getInstance().getConnection();
		} catch (SQLException ex) {
			LoggingFW.log(40000, this, "Unable to synchronize initial files. " + ex.getMessage(), ex);
			return createDefaultSite();
		}
		try {
			site = loadSite(p_request, con);
			// Remove the attached Connection
			site.detachConnection();
			return site;
		} catch (Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			return createDefaultSite();
		} finally {
			// Return the connection to the pool
			ConnectionPool.getInstance().releaseConnection(con);
		}
	}

	/**
	 * Looks up the host in the DOMAIN table and loads the matching site. It stores the result in
	 * "sessionsite" when the host is unknown, when the site loads, or when the load fails. A blank
	 * host or an SQLException returns a default site without storing it, so the next request tries
	 * again.
	 */
	private ExSITE loadSite(final HttpServletRequest p_request, final Connection p_conn) {
		String hostname = getHostName(p_request);
		// See if this host name is available in the DOMAIN table. Else
		// return default site.
		if (hostname == null || hostname.trim().length() == 0) {
			return createDefaultSite();
		}

		DomainQuery dq;
		int count;

		dq = new DomainQuery(p_conn);
		try {
			// Single quotes are doubled before the host is placed in the SQL literal, e.g.
			// o'neil.com becomes 'o''neil.com'.
			count = dq.query("HOSTNAME = '" + hostname.replace("'", "''") + "'");
			if (count <= 0) {
				ExSITE site = createDefaultSite();
				p_request.getSession().setAttribute("sessionsite", site);
				return site;
			}
			// Only the first matching domain record is used when several rows match.
			ExDOMAINS domains = dq.getRecord();
			String siteName = domains.getSiteName();
			ExSITE site = new ExSITE(p_conn);
			if (site.load(siteName)) {
				/*
				 * Remove connection from this business object as soon as it is loaded from the
				 * database.
				 */
				site.detachConnection();
				p_request.getSession().setAttribute("sessionsite", site);
				/* Save it for retrieval */
				siteNamesByHost.put(hostname, site.getSiteName().toLowerCase());
				return site;
			} else {
				ExSITE site1 = createDefaultSite();
				p_request.getSession().setAttribute("sessionsite", site1);
				return site1;
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return createDefaultSite();
	}

	/**
	 * The default site has directory "/", which getProfileDirectory turns into "", an empty site
	 * name, status "A" and no database connection.
	 */
	private static ExSITE createDefaultSite() {
		ExSITE site;

		site = new ExSITE(null);
		site.setDefaultSite(true);
		site.setDirectory("/");
		site.detachConnection();
		site.setSiteName("");
		site.setStatus("A");
		return site;
	}

	/**
	 * Returns an empty string when CenterBody.jsp is missing or cannot be read. Read errors are
	 * logged.
	 */
	public final String readCenterBody(final String p_hostedSiteName) {
		File file;
		String centerContents = "";

		String inpFileName = sm_siteRootDir + getProfilePath(p_hostedSiteName) + TGlob.FILE_SEP + "CenterBody.jsp";
		file = new File(inpFileName);
		if (!file.exists()) {
			return centerContents;
		}
		try {
			centerContents = TGlob.getFileContents(file);
		} catch (IOException ex) {
			centerContents = "";
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}

		return centerContents;
	}

	public final String readDefaultBody(final String p_hostedSiteName) {
		File file;
		String defaultContents = "";

		String inpFileName = sm_siteRootDir + getProfilePath(p_hostedSiteName) + TGlob.FILE_SEP + "DefaultBody.jsp";
		file = new File(inpFileName);
		// Only a missing DefaultBody.jsp falls back to the center body. A read error on an
		// existing file returns an empty string.
		if (!file.exists()) {
			// If the file does not exist, read the Center Body
			return readCenterBody(p_hostedSiteName);
		}
		try {
			defaultContents = TGlob.getFileContents(file);
		} catch (IOException ex) {
			defaultContents = "";
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
		return defaultContents;
	}

	public final String readHeader(final String p_hostedSiteName) {
		File file;
		String headerContents = "";

		String inpFileName = sm_siteRootDir + getProfilePath(p_hostedSiteName) + TGlob.FILE_SEP + "Header.jsp";
		file = new File(inpFileName);
		if (!file.exists()) {
			return headerContents;
		}
		try {
			headerContents = TGlob.getFileContents(file);
		} catch (IOException ex) {
			headerContents = "";
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
		return headerContents;
	}

	public final String readFooter(final String p_hostedSiteName) {
		File file;
		String footerContents = "";

		String inpFileName = sm_siteRootDir + getProfilePath(p_hostedSiteName) + TGlob.FILE_SEP + "Footer.jsp";
		file = new File(inpFileName);
		if (!file.exists()) {
			return footerContents;
		}
		try {
			footerContents = TGlob.getFileContents(file);
		} catch (IOException ex) {
			footerContents = "";
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
		return footerContents;
	}

	/**
	 * Unlike the other readers, this returns null for both a missing and an unreadable meta file,
	 * so callers can tell absence apart from an empty file.
	 */
	public final String readTemplateMeta(final String p_hostedSiteName) {
		File file;
		String fileContents;

		String inpFileName = sm_siteRootDir + getProfilePath(p_hostedSiteName) + TGlob.FILE_SEP + "resources" + TGlob.FILE_SEP + "Template.meta";
		file = new File(inpFileName);
		if (!file.exists()) {
			return null;
		}
		try {
			fileContents = TGlob.getFileContents(file);
		} catch (IOException ex) {
			fileContents = null;
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
		return fileContents;
	}

	/**
	 * A blank host returns "/" from a default site without any session or database access.
	 * Otherwise the session site's directory is given a trailing slash, e.g. "acme" becomes
	 * "acme/". A null directory is logged and returns an empty string.
	 */
	private String getSiteDirectory(final HttpServletRequest p_request) {
		String hostname = getHostName(p_request);
		if (hostname == null || hostname.trim().length() == 0) {
			return createDefaultSite().getDirectory();
		}

		ExSITE site = getSite(p_request);
		String directory = site.getDirectory();

		if (directory == null) {
			LoggingFW.log(40000, this, "Directory name is null in the database for host name " + hostname);
			return "";
		}

		if (directory.endsWith("/")) {
			return directory;
		} else {
			return directory + "/";
		}
	}	

	/**
	 * For example, "profiles/acme/dnload/", or just "dnload/" for the default site.
	 */
	public final String getDownloadDirectory(final HttpServletRequest p_request) {
		return getProfileDirectory(p_request) + "dnload/";
	}

	/**
	 * A site directory of "/" maps to an empty prefix, so the default site serves from the web
	 * root. Any other directory, such as "acme/", gives "profiles/acme/".
	 */
	public final String getProfileDirectory(final HttpServletRequest p_request) {
		String dir = getSiteDirectory(p_request);
		if (dir.equals("/")) {
			return "";
		} else {
			return "profiles/" + getSiteDirectory(p_request);
		}
	}

	/**
	 * Used for file-system paths appended to the site root. It has a leading slash, no trailing
	 * slash, and keeps the name's case, e.g. "acme" becomes "/profiles/acme".
	 */
	public static String getProfilePath(final String siteName) {
		return "/profiles/" + siteName;
	}

	public final String getMediaDirectory(final HttpServletRequest p_request) {
		// Chooses images/ or resources/ under the profile directory according to the session
		// site's setting.
		if (usesImagesFolder(p_request)) {
			return getProfileDirectory(p_request) + "images/";
		} else {
			return getProfileDirectory(p_request) + "resources/";
		}
	}

	/**
	 * Returns an empty string without consulting the session when the configuration is not host
	 * based. Otherwise it returns the session site's name, which is also empty for the default
	 * site.
	 */
	public final String getHostedSiteName(final HttpServletRequest p_request) {
		final String siteName;
		if (!StaticConfig.getInstance().isHostBased()) {
			return "";
		}
		siteName = getSite(p_request).getSiteName();
		return siteName;
	}

	public static String getBaseUrl(final HttpServletRequest p_request) {
		String secure;
		String protocol;
		secure = p_request.getProtocol().toLowerCase();
		if (p_request.isSecure() || secure.startsWith("https"))
			protocol = "https";
		else
			protocol = "http";
		return protocol + "://" + p_request.getHeader("host") + "/";
	}

    /**
     * Whether the site keeps its media in the images folder.
     * @param p_request
     * @return
     */
    public final boolean usesImagesFolder(final HttpServletRequest p_request) {
        ExSITE site = getSite(p_request);
        return site.usesImagesFolder();
    }

    /**
     * There is only one site serviced by this web-server when no syncServer is configured.
     * @return
     */
    public static boolean isStandalone() {
        final String syncServerIp;
        syncServerIp = AppConfig.getInstance().getStringValue("syncServer");
        if( syncServerIp != null && syncServerIp.trim().length() != 0 ){
            return false;
        }else{
            return true;
        }
    }

	public final boolean isSameSite(final HttpServletRequest p_request, final Connection p_conn) {
		// loadSite runs first with the caller's connection and may replace "sessionsite" before
		// getSite reads it.
		ExSITE localSite = loadSite(p_request, p_conn);
		ExSITE sessionSite = getSite(p_request);
		return localSite.equals(sessionSite);
	}

	public final boolean siteExists(final String p_siteName) {
		ExSITE site;
		Connection con;
		boolean found = false;

		// Returns false when no connection can be obtained or when loading throws. The connection
		// is released in the finally block.
		try {
			con = ConnectionPool.getInstance().getConnection();
		} catch (SQLException ex) {
			LoggingFW.log(40000, this, "Unable to synchronize initial files. " + ex.getMessage(), ex);
			return false;
		}
		try {
			site = new ExSITE(con);
			// The name is lower-cased before the load.
			found = site.load(p_siteName.toLowerCase());
			// Remove the attached Connection
			site.detachConnection();
		} catch (Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			return false;
		} finally {
			// Return the connection to the pool
			ConnectionPool.getInstance().releaseConnection(con);
		}
		return found;
	}

	/**
	 * The previous session site is saved as "originalSessionSite" only when one exists. Repeated
	 * calls keep just the latest previous one: setting A, then B, then C leaves B as the original.
	 */
	public static void setSessionSite(final HttpServletRequest p_request, final ExSITE p_site) {
		ExSITE site;
		if ((site = (ExSITE) p_request.getSession().getAttribute("sessionsite")) != null) {
			p_request.getSession().setAttribute("originalSessionSite", site);
		}
		p_request.getSession().setAttribute("sessionsite", p_site);
	}

	/**
	 * Overwrites Header.jsp with the given text as is.
	 */
	public final void writeHeader(final String p_contents, final String p_siteName) {
		String profileDir = sm_siteRootDir + getProfilePath(p_siteName);
		TGlob.saveToFile(new File(profileDir + TGlob.FILE_SEP + "Header.jsp"), p_contents);
	}

	/**
	 * Overwrites Footer.jsp with the given text as is, without the FooterInclude.jsp insertion
	 * that writeTemplateFiles performs.
	 */
	public final void writeFooter(final String p_contents, final String p_siteName) {
		String profileDir = sm_siteRootDir + getProfilePath(p_siteName);
		TGlob.saveToFile(new File(profileDir + TGlob.FILE_SEP + "Footer.jsp"), p_contents);
	}

	/**
	 * Writes the names of the template's resource files to TemplateResources.txt.
	 */
	private static void writeResourceList(final Template p_template, final String p_profileDir) {
		StringBuffer buffer = new StringBuffer(512);
		File[] files;

		files = p_template.getResourcesDir().listFiles();
		if (files == null) {
			return;
		}
		for (int index = 0; index < files.length; index++) {
			buffer.append(files[index].getName()).append("\r\n");
		}
		TGlob.saveToFile(new File(p_profileDir + TGlob.FILE_SEP + "TemplateResources.txt"), buffer.toString());
	}
}
