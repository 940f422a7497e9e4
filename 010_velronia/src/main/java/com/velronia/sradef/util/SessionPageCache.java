package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 *  This cache maps page names to resolved pages for the duration of a session
 */
public class SessionPageCache {

	private static SessionPageCache instance = null; 
	
	private SessionPageCache() {
		
	}
	
	public String getCachedUrl(HttpServletRequest httpRequest, String url) {
		
		CacheEntry entry;
		 if ((entry = (getSessionCache(httpRequest).get(url))) != null ) {
			 return entry.requestUri;
		 } else {
			 return "";
		 }
	}

	public String getCachedContent(HttpServletRequest httpRequest, String url) {
		
		CacheEntry entry;
		 if ((entry = (getSessionCache(httpRequest).get(url))) != null ) {
			 return entry.content;
		 } else {
			 return "";
		 }
	}

	/**
	 * Writes page content in the data folder of the site.
	 * @param page Page name
	 * @param content
	 */
	public void writeFile(String siteFolder, String page, String content) {
		// Make sure the parent folder exists.
		File file = null;
		if ( !(file = new File(buildFilePath(siteFolder, page))).getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		
		FileUtil.writeText(file, content);
	}

    /**
     * Reads the page file of a site from the data folder
     * @param siteFolder Site name, empty for the default site
     * @param pageTitle Page name
     * @param defaultStr Returned if the file does not exist or cannot be read
     * @return File content or the default
     */
	public String readFileOrDefault(String siteFolder, String pageTitle, String defaultStr) {
		File file;
		if ((file = new File(buildFilePath(siteFolder, pageTitle))).exists()) {
			try {
				return FileUtil.readText(file);
			} catch (IOException ioe) {
				LoggingFW.log(40000, this, ioe.getMessage(), ioe);
			}
		}

		return defaultStr;
	}

	/**
	 * Retrieves the resolved page; it is cached only if the request attribute matches
	 * Same as {@link #resolvePage(HttpServletRequest, String, String, boolean)}
	 * @return the resolved page
	 */
    public String resolvePage(HttpServletRequest request, String page, String defaultStr) {
    	return resolvePage(request, page, defaultStr,
    			request.getAttribute(unnamed.G.L("")) != null
    			&& ((String)request.getAttribute(unnamed.G.L(""))).equalsIgnoreCase(unnamed.G.L("")));
    }
    
    /**
     * Returns the page to be included.<br>
     * The page file is read from the data folder of the site; if it does not exist,
     * the supplied default is used<br>
     * @param request Servlet request
     * @param page Page name
     * @param defaultStr The default content
     * @param cacheable If false, the content is returned without caching
     * @return The content, or the decorated page reference when cached
     */
    public String resolvePage(HttpServletRequest request, String page, String defaultStr, boolean cacheable) {
    	final String siteFolder = SiteFiles.getInstance().getSiteName(request);
    	String currentName;
    	if (!cacheable) { // Do not do any caching stuff
    		currentName = readFileOrDefault(siteFolder, page, defaultStr);
			return currentName;
    	}
    	
    	currentName = readFileOrDefault(siteFolder, page, defaultStr);
    	String method = request.getMethod();
    	
    	CacheEntry entry = new CacheEntry(page);
    	Hashtable <String, CacheEntry> cache = getSessionCache(request);
    	
    	if (method.equalsIgnoreCase(unnamed.G.L(""))) {
    		String query = request.getQueryString();
    		String requestUrl = (String) request.getAttribute(unnamed.G.L(""));
    		
    		if (requestUrl == null) {
    			requestUrl = request.getRequestURI();
    		}
    		if (query == null) {
    			entry.requestUri = requestUrl;
    		} else {
    			entry.requestUri = requestUrl + unnamed.G.L("") + query;
    		}
    	}
    	
    	entry.content = currentName;
    	cache.put(page, entry);
    	if (currentName.isEmpty()) {
    		currentName = unnamed.G.L("");
    	}
    	return unnamed.G.L("") + StaticConfig.getInstance().getControllerPath() + unnamed.G.L("") + page + unnamed.G.L("") + currentName + unnamed.G.L("");
    }

    /**
     * A single instance of this class
     * @return SessionPageCache
     */
    public static SessionPageCache getInstance() {
    	if (instance == null) {
    		instance = new SessionPageCache();
    	}
    	return instance;
    }
    
    /*-----------------------------------------------------------
     * P R I V A T E    F U N C T I O N S 
     -----------------------------------------------------------*/
    
    /**
     * @param siteName Empty for default site
     * @param page Page name
     * @return the path of the page file
     */
    protected String buildFilePath(String siteName, String page) {
		return getDataFolderPath(siteName) + page + unnamed.G.L("");
	}

	/**
	 * Each site has its own folder under the data folder;
	 * an empty site name uses the default folder
	 * @param siteFolder
	 * @return String data folder path of the site, ending with a separator
	 */
	protected String getDataFolderPath(String siteFolder) {
		if (siteFolder == null || siteFolder.isEmpty()) {
			siteFolder = unnamed.G.L(""); // The default folder
		}
		return StaticConfig.getInstance().getDataFolder() + unnamed.G.L("") + siteFolder + FileUtil.FILE_SEPARATOR;
	}
	
	/**
	 * The session cache is keyed by page name
	 * @param request
	 * @return the cache of this session
	 */
	private Hashtable <String, CacheEntry> getSessionCache(HttpServletRequest request) {
		Hashtable <String, CacheEntry> cache;
		 if ((cache = (Hashtable <String, CacheEntry>)request.getSession().getAttribute(unnamed.G.L(""))) == null) {
			cache = new Hashtable <String, CacheEntry> (23);
			request.getSession().setAttribute(unnamed.G.L(""), cache);
		 }
		 return cache;
	}
	
	/*******************************************************
	 * E N D    P R I V A T E    F U N C T I O N S 
     ---------------------------------------------------*/
	
	private static class CacheEntry {
		long timestamp = System.currentTimeMillis();
		String content; 
		String requestUri = "";
		String name;
		
		CacheEntry(String name) {
			this.name = name;
		}
	}

}
