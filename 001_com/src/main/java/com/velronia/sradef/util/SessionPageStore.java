package com.velronia.sradef.util;

import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides the capability to remember the last value entered by the user on a page 
 */

public class SessionPageStore {
	private static SessionPageStore instance = null;

	/**
	 * Value remembered in the session for one key
	 */
	private static class PageEntry {
		long t; // Timestamp when in session
		String linkKey, linkValue,// The value of the key 
			callerUrl=""; // Link of the calling page
	}

	private SessionPageStore () {
	}

	public static SessionPageStore getInstance () {
		if (null == instance){
			instance = new SessionPageStore ();
		}
		return instance;
	}
	
	protected String buildPath (String username, String key) {
		StringBuilder sb = new StringBuilder ();
		sb.append(resolveStoragePath(username));
		sb.append(key);
		sb.append(unnamed.I.C(""));
		return sb.toString();
	}
	
	protected String resolveStoragePath (String username) {
		if (username == null || username.isEmpty()) {
			username = unnamed.I.C("");
		} 
		return new StringBuilder().append(StaticConfig.getInstance ().getDataFolder()).append(unnamed.I.C("")).append(username).append(FileUtil.FILE_SEPARATOR).toString();
	} 		
	
	public String getStoredValue(HttpServletRequest request, String key) {
		String val = "";
		Hashtable<String, PageEntry> ht = getSessionStore(request);
		PageEntry ent = ht.get(key);
		if (ent != null) {
			val = ent.linkValue;
		}	
		return val;
	}
	
	public String getStoredUrl(HttpServletRequest request, String key) {
		String url = "";
		Hashtable<String, PageEntry> ht = getSessionStore(request);
		PageEntry ent = ht.get(key);
		if (ent != null) {
			url = ent.callerUrl;
		}	
		return url;
	}	

	public String readFileOrDefault(String username, String key, String dflt) {
		String val;		
		String fname = buildPath(username, key);
		File f = new File (fname);
		if (f.exists()){
			try {
				val =FileUtil.readFile (f);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				val = dflt;
			}
		} else {
			val = dflt;
		}
		return val;		
	}
	
	public void writeFile (String username, String key, String value) {
		String fname = buildPath(username, key);
		File f = new File (fname);
		if (f.getParentFile().exists () == false) {
			f.getParentFile().mkdirs();
		}
		FileUtil.writeToFile(f, value);
	}
	
	private Hashtable<String, PageEntry> getSessionStore (HttpServletRequest request) {
		@SuppressWarnings("unchecked")
		Hashtable<String, PageEntry> ht = (Hashtable<String, PageEntry>) request.getSession().getAttribute(unnamed.I.C(""));
		if (ht == null) {
			ht = new Hashtable<String, PageEntry>(23);
			request.getSession().setAttribute(unnamed.I.C(""), ht);
		}
		return ht;
	}

	
	/**
	 * Builds URL for incorporation into a JSP file
	 * @param request
	 * @param key Uniquely identifies this value in this session
	 * @param dflt Default value to use if the file cannot be found
	 * @return
	 */
	public String buildPageUrl(HttpServletRequest request, String key, String dflt) {
		boolean remember = request.getAttribute(unnamed.I.C("")) != null 
						&& ((String)request.getAttribute(unnamed.I.C(""))).equalsIgnoreCase(unnamed.I.C(""));
		return buildPageLink(request, key, dflt, remember);		
	}
	
	/**
	 * Builds URL for incorporation into a JSP file
	 * @param request
	 * @param key Uniquely identifies this value in this session
	 * @param dflt Default value to use if the file cannot be found
	 * @return
	 */
	public String buildPageLink(HttpServletRequest request, String key, String dflt, boolean noRemember) {
		String url, 
				user = WebSiteManager.getInstance().getSiteId(request),				
				val, 
				res;		 
		
		if (noRemember == false) {
			return this.readFileOrDefault(user, key, dflt);
		} else {
			val =  this.readFileOrDefault(user, key, dflt);		
		}
		
		// Store the value in the session
		String method = request.getMethod(); // GET,POST,PUT,DELETE etc

		final PageEntry y = new PageEntry (); // Value to store
		y.t = System.currentTimeMillis();
		y.linkKey = key;
	
		Hashtable<String, PageEntry> ht = getSessionStore(request);
		
		if (method.equalsIgnoreCase(unnamed.I.C(""))) {
			// Remember the URL of the calling page so that the user can be taken back to it
			String q = request.getQueryString();			
			// Use the request URI when the attribute is not set
			String view = (String) request.getAttribute(unnamed.I.C(""));
			if (view == null) {
				view = request.getRequestURI();
			}
			if (q==null) {
				y.callerUrl =view;
			} else {
				y.callerUrl=view+unnamed.I.C("")+q;					
			}
		}
		y.linkValue = val;
		
		ht.put(key, y);			
		
		if (val.isEmpty()) val = unnamed.I.C("");
		res = new StringBuilder ()
				.append(unnamed.I.C(""))
				.append(StaticConfig.getInstance().getControllerPath())
				.append(unnamed.I.C(""))
				.append(key)
				.append(unnamed.I.C(""))
				.append(val)				
				.append(unnamed.I.C(""))
				.toString();
		
		url = res;
		return url;
	}

}
