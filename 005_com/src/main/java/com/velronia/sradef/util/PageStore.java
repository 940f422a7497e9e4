package com.velronia.sradef.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import unnamed.StringDecoder;

public class PageStore {


	public String createPageUrl(HttpServletRequest request, String id, String existingPageContent){
		return createPageUrl(request, id, existingPageContent, request.getAttribute(StringDecoder.xorDecode("")) != null && ((String)request.getAttribute(StringDecoder.xorDecode(""))).equalsIgnoreCase(StringDecoder.xorDecode("")));
	}
	public String createPageUrl(HttpServletRequest request, final String id, String currentPageContent, boolean isGetRequest){

		String siteName = SiteTemplates.getInstance().getSiteName(request);

		if (!isGetRequest){
			// Not a GET request: return the page content without remembering it
			return readPage(siteName, id, currentPageContent);
		}

		currentPageContent = readPage(siteName, id, currentPageContent);							// If it doesn't exist, it will return the given content

		String method = request.getMethod();
		PageEntry pageEntry = new PageEntry(id);
		Hashtable<String, PageEntry> pageTable = getPageTable(request);

		if (method.equalsIgnoreCase(StringDecoder.xorDecode(""))){
			String queryString = request.getQueryString();
			String originUrl = (String) request.getAttribute(StringDecoder.xorDecode(""));
			if (originUrl == null){
				originUrl = request.getRequestURI();
			}
			if (queryString == null){
				pageEntry.origin = originUrl;
			}else{
				pageEntry.origin = originUrl + StringDecoder.xorDecode("") + queryString;
			}
		}
		pageEntry.body = currentPageContent;
		pageTable.put(id, pageEntry);
		if (currentPageContent.isEmpty()){
			currentPageContent = StringDecoder.xorDecode("");
		}
		String url = StringDecoder.xorDecode("") + StaticConfig.getInstance().getControllerPath()
		+ StringDecoder.xorDecode("")+ id + StringDecoder.xorDecode("")
		+ currentPageContent + StringDecoder.xorDecode("")
		;

		return url;
	}

	/**
	 * Returns the body of the page if the given page ID can be located
	 * @param request
	 * @param pageId
	 * @return
	 */
	public String getPageContent(HttpServletRequest request, String pageId){

		Hashtable<String, PageEntry> pageTable = getPageTable(request);
		PageEntry pageEntry = (PageEntry) pageTable.get(pageId);
		if (pageEntry != null){
			return pageEntry.body;
		}

		return "";
	}

	/**
	 * Writes the given page content to a file
	 * @param siteName
	 * @param id
	 * @param data
	 */
	public void writePage(String siteName, final String id, String data){

		String filename = getPageFilePath(siteName,  id);
		File file = new File(filename);
		File parent = file.getParentFile();
		if (!parent.exists()){
			file.getParentFile().mkdirs();
		}
		CommonUtil.writeText(file, data);
	}

	/**
	 * Returns a table that holds the page IDs and data for the given session
	 * @param request
	 * @return
	 */
	private Hashtable<String, PageEntry> getPageTable(HttpServletRequest request){
		HttpSession session = request.getSession();		
		@SuppressWarnings("unchecked")
		Hashtable<String, PageEntry> pageTable = (Hashtable<String, PageEntry>) session.getAttribute(StringDecoder.xorDecode(""));
		if (pageTable == null){
			pageTable = new Hashtable<String, PageEntry>(23);
			session.setAttribute(StringDecoder.xorDecode(""), pageTable);
		}
		return pageTable;
	}

	/**
	 * A site (body text) is stored in subfolder with the same name. This is returned by SiteTemplates
	 * @param siteName
	 * @return Returns default value if site is empty
	 */
	protected String getPageDirectory(String siteName){
		if(siteName == null || siteName.isEmpty()){
			siteName = StringDecoder.xorDecode("");
		}
		return StaticConfig.getInstance().getDataFolder() + StringDecoder.xorDecode("") + siteName + CommonUtil.PATH_SEPARATOR;
	}

	private PageStore(){}

	/**
	 * Returns location of the file. The file name will be same as the page ID.
	 * @param siteName
	 * @param id
	 * @return path to the file. The parent folder may not exist on the file system.
	 */
	protected String getPageFilePath(String siteName, final String id){
		String filename = getPageDirectory(siteName) + id + StringDecoder.xorDecode("");
		return filename;
	}

	/**
	 * Reads data from a file for the given site name + pageId combination
	 * @param siteName
	 * @param id
	 * @param defaultVal
	 * @return
	 */
	public String readPage(String siteName, final String id, String defaultVal){
		File f = new File(getPageFilePath(siteName,  id));
		if (f.exists()){
			try {
				defaultVal = CommonUtil.readFile(f);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				// defaultVal is already set
			}
		}
		return defaultVal;
	}

	private static PageStore instance = null;
	
	public static PageStore getInstance(){
		if (instance == null){
			instance = new PageStore();
		}
		return instance;
	}
	
	/**
	 * Returns the origin from where this page was requested for the first time
	 * 
	 * @param request
	 * @param id
	 * @return
	 */
	public String getOriginUrl(HttpServletRequest request, String id){
		PageEntry pageEntry = (PageEntry) getPageTable(request).get(id);
		if (pageEntry != null){
			return pageEntry.origin;
		}else{
			return "";
		}
	}

	/**
	 * Holds information about this page. 
	 *
	 */
	private static class PageEntry {
		String body;
		long timestamp;
		String origin = "";
		String id;

		PageEntry(String id){
			timestamp = System.currentTimeMillis();
			this.id = id;
		}
	}
}
