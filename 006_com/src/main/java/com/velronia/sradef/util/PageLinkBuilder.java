/*
 * buildLink reads a request attribute to decide whether a call is a back action, then hands over
 * to buildActionUrl. buildActionUrl loads the page's stored value from a file under the site's
 * data folder, or uses the default when the file is missing, unreadable or outside that folder.
 * For back actions it also stores a PageState in a per-session Hashtable keyed by page name, which
 * getFallbackValue and getRequestUri read later. Both file reads and writes first pass
 * isInsideDataPath, which compares canonical paths of page, site folder and data folder.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Builds links to action pages, reads and writes the stored value of a page
 * and remembers page state in the session for back navigation.
 */
public class PageLinkBuilder {
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static PageLinkBuilder instance = null;
	
	// State remembered in the session for a page
	private static class PageState {
		/**
		 * requestUri stays empty unless buildActionUrl sees a request whose method matches the one
		 * it checks for.
		 */
		String page, requestUri = "";
		String fallbackValue;
		long createdAt;
		
		PageState(String page) {
			createdAt = System.currentTimeMillis();
			this.page = page;
		}
	}

	/**
	 * Without a back action this returns the stored value or the default as it is, not a URL. Only
	 * back actions reach the assembly at the end, which joins the controller path, page name and
	 * stored value between fixed pieces.
	 */
	public String buildActionUrl(HttpServletRequest request, String pageName, String defaultParams, boolean isBackAction) {
		String siteName = SiteManager.getInstance().getSiteName(request);
		String storedValue;
		if (!isBackAction) {
			return readFileOrDefault(siteName, pageName, defaultParams);
		} else {
			storedValue = readFileOrDefault(siteName, pageName, defaultParams);
			
			String method = request.getMethod();
			PageState ps = new PageState(pageName);
			Hashtable<String, PageState> pages = getSessionStates(request);
			// For a matching method, the remembered URI is taken from a request attribute when it
			// is set, otherwise from the request URI, with the query string appended after a
			// separator when present. Other methods leave requestUri empty.
			if (method.equalsIgnoreCase(StringDecoder.decode(""))) {
				String queryStr = request.getQueryString();
				String firstUri = (String)request.getAttribute(StringDecoder.decode(""));
				if (firstUri == null)
					firstUri = request.getRequestURI();
				if (queryStr == null) {
					ps.requestUri = firstUri;
				} else { 
					ps.requestUri = firstUri + StringDecoder.decode("") + queryStr;
				}
			}
			ps.fallbackValue = storedValue;
			// put replaces any earlier state of the same page, so a session keeps at most one
			// state per page name.
			pages.put(pageName, ps);
			
			// An empty stored value is replaced only for the URL; the session has already kept the
			// empty value as fallbackValue.
			if (storedValue.isEmpty())
				storedValue = StringDecoder.decode("");
		}

		return StringDecoder.decode("") +
				StaticConfig.getInstance().getControllerPath() +
				StringDecoder.decode("") +
				pageName +
				StringDecoder.decode("") +
				storedValue +
				StringDecoder.decode("");
	}

	/**
	 * pageName is appended unchanged to the site folder path, so in this class the result is
	 * checked with isInsideDataPath before it is used.
	 */
	protected String getPathUnder(String siteName, String pageName) {
		return getDataPath(siteName) + pageName + StringDecoder.decode("");
	}

	/**
	 * The table is created and stored in the session on first use, so every later call in the same
	 * session returns the same Hashtable.
	 */
	private Hashtable<String, PageState> getSessionStates(HttpServletRequest request) {
		Hashtable<String, PageState> pages = (Hashtable<String, PageState>)request.getSession().getAttribute(StringDecoder.decode(""));
		if (pages == null) {
			pages = new Hashtable<String, PageState>(23);
			request.getSession().setAttribute(StringDecoder.decode(""), pages);
		}
		return pages;
	}

	public String buildLink(HttpServletRequest request, String pageName, String defaultValue) {
		String isBackCall = (String)request.getAttribute(StringDecoder.decode(""));
		// Only a non-null attribute equal, ignoring case, to the fixed marker counts as a back
		// action.
		boolean isBackAction = isBackCall == null || !isBackCall.equalsIgnoreCase(StringDecoder.decode("")) ? false : true;
		return buildActionUrl(request, pageName, defaultValue, isBackAction);
	}
	
	/**
	 * Returns empty for a page with no state in this session. getSessionStates creates the session
	 * table as a side effect.
	 */
	public String getFallbackValue(HttpServletRequest request, String pageName) {
		Hashtable<String, PageState> pages = getSessionStates(request);
		PageState ps = (PageState)pages.get(pageName);
		if (ps != null) {
			return ps.fallbackValue;
		}
		return "";
	}

	/**
	 * Same lookup as getFallbackValue. A state saved for a non-matching method yields the empty
	 * initial requestUri.
	 */
	public String getRequestUri(HttpServletRequest request, String pageName) {
		Hashtable<String, PageState> pages = getSessionStates(request);
		PageState ps = (PageState)pages.get(pageName);
		if (ps != null) {
			return ps.requestUri;
		}
		return "";
	}

	/**
	 * Returns defaultValue in three cases: the path falls outside the site folder, the file does
	 * not exist, or reading it fails, which is logged.
	 */
	public String readFileOrDefault(String siteName, String pageName, String defaultValue) {
		File page = new File(getPathUnder(siteName, pageName));
		if (!isInsideDataPath(siteName, page))
			return defaultValue;
		if (page.exists()) {
			try {
				return FileUtils.readText(page);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		return defaultValue;
	}

	/**
	 * A null or empty site name is replaced by a fixed name. The result always ends with
	 * FileUtils.SEPARATOR, so getPathUnder can append the page name directly.
	 */
	protected String getDataPath(String siteName) {
		if (siteName == null || siteName.isEmpty())
			siteName = StringDecoder.decode("");
		return StaticConfig.getInstance().getDataFolder() +
				StringDecoder.decode("") +
				siteName +
				FileUtils.SEPARATOR;
	}

	private PageLinkBuilder() {}

	/**
	 * Both checks are needed: the page must lie inside the site folder, and the site folder inside
	 * the data folder, because siteName comes from SiteManager per request and is joined
	 * unchanged.
	 */
	private boolean isInsideDataPath(String siteName, File page) {
		File siteDir = new File(getDataPath(siteName));
		return isWithin(siteDir, page) && isWithin(new File(StaticConfig.getInstance().getDataFolder()), siteDir);
	}

	/**
	 * Canonical paths resolve .. and links before comparing. The trailing separator on the prefix
	 * keeps a sibling such as /data2/x from counting as inside /data, and the equals test lets the
	 * base itself count as inside. An IOException counts as outside.
	 */
	private boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Paths outside the data folder are refused and logged. Otherwise missing parent folders are
	 * created and value is written through FileUtils.
	 */
	public void writeFile(String siteName, String pageName, String value) {
		File page = new File(getPathUnder(siteName, pageName));
		if (!isInsideDataPath(siteName, page)) {
			LoggingFW.log(40000, this, "Page path is outside the data folder: " + page.getPath());
			return;
		}
		if (!page.getParentFile().exists())
			page.getParentFile().mkdirs();
		FileUtils.writeFile(page, value);
	}

	public static PageLinkBuilder getInstance() {
		if (instance == null)
			instance = new PageLinkBuilder();
		return instance;
	}
}
