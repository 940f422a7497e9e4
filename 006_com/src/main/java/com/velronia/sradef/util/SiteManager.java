package com.velronia.sradef.util;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.DomainCursor;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.draft.PageBase;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.template.TemplateVariable;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Singleton class for managing site specific parameters 
 */
public class SiteManager {
	
	private static SiteManager instance = null;
	public static final String PROFILES_DIR = "profiles";

	
	/**
	 * Maps host names to the site names found for them in the DOMAINS table
	 */
	private Hashtable<String, String> hostToSite = new Hashtable<String, String>(101);
	
	public static final String RESOURCES_PATH = "/resources/";
	public static final String EMPTY = "";
	public static final String FILES_PATH = "/files/";
	
	
	private void writeResourceList( TemplateFolder template, String sitePath ) {
		StringBuffer strBuff = new StringBuffer (512);
		File files[] = template.getResourcesFolder().listFiles();
		if (files  == null) return;
		for (int inx=0; inx<files.length; inx++) {
			strBuff.append(files[inx].getName()).append("\r\n"); 
		}
		File file = new File(sitePath + FileUtils.SEPARATOR + "TemplateResources.txt");
		
		FileUtils.writeFile(file, strBuff.toString());
	}
	
	public String getHtdocsPath( String siteName ) {
		String paths = "htdocs/webapps/ROOT";
		paths += toPathSegment(siteName);
		return paths;
	}

	/**
	 * Builds a placeholder ExSITE record that represents the default site.
	 * It is returned whenever the request does not present a host name, the
	 * host does not match any configured domain, or the database is not
	 * available during site resolution.
	 *
	 * A new read-only instance without a database connection is created on
	 * each call.
	 *
	 * @return an {@code ExSITE} instance representing the default site
	 */
	public ExSITE defaultSite() {
		ExSITE exSite = new ExSITE(null);
		exSite.setDefaultSite(true);
		exSite.setDIRNAME( "/" );
		exSite.setReadOnly();  // The object shall be loaded with NULL connection object
		exSite.setSITENAME(EMPTY);
		exSite.setSTATUS(EMPTY);
		return exSite;
	}	
	
	public String getSiteNameForHost(String host) {
		if (host == null) {
			return EMPTY;
		}
		host = hostToSite.get(host.toLowerCase());
		if (host != null) {
			return host;
		}
		return EMPTY;
	}

	/**
	 * Returns true if the configuration value checked here is missing or blank.
	 */
	public boolean isUnconfigured() {
		String configValue = AppConfig.getInstance().getStringValue(StringDecoder.decode(""));
		
		if (configValue != null && configValue.trim().length() != 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the site that was backed up in the session by setSessionSite.
	 */
	public ExSITE getSessionSite(HttpServletRequest request) {
		return (ExSITE)request.getSession().getAttribute(StringDecoder.decode(""));
	}
	
	/**
	 * Reads the default body file obtained from the template. Falls back to the
	 * center body if the default body file does not exist.
	 */
	public String readDefaultBody(String siteName) {
		File file = new File( getHtdocsPath(siteName) + FileUtils.SEPARATOR + "DefaultBody.jsp");
		if (!file.exists()) {
			return readCenterBody(siteName);
		}
		try {
			return FileUtils.readFile(file);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return EMPTY;
	}
	
	/**
	 * Builds the base URL for the request.
	 * @param request the current request
	 */
	public static String getBaseUrl(HttpServletRequest request) {
		String baseUrl = "";
		if (request.isSecure()) {
			baseUrl = StringDecoder.decode("");
		}
		else {
			baseUrl = StringDecoder.decode("");
		}
		baseUrl += StringDecoder.decode("");
		baseUrl += request.getHeader(StringDecoder.decode("")) + "/";
		return baseUrl;
	}

	/**
	 * Applies the template named by the page to its site and writes the
	 * resulting files to disk.
	 * 
	 * @param meta page holding the site, label, template name and variables
	 * @param backup whether to also write backup copies of the template files.
	 * @return true
	 */
	public boolean applyTemplate(PageBase meta, boolean backup) {
		TemplateFolder template = TemplateRegistry.getInstance().getTemplate(meta.getTemplateName());
		return writeTemplateFiles( meta.getSiteName(), meta.getSiteLabel(), template, meta.getVariables(), backup );
	}

	// -------------------------------------------
	
	/**
	 * Returns the URL prefix for the current site directory, or an empty
	 * string if the site directory is the root directory.
	 * 
	 * @param request Servlet request
	 */
	public String getDirPrefix(HttpServletRequest request) {
		if (getSiteDirectory( request).equals("/")) {
			return EMPTY;
		}
		return StringDecoder.decode("") + getSiteDirectory( request);
	}
	
	/**
	 * Returns the controller URL for the current site. It is empty when the
	 * application is not host based, for the default site, or when the site
	 * has a status set.
	 * 
	 * @param request Servlet request
	 * @return url to controller
	 */
	public String getControllerUrl(HttpServletRequest request) {
		if (StaticConfig.getInstance().isHostBased() == false) {
			// the application is not running in host based mode. Return empty string.
			return EMPTY;
		}

		
		if (isDefaultSite(request)) {
			return EMPTY;
		}
		if (getCurrentSite(request).getSTATUS().equals(EMPTY)) {
			return StringDecoder.decode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("");
		}
		return EMPTY;
	}
	
	/**
	 * Converts a site name to a path segment.
	 */
	public String toPathSegment( String siteName ) {
		return StringDecoder.decode("") + siteName;
	}	
	
	/**
	 * Reads the footer for the specified site.
	 */
	public String readFooter(String siteName) {
		String markup = "htdocs/webapps/ROOT" + toPathSegment(siteName) + FileUtils.SEPARATOR + "Footer.jsp";
		File file = new File( markup );
		if (!file.exists()) {
			return EMPTY;
		}
		try {
			String line = FileUtils.readFile( file );
			return line;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return EMPTY;
	}
	
	/**
	 * returns true if the session is associated with the same site.
	 */
	public boolean isSameSite(HttpServletRequest request, Connection conn) {
		return resolveSite(request, conn).equals(getCurrentSite(request));
	}
	
	/**
	 * Retrieves the host name from the request.
	 * @param request Servlet request
	 * @return host name or null.
	 */
	public static String getRequestHost(HttpServletRequest request) {
		String host = request.getHeader(StringDecoder.decode(""));
		if (host == null) {
			return null;
		}
		int pos = host.indexOf(':');
		if (pos > 0) {
			host = host.substring( 0, pos );
		}
		return host.toLowerCase();
	}

	/**
	 * Renders the header, center body and footer of a template for the
	 * specified site and writes them into the site directory.
	 * @param siteName Site name.
	 * @param siteLabel Label passed to the template.
	 * @param templateFolder Template to render.
	 * @param variableList Template variables.
	 * @param backup whether to also write backup copies of the template files.
	 */
	public boolean writeTemplateFiles(String siteName, String siteLabel, TemplateFolder templateFolder, List<TemplateVariable> variableList, boolean backup) {

		String sitePath = "htdocs/webapps/ROOT" + toPathSegment( siteName );
		
		// STEP 1 - Calculate the markup for header
		String markup = templateFolder.renderTemplate(templateFolder.getHeaderFile(), variableList, siteLabel);
		File file = new File(sitePath + FileUtils.SEPARATOR + "Header.jsp");
		FileUtils.writeFile( file, markup );

		// STEP 2 - Calculate the markup for center body
		markup = templateFolder.renderTemplate(templateFolder.getCenterBodyFile(), variableList, siteLabel);
		file = new File(sitePath + FileUtils.SEPARATOR + "CenterBody.jsp");
		FileUtils.writeFile( file, markup );

		// STEP 3 - Create footer
		markup = templateFolder.renderTemplate(templateFolder.getFooterFile(), variableList, siteLabel);
		markup = adjustMarkup(markup);

		file = new File(sitePath + FileUtils.SEPARATOR + "Footer.jsp");
		FileUtils.writeFile( file, markup );

		// STEP 4 - Copy the template meta information. 
		try {
			String meta = FileUtils.readFile(templateFolder.getMetaFile()); 
			file = new File(sitePath + FileUtils.SEPARATOR + "resources/" + "Template.meta");
			FileUtils.writeFile( file, meta );
		} catch (IOException e) {
			String meta = EMPTY; 
		}
		
		
		// STEP 5 - Back up the template files into the site directory
		try {
			if (backup) {
				FileUtils.copyFile(templateFolder.getHeaderFile(), new File(sitePath + FileUtils.SEPARATOR + "Header.bak"));
				FileUtils.copyFile(templateFolder.getFooterFile(), new File(sitePath + FileUtils.SEPARATOR + "Footer.bak"));
				FileUtils.copyFile(templateFolder.getCenterBodyFile(), new File(sitePath + FileUtils.SEPARATOR + "CenterBody.bak"));
			}

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}		
		return true;
	}

	public String readTemplateMeta(String siteName) {
		String filename = "htdocs/webapps/ROOT" + toPathSegment( siteName ) + FileUtils.SEPARATOR + StringDecoder.decode("") + FileUtils.SEPARATOR + "Template.meta"; 
		
		File file = new File( filename );
		if (!file.exists()) {
			return null;
		}
		try {
			return FileUtils.readFile( file );
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return null;
		}
	}


	
	/**
	 * Sets the session site. The current session site, if any, is kept as the
	 * backup site.
	 */
	public void setSessionSite(HttpServletRequest request, ExSITE site) {
		ExSITE sessionSite = (ExSITE)request.getSession().getAttribute("sessionsite");
		if (sessionSite != null) {
			request.getSession().setAttribute(StringDecoder.decode(""), sessionSite);
		}		
		request.getSession().setAttribute("sessionsite", site);
	}
	
	/**
	 * Returns true if the site already exists
	 */
	public boolean siteExists(String siteName) {
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return false;
		}
		
		try {
			ExSITE site = new ExSITE(conn);
			boolean exists = site.fetchByPk( siteName.toLowerCase() );
			site.setReadOnly();
			return exists;
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		} finally {
			ConnectionPool.getInstance().releaseConnection(conn);
		}
	}

	/**
	 * Resolves the site based on the host name if it is present in the request 
	 * header. The host is looked up in the DOMAINS table; if its site is found,
	 * it is stored in the session and the host's site name is cached in the
	 * hash table. If all the above checks fail, the default site is returned.
	 */
	private ExSITE resolveSite(HttpServletRequest request, Connection conn) {
		String host = getRequestHost(request);
		
		if (host == null || host.trim().length() == 0) {
			return defaultSite();
		}
		
		DomainCursor domainQuery = new DomainCursor(conn);
		try {
			// quotes are doubled so that the host cannot break out of the SQL literal
			int count = domainQuery.load(StringDecoder.decode("") + host.replace("'", "''") + "'");	
			if (count >= 1) {
				ExDOMAINS exDomains = domainQuery.getCurrent();
				
				String sitename = exDomains.getSITENAME();
				ExSITE exSite = new ExSITE(conn);
				if (exSite.fetchByPk(sitename)) {
					exSite.setReadOnly();
					request.getSession().setAttribute("sessionsite", exSite);
					hostToSite.put(host, exSite.getSITENAME().toLowerCase());
					return exSite;
				}
			}
			ExSITE exSite = defaultSite();
			request.getSession().setAttribute("sessionsite", exSite);
			return exSite;
			
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return defaultSite();
	}

	/**
	 * Reads the header for the specified site.
	 *
	 * @param siteName  the site name
	 * @return the full text of Header.jsp, or empty string if it does not exist
	 *         or cannot be read
	 */
	public String readHeader(String siteName) {
		String markup = "htdocs/webapps/ROOT" + toPathSegment( siteName ) + FileUtils.SEPARATOR + "Header.jsp";
		File file = new File( markup );
		if (!file.exists()) {
			return EMPTY;
		}
		try {
			String line = FileUtils.readFile( file );
			return line;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return EMPTY;
	}
	
	/**
	 * Saves the contents of the header file to disk.
	 *
	 * @param markup   the new header.jsp content
	 * @param siteName the site name
	 */
	public void writeHeader(String markup, String siteName) {
		String sitePath = "htdocs/webapps/ROOT" + toPathSegment( siteName );

		File file = new File(sitePath + FileUtils.SEPARATOR + "Header.jsp");
		FileUtils.writeFile( file, markup );
	}
	
	/**
	 * Returns the singleton instance.
	 */
	public static SiteManager getInstance() {
		if (instance == null) {
			instance = new SiteManager();
		}
		return instance;
	}
	
	/**
	 * Disabled Constructor
	 */
	private SiteManager() {
		
	}

	/**
	 * Returns the resource directory for the current site. The default site
	 * gets a different directory than the other sites.
	 */
	public String getResourceDir(HttpServletRequest request) {
		if (isDefaultSite(request)) {
			return StringDecoder.decode("");
		}
		return "resources/";
	}
	
	
	/**
	 * Writes footer for the specified site.
	 * 
	 * @param strFooter HTML contents to save to disk.
	 * @param siteName Write footer for this site.
	 */
	public void writeFooter(String strFooter, String siteName) {
		String sitePath = "htdocs/webapps/ROOT" + toPathSegment( siteName );
		File file = new File(sitePath + FileUtils.SEPARATOR + "Footer.jsp");
		FileUtils.writeFile( file, strFooter );
	}

	
	
	/**
	 * Returns the markup unchanged if it already contains the marker text.
	 * Otherwise the marker is inserted before the first occurrence of the
	 * anchor text, if there is one.
	 */
	private String adjustMarkup(String content) {
		String lookFor = StringDecoder.decode("");
		if (content == null || content.isEmpty()) {
			return content;
		}
		
		int pos = content.indexOf(lookFor);
		if (pos > 0) {
			return content;
		}
		
		String marker = StringDecoder.decode("");
		lookFor = StringDecoder.decode("");
		pos = content.toLowerCase().indexOf(lookFor);
		if (pos >= 0) {
			content = content.substring(0, pos) + marker + content.substring(pos);
		}
		return content;
	}
	
	
	/**
	 * restores the previous site as the session site attribute
	 * @param request
	 * @return false if there is no previous site
	 */
	public boolean restoreSessionSite(HttpServletRequest request) {
		ExSITE exSite = getSessionSite(request);
		if (exSite == null) {
			return false;
		}
		
		request.getSession().setAttribute("sessionsite", exSite);
		request.getSession().removeAttribute(StringDecoder.decode(""));
		return true;
	}
	
	
	/**
	 * Writes the named template's files to the specified site, including backup
	 * copies, and copies the template resources into the site.
	 * 
	 * @param siteName
	 * @param siteLabel
	 * @param templateName
	 * @param variableList
	 * @return false if the site name is blank or the template does not exist
	 */
	public boolean publishSiteTemplate(String siteName, String siteLabel, String templateName, List<TemplateVariable> variableList) {
		
		// Verify if the incoming site is not null
		if (siteName == null || siteName.trim().length() == 0) {
			return false;
		}
				
		TemplateFolder template = TemplateRegistry.getInstance().getTemplate(templateName);
		if (template == null) {
			return false;
		}

		String sitePath = "htdocs/webapps/ROOT" + toPathSegment( siteName );
		File toDir = new File( sitePath + RESOURCES_PATH );
		if (!toDir.exists()) {
			toDir.mkdirs();
		}
		
		writeTemplateFiles(siteName, siteLabel, template, variableList, true);

		// Copy the resources folder into the site
		try {
			LoggingFW.log(10000, this, StringDecoder.decode("") + template.getResourcesFolder().toString() + StringDecoder.decode("") + toDir.toString());
			int counter = FileUtils.copyDirectory( template.getResourcesFolder(), toDir, null, false );
			LoggingFW.log(10000, this, StringDecoder.decode("") + counter + StringDecoder.decode(""));
			writeResourceList(template, sitePath);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + templateName + StringDecoder.decode("") + e.getMessage());
		}
		return true;
	}

	/**
	 * Returns the name of the current site, or an empty string if the
	 * application is not host based.
	 */
	public String getSiteName(HttpServletRequest request) {
		if (StaticConfig.getInstance().isHostBased() == false) {
			return EMPTY;
		}
		
		return getCurrentSite(request).getSITENAME();
	}

	/**
	 * Returns true if the current site is the default site.
	 */
	public boolean isDefaultSite(HttpServletRequest request) {
		return getCurrentSite(request).isDefaultSite();
	}
	
	
	/**
	 * Returns the complete URL of the resources, including the directory
	 * prefix of the current site.
	 */
	public String getResourcesUrl(HttpServletRequest request) {
		if (isDefaultSite(request)) {
			return getDirPrefix(request) + StringDecoder.decode("");
		}
		// returns the controller version
		return getDirPrefix(request) + "resources/";
	}
	
	public String getDownloadUrl(HttpServletRequest request) {
		return getDirPrefix(request) + "dnload/";
	}

	/**
	 * Returns the site directory name of the current site. If the request has
	 * no host name, the directory of the default site is returned.
	 */
public String getSiteDirectory(HttpServletRequest request) {
	String host = getRequestHost(request);

	if (host == null || host.trim().length() == 0) {
		return defaultSite().getDIRNAME();
	}
	ExSITE currentSite = getCurrentSite(request);
	return resolveDirName(host, currentSite.getDIRNAME());
}

	
	private String resolveDirName(String host, String dirName) {
		if (dirName == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + host );
			return EMPTY;
		}
		
		if (dirName.endsWith("/")) {
			return dirName;
		}
		
		return dirName + "/";
	}
	
	
	/**
	 * Records the request with the active user tracker, once per request.
	 */
	public void logRequest(HttpServletRequest request) {
		Object refValue = request.getAttribute(StringDecoder.decode(""));
		if (refValue != null) {
			return;
		}
		
		String statement = request.getRequestURI();
		if (request.getQueryString() != null) {
			statement = statement + StringDecoder.decode("") + request.getQueryString();			
		}

		ActiveUserTracker.getInstance().addSession(
				ClientIpResolver.getClientAddress(request), 
				statement, 
				request.getHeader(StringDecoder.decode("")), 
				getSiteName(request));
		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
	}
	
	/**
	 * Returns the currently used site. It returns the one that is in session,
	 * or resolves it from the request.
	 */
	public ExSITE getCurrentSite(HttpServletRequest request) {
		ExSITE exSite = (ExSITE)request.getSession().getAttribute("sessionsite");
		if (exSite != null) {
			return exSite;
		}
		
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return defaultSite();
		}			
		
		try {
			exSite = resolveSite(request, conn);
			exSite.setReadOnly();
			return exSite;
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return defaultSite();
		} finally {
			ConnectionPool.getInstance().releaseConnection(conn);
		}
	}
	
	/**
	 * Reads the center body for the specified site.
	 */
	public String readCenterBody(String siteName) {
		String markup = "htdocs/webapps/ROOT" + toPathSegment( siteName ) + FileUtils.SEPARATOR + "CenterBody.jsp";
		File file = new File( markup );
		if (!file.exists()) {
			return EMPTY;
		}
		try {
			String line = FileUtils.readFile( file );
			return line;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return EMPTY;
	}
	
	
	/**
	 * Writes the given template to the site's template files, without backup.
	 * @param meta page holding the site, label and variables
	 * @param template template to write
	 * @return true
	 */
	public boolean applyTemplateTo(PageBase meta, TemplateFolder template) {
		return writeTemplateFiles( meta.getSiteName(), meta.getSiteLabel(), template, meta.getVariables(), false );
	}
}
