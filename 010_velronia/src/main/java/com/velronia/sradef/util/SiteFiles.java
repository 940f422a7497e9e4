package com.velronia.sradef.util;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.maintenance.ConnectionPool;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.DomainCursor;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.newsite.PageModel;
import com.velronia.sradef.template.SiteTemplate;
import com.velronia.sradef.template.TemplateItem;
import com.velronia.sradef.template.TemplateRegistry;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Methods for accessing sites and their file system locations.
 * Filesystem access is always direct. However, site access is controlled by
 * {@link StaticConfig} where it could be site based (host name) or could be a
 * fixed site for the application
 */
public class SiteFiles {

	final static public String FILES_PATH  = "/files/";

	/**
	 * Name of folder where profile images are stored
	 */
	final static public String PROFILES_FOLDER = "profiles";

	/**
	 * A place holder for an empty string
	 */
	final static public String EMPTY = "";

    /**
     * Path of the resources folder
     */
	final static public String RESOURCES_PATH = "/resources/";
    
    /**
     * Key is host name
     * Value is Site Name
     */
    private Hashtable <String, String> siteNamesByHost = new Hashtable<String, String>(101);

    /**
     * The singleton instance of this class
     */
    static private SiteFiles instance = null;

    /**
     * Concatenates the context path with the resources folder
     * @param request
     * @return the resources URL prefixed with the context path
     */
    public String getResourcesUrl(HttpServletRequest request) {

    	if (isDefaultSiteRequest(request)) {
    		return getContextPath(request) + unnamed.G.L("");
    	}
    	return getContextPath(request) + "resources/";
    }

    /**
     * @param request
     * @return Name of the resources folder for the site of this request
     */
    public String getResourcesFolder(HttpServletRequest request) {
    	if (isDefaultSiteRequest(request)) {
    		return unnamed.G.L("");
    	}
    	return "resources/";
    }
    
    /**
     * Returns the download URL where things such as source code archive, manifest, etc
     * are stored.
     * @param request The servlet request
     * @return URL Prefix for all download files URL
     */
    public String getDownloadUrl(HttpServletRequest request) { 
    	return getContextPath(request) + "dnload/";
    }
    
    /**
     * Returns true if the site associated with this request is the default site
     * @param request
     * @return boolean
     */
    public boolean isDefaultSiteRequest(HttpServletRequest request) { 
    	return getCurrentSite(request).isDefaultSite();
    }
    
    /**
     * Prefix for the links of the current site
     * @param request
     * @return Empty if the site directory is "/", else the prefixed site directory name
     */
    public String getContextPath(HttpServletRequest request) {
		if (getSiteDirName(request).equals("/")) return EMPTY;
		return unnamed.G.L("") + getSiteDirName(request);
    }
    
	/**
	 * @param hostName Name of the host 
	 * @return Site name of the host. Empty if host is not known
	 */
	public String getSiteNameForHost(String hostName) {
		if (hostName == null) {
			return "";
		}
		String siteName = siteNamesByHost.get(hostName.toLowerCase());
		if (siteName != null) {
			return siteName;
		}
		return "";
	}

    /**
	 * Writes all parts of a site template in the site folder named in the {@link PageModel}
	 * @param templateModel
	 * @param template 
	 * @return true Always
	 */
	public boolean writeSiteTemplate(PageModel templateModel, SiteTemplate template) {
		return writeTemplateFiles(
				templateModel.getPath(), 
				templateModel.getMessage(), 
				template, 
				templateModel.getItems(), 
				false);
	}
	
	private SiteFiles() {
	}
	
	/**
	 * Adjusts the rendered footer text: unless it already holds the first marker,
	 * text is inserted in front of the first match of the second one
	 * @param siteFolder
	 * @return String adjusted text
	 */
    private String normalizePath(String siteFolder) {
    	if (siteFolder == null || siteFolder.isEmpty()) return siteFolder;
    	
		if (siteFolder.indexOf(unnamed.G.L("")) > 0)
			return siteFolder;
				
    	int index = siteFolder.toLowerCase().indexOf(unnamed.G.L(""));
		if (index >= 0) {
			siteFolder = siteFolder.substring(0, index) + unnamed.G.L("") + siteFolder.substring(index);
		}
		return siteFolder;
    }
    
	/**
 	 * Writes the template files of a site and copies the resources of the template to
 	 * -site/resources<br>
	 * @param siteFolder 
	 * @param message Message for the footer
	 * @param templateName Name of the template
	 * @param items Items to be included in the template files
	 * @return true if the template was found; 
	 */
	public boolean copyTemplateResources(String siteFolder, String message, String templateName, List<TemplateItem> items) {
		if (siteFolder == null || siteFolder.trim().length() == 0) return false;
		
		SiteTemplate template = TemplateRegistry.getInstance().findTemplateByName(templateName);
		if (template == null) {
			return false;
		}
		
		String siteRoot = getSiteRootPath(siteFolder);
		File resourcesDir = null;
		if (!(resourcesDir = new File(siteRoot + "/resources/")).exists()) {
			resourcesDir.mkdirs();
		}
	
		// - site/header.jsp, content, footer from the individual templates
		writeTemplateFiles(siteFolder, message, template, items, true);

		// - site/resources, site/resources/js, etc. from the path of the template
		try {
			LoggingFW.log(10000, this, unnamed.G.L("") + template.getResourcesDir().toString() + unnamed.G.L("") + resourcesDir.toString());
			int count = FileUtil.copyDirectory(template.getResourcesDir(), resourcesDir, null, false);
			LoggingFW.log(10000, this, unnamed.G.L("") + count + unnamed.G.L(""));
			
			// Remember the resource files available in the template
			writeTemplateResourceList(template, siteRoot);			 
			
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, unnamed.G.L("") + templateName + unnamed.G.L("") + ioe.getMessage());
		}
		
		return true;
	}

    /**
     * Retrieves the Site definition for the user session
     * If none is stored in the session, the site is looked up by the host name
     * @param request
     * @return the current site, or the default site on errors
     */
	public ExSITE getCurrentSite(HttpServletRequest request) {
		ExSITE site = null;
		if ((site = (ExSITE) request.getSession().getAttribute("sessionsite")) != null) {
			return site;
		}
		
	    /*
	     * If site is not found in the session, get it from the database
	     */
		Connection conn = null;
		try {
			conn = ConnectionPool.getSharedInstance().getConnection();
		} catch (SQLException sqle) {
			LoggingFW.log(40000, this, unnamed.G.L("") + sqle.getMessage(), sqle);
			return createDefaultSite();
		}
		
		try {
			site = findSiteByHost(request, conn);
			site.setReadOnly();
		} catch (Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			site = createDefaultSite();
			
		} finally {
			ConnectionPool.getSharedInstance().returnConnection(conn);
		}
		return site;
	}
	
    /**
     * If this session site has been changed, store the old value in a copy
     * @param request
     * @param site
     */
	public void setSessionSite(HttpServletRequest request, ExSITE site) {
		ExSITE oldSite = null;
		if ((oldSite = (ExSITE) request.getSession().getAttribute("sessionsite")) != null) {
			request.getSession().setAttribute(unnamed.G.L(""), oldSite);
		}
		request.getSession().setAttribute("sessionsite", site);
	}

	public boolean activateSessionSite(HttpServletRequest request) {
		ExSITE site = null;
		if ((site = getSessionSite(request)) == null) return false;
		request.getSession().setAttribute("sessionsite", site);
		request.getSession().removeAttribute(unnamed.G.L(""));
		return true;
	}
	
	/**
	 * @param request
	 * @return the site copy saved by {@link #setSessionSite(HttpServletRequest, ExSITE)}
	 */
	public ExSITE getSessionSite(HttpServletRequest request) {
		return (ExSITE) request.getSession().getAttribute(unnamed.G.L(""));
	}

    /**
     * Controller prefix for the current request.
     * Empty unless host based sites are used and the current site is not the default site
     * @return controller prefix with decorations
     */
    public String getControllerPrefix(HttpServletRequest request) {
    	if (!StaticConfig.getInstance().isHostBased()) {
    		return EMPTY;
    	}
    	
		if (isDefaultSiteRequest(request)) {
			return EMPTY;
		}

		if (getCurrentSite(request).getSTATUS().equals("")) {
    		return unnamed.G.L("") + StaticConfig.getInstance().getControllerPath() + unnamed.G.L("");
		} else {
			return EMPTY;
		}
    }

    /**
     * Reads the entire content of a file in the site folder named CenterBody.jsp
     * An empty string is returned in case of an error
     * @param siteName
     * @return String contents
     */
    public String readCenterBody(String siteName) {
    	siteName = getSiteRootPath(siteName) + FileUtil.FILE_SEPARATOR + "CenterBody.jsp";
    	File file = new File(siteName);
    	if (!file.exists()) {
    		return EMPTY;
    	}
    	try {
			return FileUtil.readText(file);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return EMPTY;
		} 
    }

    /**
     * Reads the entire content of a file in the site folder named DefaultBody.jsp
     * If this file does not exist, it will return the contents of the CenterBody.jsp file
     * instead
     * An empty string is returned in case of an error
     * @param siteRootName 
     * @return String contents
     */
    public String readDefaultBody(String siteRootName) {
    	final String file1 = getSiteRootPath(siteRootName) + FileUtil.FILE_SEPARATOR + "DefaultBody.jsp";
    	final File file1Obj = new File(file1);
    	if (!file1Obj.exists()) {
        	return readCenterBody(siteRootName);
    	}
    	try {
			return FileUtil.readText(file1Obj);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return EMPTY;
		} 
    } 

    /**
     * Reads the entire content of a file in the site folder named Footer.jsp
     * An empty string is returned in case of an error
     * @param siteName
     * @return String contents
     */
    public String readFooter(String siteName) {
    	siteName = getSiteRootPath(siteName) + FileUtil.FILE_SEPARATOR + "Footer.jsp";
    	File file = new File(siteName);
    	if (!file.exists()) {
    		return EMPTY;
    	}
    	try {
			return FileUtil.readText(file);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return EMPTY;
		} 
    } 
    /**
     * Writes a file in the site folder named Footer.jsp
     * @param footer Text to be stored as the file
     * @param siteName
     */
    public void writeFooter(String footer, String siteName) {
    	siteName = getSiteRootPath(siteName) + FileUtil.FILE_SEPARATOR + "Footer.jsp";
    	FileUtil.writeText(new File(siteName), footer);
    } 

    /**
     * @param siteName
     * @return String contents or null if the file did not exist or could not be read
     */
    public String readTemplateMeta(String siteName) {
    	siteName = getSiteRootPath(siteName) + FileUtil.FILE_SEPARATOR + unnamed.G.L("") + FileUtil.FILE_SEPARATOR + "Template.meta";
    	File file = new File(siteName);
    	if (!file.exists()) {
    		return null;
    	}
    	try {
			return FileUtil.readText(file);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return null;
		} 
    } 

    /**
     * @param siteName
     * @return String contents or an empty string if the file did not exist or could not be read
     */
    public String readHeader(String siteName) {
    	siteName = getSiteRootPath(siteName) + FileUtil.FILE_SEPARATOR + "Header.jsp";
    	File file = new File(siteName);
    	if (!file.exists()) {
    		return EMPTY;
    	}
    	try {
			return FileUtil.readText(file);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return EMPTY;
		} 
    }

    /**
     * Writes a file in the site folder named Header.jsp
     * @param body Text to be stored as the file
     * @param siteFolder
     */
    public void writeHeader(String body, String siteFolder) {
    	siteFolder = getSiteRootPath(siteFolder) + FileUtil.FILE_SEPARATOR + "Header.jsp";
    	FileUtil.writeText(new File(siteFolder), body);
    }

    /**
     * The singleton instance
     * @return SiteFiles
     */
    static public SiteFiles getInstance() {
    	if (instance == null) {
    		instance = new SiteFiles();
    	}
    	return instance;
    }
    
    /**
     * Returns Root + "site folder"
     * @param siteFolder
     * @return String path
     */
    public String getSiteRootPath(String siteFolder) {
    	return "htdocs/webapps/ROOT" + withPrefix(siteFolder);
    }
    
    /**
     * @param sitePath
     * @return The site path with its prefix
     */
    public String withPrefix(String sitePath) {
    	return unnamed.G.L("") + sitePath;
    }
    
    /**
     * Writes the rendered template parts:
     *  Header.jsp
     *  CenterBody.jsp
     *  Footer.jsp
     * and the Template.meta file to the site folder
     * @param siteFolder
     * @param message Message for the footer JSP
     * @param template
     * @param items
     * @param backup true to copy the template's source files of the above three parts as .bak files
     * @return true Always
     */
	public boolean writeTemplateFiles(String siteFolder, String message, SiteTemplate template, List<TemplateItem> items, boolean backup) {		
	
		siteFolder = getSiteRootPath(siteFolder);
		
		String content;
		// - site/header.jsp, content, footer from the individual templates
		content = template.renderTemplate(template.getHeaderFile(), items, message);
		FileUtil.writeText(new File(siteFolder + FileUtil.FILE_SEPARATOR + "Header.jsp"), content);
		
		content = template.renderTemplate(template.getCenterBodyFile(), items, message);
		FileUtil.writeText(new File(siteFolder + FileUtil.FILE_SEPARATOR + "CenterBody.jsp"), content);
		
		content = template.renderTemplate(template.getFooterFile(), items, message);
		
		content = normalizePath(content);
		FileUtil.writeText(new File(siteFolder + FileUtil.FILE_SEPARATOR + "Footer.jsp"), content);

		// - site/resources/Template.meta from the template
		try {
			content = FileUtil.readText(template.getTemplateMetaFile());
			FileUtil.writeText(new File(siteFolder + FileUtil.FILE_SEPARATOR + "resources/" + "Template.meta"), content);
		} catch (IOException ioe) {
			content = EMPTY;
		}
		
		try {
			if (backup) {
				FileUtil.copyFile(template.getHeaderFile(), new File(siteFolder + FileUtil.FILE_SEPARATOR + "Header.bak"));
				FileUtil.copyFile(template.getFooterFile(), new File(siteFolder + FileUtil.FILE_SEPARATOR + "Footer.bak"));
				FileUtil.copyFile(template.getCenterBodyFile(), new File(siteFolder + FileUtil.FILE_SEPARATOR + "CenterBody.bak"));
			}
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
			return true;
		}
		
		return true;
	}

    /**
     * Gets the directory name of the current site
     * @param request
     * @return String the directory name of the current site, ending with a slash.
     * Returned value is "/" for the default site.
     */
    public String getSiteDirName(HttpServletRequest request) {
		String hostName;
		if ((hostName = getHostName(request)) == null || hostName.trim().length() == 0) {
			return createDefaultSite().getDIRNAME(); //default
		} 	
		
		return addTrailingSlash(hostName, getCurrentSite(request).getDIRNAME());
    }

    /**
     * 
     * @param request
     * @return Name of the current site or "" if a host based controller is not being used
     */
    public String getSiteName(HttpServletRequest request) {
    	if (!StaticConfig.getInstance().isHostBased()) {
    		return "";
    	}
    	return getCurrentSite(request).getSITENAME();
    }

    /**
     * @return true if the configuration value is not set
     */
    public boolean isConfigEmpty() {
		String value;
		if ((value = AppConfig.getInstance().getStringValue(unnamed.G.L(""))) == null ||
			value.trim().length() == 0) {
			return true;
		}
    	return false;
    }
    /**
     * Check if a site exists or not
     * @return true if the site exists
     */
    public boolean siteExists(String siteName) {
    	Connection conn = null;
		try {
			conn = ConnectionPool.getSharedInstance().getConnection();
		} catch (SQLException sqle) {
			LoggingFW.log(40000, this, unnamed.G.L("") + sqle.getMessage(), sqle);
			return false;
		}
		
		ExSITE site = null;

		try {
			site = new ExSITE(conn);
			boolean exists = site.fetchByPk(siteName.toLowerCase());
			site.setReadOnly();
			return exists;
		} catch (Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		} finally {
			ConnectionPool.getSharedInstance().returnConnection(conn);
		}
    	
    	return false;
    }
    
    /**
     * Records the visit of this request with the visitor tracker, once per request
     * @param request
     */
	public void logVisit(HttpServletRequest request) {
		if (request.getAttribute(unnamed.G.L("")) != null) return; // Already recorded for this request
		
		String url = request.getRequestURI();
		if (request.getQueryString() != null) {
			url += (unnamed.G.L("") + request.getQueryString()); 
		}
        WhoIsOnTracker.getInstance().addVisitor(
        		ClientIpResolver.getClientIp(request), 
        		url,
        		request.getHeader(unnamed.G.L("")),
        		getSiteName(request));
        request.setAttribute(unnamed.G.L(""), unnamed.G.L(""));
	}
	
	
	/**
	 * Finds the site of the host name of the request and stores it in the session
	 * @return The matching site, or the default site
	 */
	private ExSITE findSiteByHost(HttpServletRequest request, Connection connection) {
		String hostName;
		if ((hostName = SiteFiles.getHostName(request)) == null ||
			hostName.trim().length() == 0) {
			return createDefaultSite();
		}
		
    	DomainCursor cursor = new DomainCursor(connection);
    	try {
    		// Get the site matching the current host
    		int count = 0;
    		if ((count = cursor.countDomains(unnamed.G.L("") + hostName.replace("'", "''") + "'")) >= 1) {
	    		ExDOMAINS domain = cursor.getDomain(); // first matching domain
	    		String siteName = domain.getSITENAME();

	    		ExSITE site = new ExSITE(connection);
	        	if (site.fetchByPk(siteName)) {
	        		site.setReadOnly();
	        		request.getSession().setAttribute("sessionsite", site);
	        		siteNamesByHost.put(hostName, site.getSITENAME().toLowerCase());
	        		return site;
	        	} 
    		}
    		ExSITE site = createDefaultSite();
    		request.getSession().setAttribute("sessionsite", site);
    		return site;

    	} catch (SQLException sque) {
    		LoggingFW.log(40000, this, sque.getMessage(), sque);
    		return createDefaultSite();
    	}
    }
    
    /**
     * Name taken from a request header, without the port, in lower case
     * @return null if the header is missing
     */
    public static String getHostName(HttpServletRequest request) {
    	String hostName = null;
    	String url = null;
		if ((url = request.getHeader(unnamed.G.L(""))) == null) {
			return null;
		}
		
		int colonLocation = 0; 
		if ((colonLocation = url.indexOf(':')) > 0) {
			url = url.substring(0, colonLocation);
		}
		return (hostName = url).toLowerCase();
    }
    
	/**
	 * Ends the text with a slash
	 * @param hostName used for logging when text is null
	 * @param text
	 * @return String ending with a "/", or empty if text is null
	 */
	private String addTrailingSlash(String hostName, String text) {
		if (text == null) {
			LoggingFW.log(40000, this, unnamed.G.L("") + hostName);
			return EMPTY;
		}
		
		if (text.endsWith("/")) {
			return text; // Already with a slash
    	}
				
    	return text + "/";
	}
	
	/**
	 * Creates a default site
	 */
	public ExSITE createDefaultSite() {
		ExSITE site = new ExSITE(null);
		site.setDefaultSite(true);
		site.setDIRNAME("/");
		site.setReadOnly();
		site.setSITENAME("");
		site.setSTATUS("");
		return site;
	}

	/**
     * @param request
     * @param conn
     * @return true if the site of the host name equals the current site
     */
    public boolean isSameSite(HttpServletRequest request, Connection conn) {
    	return findSiteByHost(request, conn).equals(getCurrentSite(request));
    }
    
    /**
     * Writes all parts of a site template in the site folder named in the {@link PageModel}
     * The template is found by the title of the PageModel
     * @param templateModel
     * @param backup True if backup copies of the template files should be written
     * @return true Always
     */
    public boolean writeSiteTemplateWithFlag(PageModel templateModel, boolean backup) {

		SiteTemplate template = TemplateRegistry.getInstance().findTemplateByName(templateModel.getTitle());

    	return writeTemplateFiles(
    			templateModel.getPath(), 
    			templateModel.getMessage(), 
    			template, 
    			templateModel.getItems(), 
    			backup);
    }

    /**
     * Writes the names of the template's resource files to TemplateResources.txt
     * @param template
     * @param path
     */
	private void writeTemplateResourceList(SiteTemplate template, String path) {
		StringBuffer buffer = new StringBuffer(512);
    	File [] files = null;
    	if ((files = template.getResourcesDir().listFiles()) == null) {
    		return;
    	}
    	
    	for (int i = 0; i < files.length; i++) {
			buffer.append(files[i].getName()).append("\r\n");
    	}
    	FileUtil.writeText(new File(path + FileUtil.FILE_SEPARATOR + "TemplateResources.txt"), buffer.toString());
	}

	/**
	 * The web service URL - ends with a slash
	 * @param request
	 * @return HTTP request url 
	 */
	public static String getBaseUrl(HttpServletRequest request) {
		String prefix;
		if (request.isSecure()) {
			prefix = unnamed.G.L("");
		} else {
			prefix = unnamed.G.L("");
		}
		return prefix + unnamed.G.L("") + request.getHeader(unnamed.G.L("")) + "/";
	}
}
