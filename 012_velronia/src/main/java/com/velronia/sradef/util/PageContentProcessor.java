package com.velronia.sradef.util;

import com.velronia.commons.ant.NetworkUtils;
import com.velronia.commons.blacklist.IpBlacklist;
import com.velronia.commons.util.DelimitedList;
import com.velronia.commons.util.ExtensionFileFilter;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.CategoryTreeView;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.MapCategoryView;
import com.velronia.sradef.model.CategoryLink;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Loads, renders and saves static pages stored in the file system. In host
 * mode each site has its own folder to store profiles in.
 */

public final class PageContentProcessor
{
	/**
	 * Builds an SQL filter designed to natively filter DB data by SiteName
	 * 
	 * Examples of filter:
	 * 
	 * "SITENAME = 'a'" or "SITENAME is null"
	 * 
	 * @param siteName - site name, may be null or empty
	 * @return the SQL filter
	 */
	public static String buildSiteNameFilter(String siteName)
	{
		String strSiteNameFilter = siteName == null || siteName.trim().length() == 0 ? "SITENAME is null" : "SITENAME = '" + siteName.replace("'", "''") + "'";
		return strSiteNameFilter;
	}


	/**
	 * Removes previous persisted Session Values for current hosted site */
	public static void clearSiteSession(HttpServletRequest req)
	{
		req.getSession().removeAttribute("newSiteDataHolder");
		req.getSession().removeAttribute("sessionsite");
	}


	/**
	 * Given a category object, this method adds all its child categories and
	 * page links to the supplied array list.
	 * 
	 * @param conn
	 *           - Database connection
	 * @param list
	 *           - List object that should gather the new links
	 * @param cat
	 *           - Category object that acts as the root of this tree
	 * @param recursive
	 *           - Indicates whether the category tree should be expanded
	 *           recursively. Possible values are: 1: Just show the category
	 *           links and stop 2: Show the category links and therefore, all
	 *           child page links 3: Recursively visit all child categories and
	 *           show all child page links
	 * @return True if success and false otherwise.
	 */
	public final boolean loadCategoryLinks(Connection conn, List list, ExCATEGORY cat, int recursive, String strCurrentSiteName)
	{
		// If we find the category then get the category tree
		// and retrieve all data
		String strCatTree;
		String strCategoryID;
		if (cat == null)
		{
			strCatTree = "root";
			strCategoryID = "-1";
		}
		else
		{
			strCatTree = cat.getParentTree() + "." + cat.getCatId();
			strCategoryID = cat.getCatId().toString();
		}
		String strSiteNameFilter = " and " + buildSiteNameFilter(strCurrentSiteName) + " ";

		try
		{
			MapCategoryView catView = new MapCategoryView(conn);
			// Before we get started, we need to know how long the
			// following query takes to run. Just to make sure that
			// we don't parse too much data in a number of joins.
			long l1 = System.currentTimeMillis();
			int records = 0;
			switch (recursive)
			{
				case 1:
				case 2:
				{
					records = catView.select("CATID = " + strCategoryID + strSiteNameFilter + " order by SUBJECT");
					break;
				}

				case 3:
				{
					records = catView.select("CATTREE like '" + strCatTree + "%' " + strSiteNameFilter + "order by CATTREE, SUBJECT");
					break;
				}

				default:
				{
					LoggingFW.log(40000, this, "Invalid value for recursive was submitted.");
					return false;
				}
			}

			long l2 = System.currentTimeMillis();
			if (l2 - l1 > 10 * 1000)
			{
				// It took longer than 10 seconds to run
				// the query.
				LoggingFW.log(40000, this, "MAPCATEGORY View took more than 10 seconds to run." + " Category tree = " + strCatTree + ", SITENAME = " + strSiteNameFilter);
			}

			if (records > 0)
			{
				do
				{
					fillCategoryLinks(list, catView);
				}
				while (catView.next());
			}

			// At this point, the records will contain mapping values
			// Now go through category table and see if they have
			// any children
			if (recursive == 2 || recursive == 3)
			{
				CategoryTreeView treeView = new CategoryTreeView(conn);
				String strFilter = "PARENTTREE like '" + strCatTree + "%'";
				if (treeView.select(strFilter) > 0)
				{
					do
					{
						CategoryLink ln = new CategoryLink();
						ln.setCategory(true);
						ln.setCategoryTree(strCatTree);

						// This looks like it is backwards but
						// it is correct. We've just used the CategoryTreeView.
						ln.setTitle(treeView.getRow().getName());
						ln.setCategoryName(treeView.getRow().getName());

						// The link will be:
						// controller?operation=showcats&cid=xxx&rcr=recursive

						ln.setUrl(StaticConfig.getInstance().getControllerPath() + "?operation=showcats&cid=" + treeView.getRow().getCatId() + "&rcr=" + recursive);
						list.add(ln);
					}
					while (treeView.next());
				}
			}

			return true;
		}
		catch (SQLException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}

	}


	/**
	 * Creates an HTML document displaying links to the supplied category and
	 * to its child categories.
	 * 
	 * @param conn
	 *           - Database connection
	 * @param cat
	 *           - Category record that should be used as the root
	 * @param logicalName
	 *           - Category name as requested; not used.
	 * @param strCurrentSiteName
	 *           - Current site name, may be null
	 * @return a String containing the category links OR an empty string if an
	 *         error is encountered.
	 */
	public final String renderCategoryLinks(Connection conn, ExCATEGORY cat, String logicalName, String strCurrentSiteName)
	{
		// First construct a list of links
		List links = new ArrayList();
		if (loadCategoryLinks(conn, links, cat, 3, strCurrentSiteName) == false)
		{
			return "";
		}

		// First set all the page links
		StringBuffer sbResp = new StringBuffer();
		String catTreeList = "";
		boolean bOtherLinksFound = false;
		for (int i = 0; i < links.size(); i++)
		{
			CategoryLink ln = (CategoryLink) links.get(i);
			if (ln.isCategory())
			{
				bOtherLinksFound = true;
				continue;
			}

			// group all links together
			String strCatTree = ln.getCategoryTree() + "" + ln.getCategoryName();
			if (catTreeList.equals(strCatTree) == false)
			{
				if (catTreeList.length() > 0)
				{
					sbResp.append("</ul>");
				}

				// The first group gets the main heading
				if (catTreeList.length() == 0)
				{
					sbResp.append("<h1>" + ln.getCategoryName() + "</h1><ul>");
				}
				else
				{
					sbResp.append("<h3>" + ln.getCategoryName() + "</h3><ul>");
				}
				catTreeList = strCatTree;
			}

			sbResp.append("<li><a href='" + ln.getUrl() + "'>" + ln.getTitle() + "</a></li>");
		}
		sbResp.append("</ul>");

		// Then append any other links found.
		if (bOtherLinksFound)
		{
			sbResp.append("<p><h2>Other categories</h2></p>");
		}

		for (int i = 0; i < links.size(); i++)
		{
			CategoryLink ln = (CategoryLink) links.get(i);
			if (ln.isCategory() == false)
			{
				continue;
			}

			sbResp.append("<li><a href='" + ln.getUrl() + "'>" + ln.getTitle() + "</a></li>");
		}

		return sbResp.toString();
	}


	/**
	 * @param c
	 *           - Database connection
	 * @param catName
	 *           - Category ID or name as obtained from the page
	 * @param req
	 *           - Servlet request
	 * @return an HTML document rendered from all pages belonging to the
	 *         referenced category, or an error message.
	 */
	private String renderCategoryByName(Connection c, String catName, HttpServletRequest req)
	{
		if (catName == null)
		{
			return "Category name is invalid.";
		}

		// Possibly retrieve hosted site
		String strCurrentSiteName = null;
		if (StaticConfig.getInstance().isHostBased())
		{
			strCurrentSiteName = SiteManager.getInstance().getHostedSiteName(req);
			if (strCurrentSiteName.length() == 0)
			{
				strCurrentSiteName = null;
			}
		}

		ExCATEGORY cat = null;
		try
		{
			int iCatID = Integer.parseInt(catName);
			cat = new ExCATEGORY(c);
			if (cat.loadById(Integer.valueOf(iCatID)) == false)
			{
				cat = null;
			}
		}
		catch (NumberFormatException e1)
		{
			cat = findCategory(c, catName, strCurrentSiteName);
		}
		catch (SQLException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
			return "Internal server error";
		}

		return renderCategoryLinks(c, cat, catName, strCurrentSiteName);
	}


	/**
	 * Given a view object, adds a new CategoryLink object generated from the
	 * current record to the list.
	 */
	private static final void fillCategoryLinks(List list, MapCategoryView catView)
	{
		CategoryLink ln = new CategoryLink();
		ln.setCategory(false);
		ln.setCategoryTree(catView.getRow().getCategoryTree());

		ln.setCategoryName(catView.getRow().getCategoryName());
		ln.setTitle(catView.getRow().getSubject());

		// The page link will be:
		// controller.do?operation=vs&pk=mappingid

		ln.setUrl(catView.getRow().getPageLink());
		list.add(ln);
	}


	/**
	 * Used internally in various classes.
	 * 
	 * @param conn - Database connection
	 * @param catName - Category name
	 * @param strSiteName - from hosted site database
	 * @return an ExCATEGORY object with category information or null if an
	 *         error occurs or target category is not found.
	 */
	public final ExCATEGORY findCategory(Connection conn, String catName, String strSiteName)
	{
		ExCATEGORY cat = new ExCATEGORY(conn);
		try
		{
			if (cat.loadByName(catName, strSiteName) == false)
			{
				cat = null;
			}
		}
		catch (SQLException e)
		{
			cat = null;
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		return cat;
	}


	/**
	 * Determines the configuration directory for the current site. The
	 * directory is created if it does not exist.
	 * 
	 * @param strCurrentSiteName - Current site name
	 * @return the directory where profile data should be stored, ending with a
	 *         file separator
	 */
	public final String getProfileDirectory(String strCurrentSiteName)
	{
		String strPath = StaticConfig.getInstance().getDynamicPath();
		if (strCurrentSiteName != null && strCurrentSiteName.length() > 0)
		{
			strPath += TGlob.FILE_SEP + "profiles" + TGlob.FILE_SEP + strCurrentSiteName;
		}

		File f = new File(strPath);
		if (!f.exists())
		{
			f.mkdirs();
		}
		if (!f.exists())
		{
			LoggingFW.log(40000, this, "Unable to create " + strPath);
		}

		return f.getAbsolutePath() + TGlob.FILE_SEP;
	}


	/**
	 * @param conn - Db connection
	 * @param m - Mapping record to be processed
	 * @param bForPreview - If true, the page directives are processed;
	 *           otherwise the page data is returned as stored
	 * @param req - Servlet request (used to process request parameters)
	 * @param strCurrentSiteName - If set, the backup file with this extension
	 *           is used instead of the current page
	 * @return an HTML document rendered from the text file.
	 */
	public final String renderMapping(Connection conn, ExMAPPING m, boolean bForPreview, HttpServletRequest req, String strCurrentSiteName)
	{
		return renderPageContent(conn, m, bForPreview ? 0 : 10000, req, strCurrentSiteName);
	}


	/**
	 * @param conn - Db connection
	 * @param m - Mapping record to be processed
	 * @param depth - This is only for preventing us from entering an infinite
	 *           loop. Above 50 the data is returned unprocessed.
	 * @param req - Servlet request
	 * @param strCurrentSiteName - If set, the backup file with this extension
	 *           is used instead of the current page. This value may be null.
	 * @return a String containing properly processed HTML of the supplied
	 *         mapping.
	 */
	private String renderPageContent(Connection conn, ExMAPPING m, int depth, HttpServletRequest req, String strCurrentSiteName)
	{
		String strPath = getProfileDirectory(m.getSiteName());

		String strData = null;
		try
		{
			if (strCurrentSiteName != null && strCurrentSiteName.trim().length() > 0)
			{
				strData = readBackupFile(m.getSiteName(), m.getMappingId().intValue(), strCurrentSiteName);
			}
			else
			{
				strData = TGlob.getFileContents(strPath + m.getMappingId() + ".txt");
			}

			if (depth > 50)
			{
				return strData;
			}

			String strSessionAttr = null;
			strData = applySetRequestAttributes(strData, req);
			strSessionAttr = applySetSessionAttributes(strData, req);
			strData = replaceIncludeFiles(conn, strSessionAttr, depth, m.getSiteName(), req);
			strData = replaceCategoryLinks(conn, strData, req);
			strData = replaceDateMacros(strData, false);
			strData = replaceDateMacros(strData, true);

			strData = replaceMatches(strData, "\\$CURRENT_PAGE_ID\\(\\)", String.valueOf(m.getMappingId().intValue()));
			strData = replaceRequestValues(strData, req, true);
			strData = replaceRequestValues(strData, req, false);
			strData = replaceHostVariables(strData);
			strData = replaceFetchUrl(strData);
			strData = replaceBlacklistedIps(strData);
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, "Unable to get file Data for Id " + m.getMappingId(), e);
			strData = "";
		}
		return strData;
	}


	/**
	 * Given a strCurrentHostedSite, access the given fileno. To understand what
	 * we are doing here, remember that backup files have the following format:
	 * 
	 * ProfileDirectory/backups/fileno.txt.timestamp.
	 * 
	 * @param strCurrentHostedSite - site whose profile directory is used
	 * @param fileno - page id
	 * @param strBkFileExtension - backup file extension (timestamp)
	 * @return the backup file contents or an error message
	 */
	private String readBackupFile(String strCurrentHostedSite, int fileno, String strBkFileExtension)
	{
		String strDirectory = getProfileDirectory(strCurrentHostedSite);
		String strBackupFileName = strDirectory + "backups" + TGlob.FILE_SEP + fileno + ".txt." + strBkFileExtension;

		String strData = "";
		try
		{
			strData = TGlob.getFileContents(strBackupFileName);
		}
		catch (IOException e1)
		{
			LoggingFW.log(40000, this, e1.getMessage(), e1);
			strData = "The desired backup file was not found. It was probably replaced by a newer copy." + " Contact the support department if this problem persists.";
		}
		return strData;
	}


	/**
	 * Given a pagevalue, returns the corresponding mapping record. The value may
	 * be a primary key or static page id.
	 * 
	 * @param conn - Database connection
	 * @param pagevalue - Either a numeric ID or static name
	 * @param strCurrentSiteName - Current site name
	 * @return a mapping record for the value or null if not found.
	 */
	public final ExMAPPING findMapping(Connection conn, String pagevalue, String strCurrentSiteName)
	{
		ExMAPPING m = new ExMAPPING(conn);
		try
		{
			boolean bFound = false;
			if (TGlob.isValidInteger(pagevalue))
			{
				Integer id = Integer.valueOf(Integer.parseInt(pagevalue));
				if (m.loadById(id))
				{
					if (m.getSiteName() == null)
					{
						bFound = strCurrentSiteName == null || strCurrentSiteName.isEmpty();
					}
					else
					{
						bFound = m.getSiteName().equalsIgnoreCase(strCurrentSiteName);
					}
				}
			}

			if (bFound == false && pagevalue.length() <= 50 && pagevalue.length() > 0)
			{
				bFound = m.loadByShortNameAndSite(pagevalue, strCurrentSiteName);
			}

			if (bFound)
			{
				return m;
			}
		}
		catch (SQLException e)
		{
			LoggingFW.log(40000, this, "Error While getting info for ID:" + pagevalue, e);
		}
		return null;
	}


	/**
	 * Replaces all occurences of $DISPLAY_BLACKLISTED_IP() with the list of
	 * blacklisted IP addresses.
	 */
	private String replaceBlacklistedIps(String strData)
	{
		String strMatch = "\\$DISPLAY_BLACKLISTED_IP\\(\\)";
		StringBuffer sb = new StringBuffer();
		List ips = IpBlacklist.getInstance().getBlacklistedIps();
		for (int i = 0; i < ips.size(); i++)
		{
			String s = (String) ips.get(i);
			sb.append(s).append("<br>");
		}

		return replaceMatches(strData, strMatch, sb.toString());
	}


	/**
	 * Replaces all occurences of a current date directive with the current date.
	 * Supported directives are:
	 * 
	 * $CURRENT_SERVER_DATE() -> displays date only.
	 * $CURRENT_SERVER_DATETIME() -> displays date and time.
	 * 
	 * @param strPageData - HTML Page
	 * @param bIncludeTime - If true, date wiill be accompanies by Time.
	 * @return strPageData with all occurences replaced.
	 */
	private String replaceDateMacros(String strPageData, boolean bIncludeTime)
	{
		strPageData = replaceMatches(strPageData, bIncludeTime ? "\\$CURRENT_SERVER_DATETIME\\(\\)" : "\\$CURRENT_SERVER_DATE\\(\\)", bIncludeTime ? TGlob.formatDate(System.currentTimeMillis()) : TGlob.formatDateOnly(System
				.currentTimeMillis()));
		return strPageData;
	}


	/**
	 * Replaces all occurences of DISPLAY_CATEGORY_LINKS.
	 * 
	 * @param conn - Database connection
	 * @param strPageData - HTML Page
	 * @param req - Servlet request
	 * @return strPageData with all occurences replaced.
	 */
	private String replaceCategoryLinks(Connection conn, String strPageData, HttpServletRequest req)
	{
		List matches = new ArrayList(10);

		int iMatches = NetworkUtils.findAllMatches(strPageData, "\\$DISPLAY_CATEGORY_LINKS\\(.+\\)", matches);
		if (iMatches == 0)
		{
			return strPageData;
		}

		// Now replace all occurrences of matches found
		StringBuffer sbData = new StringBuffer(strPageData.length() + 4 * 1024);
		int iPreviousEnd = 0;
		for (int i = 0; i < matches.size(); i++)
		{
			RegexMatch entry = (RegexMatch) matches.get(i);
			String strMatch = entry.getText();

			// This must be one character left of the last character.
			// For example for "int bogus()", it must characcter just before
			// the last one which is the ")"
			String strParameters = NetworkUtils.regexExtract(strMatch, "\\(.+\\)");
			if (strParameters == null || strParameters.length() <= 2)
			{
				continue;
			}

			strParameters = strParameters.substring(1, strParameters.length() - 1);
			String strCatLinks = renderCategoryByName(conn, strParameters, req);

			// append non match data + repalcement data
			sbData.append(strPageData.substring(iPreviousEnd, entry.getStart()));
			sbData.append(strCatLinks);
			iPreviousEnd = entry.getEnd();
		}
		sbData.append(strPageData.substring(iPreviousEnd));

		return sbData.toString();
	}


	/**
	 * Replaces all occurences of FETCH_URL.
	 * 
	 * @param strPageData - HTML Page
	 * @return strPageData with all occurences replaced.
	 */
	private static String replaceFetchUrl(String strPageData)
	{
		List matches = new ArrayList(10);

		int iMatches = NetworkUtils.findAllMatches(strPageData, "\\$FETCH_URL\\([^\\)]*\\)", matches);
		if (iMatches == 0)
		{
			return strPageData;
		}

		StringBuffer sbData = new StringBuffer(strPageData.length() + 4 * 1024);
		int iPreviousEnd = 0;
		for (int i = 0; i < matches.size(); i++)
		{
			RegexMatch entry = (RegexMatch) matches.get(i);
			String strMatch = entry.getText();

			// This must be one character left of the last character.
			// For example for "int bogus()", it must characcter just before
			// the last one which is the ")"
			String strParameters = NetworkUtils.regexExtract(strMatch, "\\([^\\)]*\\)");
			if (strParameters == null || strParameters.length() <= 2)
			{
				continue;
			}

			strParameters = strParameters.substring(1, strParameters.length() - 1);
			DelimitedList list = new DelimitedList(strParameters, ",");
			if (list.size() <= 0)
			{
				continue;
			}

			// Validate duration
			int iCacheDuration = 72;
			try
			{
				if (list.size() >= 2)
				{
					iCacheDuration = Integer.parseInt(list.get(1));
				}
			}
			catch (NumberFormatException e)
			{
				// Very well, we'll leave cache duration as default
			}

			String strRemoteUrlContent = ExternalPageCache.getInstance().getPage(list.get(0), iCacheDuration);

			// append non match data + repalcement data
			sbData.append(strPageData.substring(iPreviousEnd, entry.getStart()));
			sbData.append(strRemoteUrlContent);
			iPreviousEnd = entry.getEnd();
		}
		sbData.append(strPageData.substring(iPreviousEnd));

		return sbData.toString();
	}


	/**
	 * Replaces all occurences of $HOST_VARIABLE()
	 * 
	 * @param strPageData - HTML Page
	 * @return strPageData with all occurences replaced.
	 */
	private static String replaceHostVariables(String strPageData)
	{
		List matches = new ArrayList(10);

		int iMatches = NetworkUtils.findAllMatches(strPageData, "\\$HOST_VARIABLE\\([\\w]+\\)", matches);
		if (iMatches == 0)
		{
			return strPageData;
		}

		// Now replace all occurrences of matches found
		StringBuffer sbData = new StringBuffer(strPageData.length() + 4 * 1024);
		int iPreviousEnd = 0;
		for (int i = 0; i < matches.size(); i++)
		{
			RegexMatch entry = (RegexMatch) matches.get(i);
			String strMatch = entry.getText();

			// This must be one character left of the last character.
			// For example for "int bogus()", it must characcter just before
			// the last one which is the ")"
			String strVariableName = NetworkUtils.regexExtract(strMatch, "\\([\\w]+\\)");
			if (strVariableName == null || strVariableName.length() <= 2)
			{
				continue;
			}

			strVariableName = strVariableName.substring(1, strVariableName.length() - 1);
			String strValue = SkinConfig.getInstance().getProperty(strVariableName);

			// append non match data + repalcement data
			sbData.append(strPageData.substring(iPreviousEnd, entry.getStart()));
			sbData.append(strValue);
			iPreviousEnd = entry.getEnd();
		}
		sbData.append(strPageData.substring(iPreviousEnd));

		return sbData.toString();
	}


	/**
	 * Replaces all occurences of INCLUDE_FILE.
	 * 
	 * @param conn - Database connection
	 * @param strPageData - HTML Page
	 * @param iDepth - Number of repeated replacement attempts. This methid
	 *           calls itself recursively and so we need to enforce a limit to
	 *           avoid the StackOverFlow exception.
	 * @return strPageData with all occurences replaced.
	 */
	private String replaceIncludeFiles(Connection conn, String strPageData, int iDepth, String strCurrentSiteName, HttpServletRequest req)
	{
		List matches = new ArrayList(10);

		int iMatches = NetworkUtils.findAllMatches(strPageData, "\\$INCLUDE_FILE\\([\\w]+\\)", matches);
		if (iMatches == 0)
		{
			return strPageData;
		}

		// Now replace all occurrences of matches found
		StringBuffer sbData = new StringBuffer(strPageData.length() + 4 * 1024);
		int iPreviousEnd = 0;
		for (int i = 0; i < matches.size(); i++)
		{
			RegexMatch entry = (RegexMatch) matches.get(i);
			String strMatch = entry.getText();

			// This must be one character left of the last character.
			// For example for "int bogus()", it must characcter just before
			// the last one which is the ")"
			String strVariableName = NetworkUtils.regexExtract(strMatch, "\\([\\w]+\\)");
			if (strVariableName == null || strVariableName.length() <= 2)
			{
				continue;
			}
			strVariableName = strVariableName.substring(1, strVariableName.length() - 1);

			ExMAPPING m = findMapping(conn, strVariableName, strCurrentSiteName);
			if (m != null)
			{
				String strIncludeFileData = renderPageContent(conn, m, iDepth + 1, req, null);

				// append non match data + repalcement data
				sbData.append(strPageData.substring(iPreviousEnd, entry.getStart()));
				sbData.append(strIncludeFileData);
				iPreviousEnd = entry.getEnd();
			}
			else
			{
				LoggingFW.log(30000, this, "INCLUDE_FILE function has an invalid file number." + " Function name: " + strMatch);
			}
		}
		sbData.append(strPageData.substring(iPreviousEnd));

		return sbData.toString();
	}


	/**
	 * Replaces every match of the search pattern with the replacement string.
	 * 
	 * @param content - text to search in
	 * @param searchString - regular expression to look for
	 * @param replacementstring - text to put in place of each match
	 * @return content with all matches replaced
	 */
	private static String replaceMatches(String content, String searchString, String replacementstring)
	{
		List matches = new ArrayList(10);

		int iMatches = NetworkUtils.findAllMatches(content, searchString, matches);
		if (iMatches == 0)
		{
			return content;
		}

		// Now replace all occurrences of matches found
		StringBuffer sbData = new StringBuffer(content.length() + 4 * 1024);
		int iPreviousEnd = 0;
		for (int i = 0; i < matches.size(); i++)
		{
			RegexMatch entry = (RegexMatch) matches.get(i);

			// append non match data + repalcement data
			sbData.append(content.substring(iPreviousEnd, entry.getStart()));
			sbData.append(replacementstring);
			iPreviousEnd = entry.getEnd();
		}
		sbData.append(content.substring(iPreviousEnd));
		return sbData.toString();
	}


	/**
	 * Replaces all occurrence of $CURRENT_REQ_PARAM() or $CURRENT_REQ_ATTR().
	 * 
	 * @param strPageData - HTML Page
	 * @param req - Servlet request
	 * @param bAttribute - true for REQ_ATTRIBUTE and false for PARAMETER
	 * @return strPageData with all occurences replaced.
	 */
	private static String replaceRequestValues(String strPageData, HttpServletRequest req, boolean bAttribute)
	{
		List matches = new ArrayList(10);

		int iMatches = 0;
		if (bAttribute == true)
		{
			iMatches = NetworkUtils.findAllMatches(strPageData, "\\$CURRENT_REQ_ATTR\\([\\w]+\\)", matches);
		}
		else
		{
			iMatches = NetworkUtils.findAllMatches(strPageData, "\\$CURRENT_REQ_PARAM\\([\\w]+\\)", matches);
		}

		if (iMatches == 0)
		{
			return strPageData;
		}

		// Now replace all occurrences of matches found
		StringBuffer sbData = new StringBuffer(strPageData.length() + 4 * 1024);
		int iPreviousEnd = 0;
		for (int i = 0; i < matches.size(); i++)
		{
			RegexMatch entry = (RegexMatch) matches.get(i);
			String strMatch = entry.getText();

			// This must be one character left of the last character.
			// For example for "int bogus()", it must characcter just before
			// the last one which is the ")"
			String strVariableName = NetworkUtils.regexExtract(strMatch, "\\([\\w]+\\)");
			if (strVariableName == null || strVariableName.length() <= 2)
			{
				continue;
			}
			strVariableName = strVariableName.substring(1, strVariableName.length() - 1);

			String strValue = null;
			if (bAttribute == true)
			{
				strValue = (String) req.getAttribute(strVariableName);
			}
			else
			{
				strValue = escapeHtml(req.getParameter(strVariableName));
			}

			if (strValue == null)
			{
				strValue = "";
			}

			// append non match data + repalcement data
			sbData.append(strPageData.substring(iPreviousEnd, entry.getStart()));
			sbData.append(strValue);
			iPreviousEnd = entry.getEnd();
		}

		// appennd rest of strPageData
		sbData.append(strPageData.substring(iPreviousEnd));

		return sbData.toString();
	}


	/**
	 * Encodes the HTML special characters of a plain text value.
	 * 
	 * @param s - text to encode, may be null
	 * @return the encoded text or null if s is null
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * Replaces all occurrences of
	 * $SET_REQ_ATTRIBUTE(name, vaue).
	 * 
	 * @param strPageData - HTML Page
	 * @return strPageData with occurences of $SET_REQ_ATTRIBUTE() removed
	 */
	private static String applySetRequestAttributes(String strPageData, HttpServletRequest req)
	{
		List matches = new ArrayList(10);

		int iMatches = NetworkUtils.findAllMatches(strPageData, "\\$SET_REQ_ATTRIBUTE\\([^\\)]*\\)", matches);
		if (iMatches == 0)
		{
			return strPageData;
		}

		// Now replace all occurrences of matches found
		StringBuffer sbData = new StringBuffer(strPageData.length() + 4 * 1024);
		int iPreviousEnd = 0;
		for (int i = 0; i < matches.size(); i++)
		{
			RegexMatch entry = (RegexMatch) matches.get(i);
			String strMatch = entry.getText();
			String strParameters = NetworkUtils.regexExtract(strMatch, "\\([^\\)]*\\)");
			if (strParameters == null || strParameters.length() <= 2)
			{
				continue;
			}
			strParameters = strParameters.substring(1, strParameters.length() - 1);
			DelimitedList list = new DelimitedList(strParameters, ",");
			if (list.size() == 2)
			{
				// Store the attribute and drop the directive from the output
				req.setAttribute(list.get(0).trim(), list.get(1).trim());
				sbData.append(strPageData.substring(iPreviousEnd, entry.getStart()));
				iPreviousEnd = entry.getEnd();
			}
		}

		// appennd rest of strPageData
		sbData.append(strPageData.substring(iPreviousEnd));

		return sbData.toString();
	}


	/**
	 * Replaces all occurrences of
	 * $SET_SES_ATTRIBUTE(name, vaue).
	 * 
	 * @param strPageData - HTML Page
	 * @return strPageData with occurences of $SET_SES_ATTRIBUTE() removed
	 */
	private static String applySetSessionAttributes(String strPageData, HttpServletRequest req)
	{
		List matches = new ArrayList(10);

		int iMatches = NetworkUtils.findAllMatches(strPageData, "\\$SET_SES_ATTRIBUTE\\([^\\)]*\\)", matches);
		if (iMatches == 0)
		{
			return strPageData;
		}

		// Now replace all occurrences of matches found
		StringBuffer sbData = new StringBuffer(strPageData.length() + 4 * 1024);
		int iPreviousEnd = 0;
		for (int i = 0; i < matches.size(); i++)
		{
			RegexMatch entry = (RegexMatch) matches.get(i);
			String strMatch = entry.getText();
			String strParameters = NetworkUtils.regexExtract(strMatch, "\\([^\\)]*\\)");
			if (strParameters == null || strParameters.length() <= 2)
			{
				continue;
			}
			strParameters = strParameters.substring(1, strParameters.length() - 1);
			DelimitedList list = new DelimitedList(strParameters, ",");
			if (list.size() == 2)
			{
				// Store the session attribute and drop the directive from the output
				req.getSession().setAttribute(list.get(0).trim(), list.get(1).trim());
				sbData.append(strPageData.substring(iPreviousEnd, entry.getStart()));
				iPreviousEnd = entry.getEnd();
			}
		}

		// appennd rest of strPageData
		sbData.append(strPageData.substring(iPreviousEnd));

		return sbData.toString();
	}


	private void pruneBackups(String strProfileDirectory, String fname, File fdir)
	{
		// First find all backup files for the sourcefilename
		// and remove older files
		ExtensionFileFilter filter = new ExtensionFileFilter(true);
		filter.addExtension("\\b" + fname + "\\.[0-9]*");

		File[] flist = fdir.listFiles(filter);
		if (flist.length <= 4)
		{
			return;
		}

		ArrayList list = new ArrayList();
		for (int i = 0; i < flist.length; i++)
		{
			String fn = flist[i].getName();
			try
			{
				list.add(new Long(fn.substring(fname.length() + 1)));
			}
			catch (NumberFormatException ignore)
			{
				LoggingFW.log(40000, this, "Trying to extract time stamp from " + fn + ". Original file name = " + fname + ". ERROR: " + ignore.getMessage(), ignore);
			}
		}
		Collections.sort(list);

		// Now remove all but the newest 4 files
		for (int i = 0, j = list.size() - 4; i < j; i++)
		{
			new File(strProfileDirectory + "backups" + TGlob.FILE_SEP + fname + "." + list.get(i)).delete();
		}
	}


	/**
	 * Copies a backup file to the profile directory. 
	 * 
	 * @param fileno - Page ID
	 * @param strBackupFileName - Backup file extension (timestamp)
	 * @param strCurrentSiteName - Current site name
	 * @return true if the backup was restored
	 */
	public final boolean restoreBackup(int fileno, String strBackupFileName, String strCurrentSiteName)
	{
		// Copy
		String strProfileDirectory = getProfileDirectory(strCurrentSiteName);
		String filename = fileno + ".txt";
		File desiredfile = new File(strProfileDirectory + filename);
		File backupfile = new File(strProfileDirectory + "backups" + TGlob.FILE_SEP + filename + "." + strBackupFileName);
		if (backupfile.exists())
		{
			try
			{
				TGlob.saveToFile(desiredfile, TGlob.getFileContents(backupfile));
				return true;
			}
			catch (IOException ex)
			{
				LoggingFW.log(40000, this, ex.getMessage(), ex);
				return false;
			}
		}

		LoggingFW.log(40000, this, "Wanted to restore but either older or current file was NOT found.");
		return false;
	}


	/**
	 * Saves the given page data, moving the previous file to the backups
	 * folder. 
	 * 
	 * @param pageid - Page ID
	 * @param data - Data to be saved
	 * @param strCurrentSiteName - Current site name
	 */
	public final void savePage(int pageid, String data, String strCurrentSiteName)
	{
		if (data == null)
			data = "Page under construction";

		String strProfileDirectory = getProfileDirectory(strCurrentSiteName);
		String strDestination = strProfileDirectory + pageid + ".txt";

		// Keep the number of backup copies bounded
		String strSourceFileName = pageid + ".txt";
		File fdir = new File(strProfileDirectory + "backups" + TGlob.FILE_SEP);
		if (fdir.exists() == false)
		{
			fdir.mkdirs();
		}
		pruneBackups(strProfileDirectory, strSourceFileName, fdir);

		// The previous file would be overwritten. So just rename it
		File f = new File(strProfileDirectory + strSourceFileName);
		File dest = new File(strProfileDirectory + "backups" + TGlob.FILE_SEP + strSourceFileName + "." + System.currentTimeMillis());
		f.renameTo(dest);

		// Now save the new file
		File destFile = new File(strDestination);
		TGlob.saveToFile(destFile, data);
	}
}
