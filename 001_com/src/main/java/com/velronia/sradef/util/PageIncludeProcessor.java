package com.velronia.sradef.util;

import com.velronia.commons.l.UsageTracker;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.FileSelector;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.api.UrlTypes;
import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.DbTableAccess;
import com.velronia.sradef.db.DomainTree;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.menu.Contact;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Processes template text, expanding its tags with dynamic content such as categories, included pages and request
 * values, and manages the versioned files kept in the dynamic directory.
 */
public class PageIncludeProcessor implements UrlTypes {
	public static final int maxBackupCount = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
	public static final String PATH_BACKUP = "";
	public static final String PATH_DATA = "";
	public static final String PATH_SITE = "";
	public static final String PATH_DOWNLOAD = "";
	public static final String PATH_RESOURCES = "";
	public static final String ATTR_SPLIT_NUM = "";
	public static final String ATTR_SPLIT_NUM_CHAR = "";

	private String replaceThumbnailTags(String text, HttpServletRequest httpServletRequest) {
		List matches = new ArrayList(10);
		int matchCount = RegexUtils.findAll(text, StringDecoder.decode(""), matches);
		if (matchCount == 0)
			return text;

		StringBuffer newcontent = new StringBuffer(text.length() + 4096);
		int last = 0;
		for (int ll = 0, i = ll; i < matches.size(); i = ll) {
			RegexMatch rm = (RegexMatch) matches.get(ll);
			String match = rm.getText();

			// Get the next part of the content
			String hTagPortion = RegexUtils.firstMatch(match, StringDecoder.decode(""));
			if (hTagPortion != null && hTagPortion.length() > 2) {
				// The hTagPortion includes the enclosing characters. Strip them off
				String hTagContent = hTagPortion.substring(1, hTagPortion.length() - 1);

				// Get the components within the tag
				TokenHolder aparser = new TokenHolder(hTagContent, StringDecoder.decode(""));
				if (aparser.getCount() >= 1) {
					int lnsize = 72;

					try {
						if (aparser.getCount() >= 2)
							lnsize = Integer.parseInt(aparser.getArgument(1));
					} catch (NumberFormatException ex) {
						lnsize = 72;
					}

					String url = aparser.getArgument(0);
					String content = UrlCache.getInstance().getContent(url, lnsize);
					newcontent.append(text.substring(last, rm.getStart()));
					newcontent.append(content);
					last = rm.getEnd();
				}
			}
			ll++;
		}
		newcontent.append(text.substring(last));
		return newcontent.toString();
	}

	/**
	 * This method is used to copy a version in the dynamic file and put it as the current version.
	 */
	public boolean replaceFileContent(int nodeId, String timeStamp, String site) {
		site = getDynamicDirectory(site);

		String fnameOnly = nodeId + StringDecoder.decode("");

		// The file below is used as the destination file
		File currFile = new File(site + fnameOnly);

		// The path below is used to check for the existence of the source file
		String backupPath = site + "" + FileUtil.FILE_SEPARATOR + fnameOnly + StringDecoder.decode("") + timeStamp;
		File backupFile = new File(backupPath);

		if (backupFile.exists()) {
			try {
				FileUtil.writeFile(currFile, FileUtil.readFile(backupFile));
				return true;
			} catch (IOException io) {
				LoggingFW.log(40000, this, io.getMessage(), io);
				return false;
			}
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}
	}

	/**
	 * Finds the category by its id or, failing that, by its name and returns the html that lists it.
	 */
	public String renderCategory(Connection connection, String key, HttpServletRequest httpServletRequest) {
		if (key == null)
			return StringDecoder.decode("");

		ExCATEGORY category = null;

		// Infer site name to use in the sql statements used later
		String sitename = null;
		if (StaticConfig.getInstance().isHostBased()) {
			// Even though we are inferring, the name could be a domain with no
			// mapping. In this case, we don't want to include any filter based
			// on site name.
			sitename = WebSiteManager.getInstance().getSiteId(httpServletRequest);

			if (sitename.length() == 0)
				sitename = null;
		}

		try {
			try {
				int id = Integer.parseInt(key);
				category = new ExCATEGORY(connection);

				if (!category.fetchByPk(id))
					category = null;
			} catch (NumberFormatException ex) {
				category = findCategory(connection, key, sitename);
			}
		} catch (SQLException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			return StringDecoder.decode("");
		}

		return buildCategoryHtml(connection, category, key, sitename);
	}

	private String renderById(String text, int nodeId) {
		return replaceMatches(text, StringDecoder.decode(""), "" + nodeId);
	}

	public static void clearSessionAttributes(HttpServletRequest httpServletRequest) {
		httpServletRequest.getSession().removeAttribute("");
		httpServletRequest.getSession().removeAttribute("");
		return;
	}

	/**
	 * Transfers the name and value pairs found in the matching tags to request attributes and removes the tags
	 */
	private String applyRequestAttributes(String text, HttpServletRequest httpServletRequest) {
		List matches = new ArrayList(10);
		int matchCount = RegexUtils.findAll(text, StringDecoder.decode(""), matches);

		if (matchCount == 0)
			return text;

		StringBuffer newcontent = new StringBuffer(text.length() + 4096);
		int last = 0;
		for (int ll = 0, i = ll; i < matches.size(); i = ll) {
			RegexMatch rm = (RegexMatch) matches.get(ll);
			String match = rm.getText();

			// Get the next part of the content
			String hTagPortion = RegexUtils.firstMatch(match, StringDecoder.decode(""));
			if (hTagPortion != null && hTagPortion.length() > 2) {
				// The hTagPortion includes the enclosing characters. Strip them off
				String hTagContent = hTagPortion.substring(1, hTagPortion.length() - 1);

				// Get the components within the tag
				TokenHolder aparser = new TokenHolder(hTagContent, StringDecoder.decode(""));
				if (aparser.getCount() == 2) {
					String arg1 = aparser.getArgument(0).trim();
					String arg2 = aparser.getArgument(1).trim();

					httpServletRequest.setAttribute(arg1, arg2);

					newcontent.append(text.substring(last, rm.getStart()));
					last = rm.getEnd();
				}
			}
			ll++;
		}

		newcontent.append(text.substring(last));
		return newcontent.toString();
	}

	/**
	 * Expands the resource keys found in the matching tags with their server settings
	 */
	private String expandResourceTags(String text) {
		List matches = new ArrayList(10);
		int matchCount = RegexUtils.findAll(text, StringDecoder.decode(""), matches);

		if (matchCount == 0)
			return text;

		StringBuffer newcontent = new StringBuffer(text.length() + 4096);
		int last = 0;
		for (int ll = 0, i = ll; i < matches.size(); i = ll) {
			RegexMatch rm = (RegexMatch) matches.get(ll);
			String match = rm.getText();

			// Get the next part of the content
			String hTagPortion = RegexUtils.firstMatch(match, StringDecoder.decode(""));
			if (hTagPortion != null && hTagPortion.length() > 2) {
				// The hTagPortion includes the enclosing characters. Strip them off
				String hTagContent = hTagPortion.substring(1, hTagPortion.length() - 1);

				String expandedTag = ServerSettings.getInstance().getSetting(hTagContent);

				newcontent.append(text.substring(last, rm.getStart()));
				newcontent.append(expandedTag);

				last = rm.getEnd();
			}

			ll++;
		}

		newcontent.append(text.substring(last));
		return newcontent.toString();
	}

	/**
	 * Replaces the matching tags with the list of entries kept by the usage tracker
	 * 
	 * @param text
	 *            The text in which the list gets inserted
	 * @param httpServletRequest
	 */
	private String expandListTags(String text, HttpServletRequest httpServletRequest) {
		String pattern = StringDecoder.decode("");
		StringBuffer buff = new StringBuffer();

		List list = UsageTracker.getInstance().listEntries();
		for (int i = 0; i < list.size(); i++)
			buff.append((String) list.get(i)).append(StringDecoder.decode(""));

		return replaceMatches(text, pattern, buff.toString());
	}

	/** This method finds the category given its name */
	public ExCATEGORY findCategory(Connection connection, String key, String sitename) {
		ExCATEGORY category = new ExCATEGORY(connection);

		try {
			if (category.fetchByCategoryName(key, sitename))
				return category;
			else
				return null;
		} catch (SQLException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			return null;
		}
	}

	public static void main(String[] args) {
		String text = StringDecoder.decode("");

		PageIncludeProcessor pp = new PageIncludeProcessor();

		String s = pp.renderById(text, 0);
		String datePath = pp.buildDatedPath(s, true);

		System.out.println(datePath);
	}

	public ExMAPPING findMapping(Connection connection, String key, String sitename) {
		ExMAPPING mapping = new ExMAPPING(connection);

		try {
			boolean found = false;
			if (FileUtil.isNumeric(key) && mapping.fetchByPk(Integer.parseInt(key))) {
				// We match by site name if a value was found in the site name column. If a value was not found in the
				// site name column, only an empty site name matches.
				if (mapping.getSITENAME() == null)
					found = sitename == null || sitename.isEmpty();
				else
					found = mapping.getSITENAME().equalsIgnoreCase(sitename);
			}

			// Otherwise look the key up as a short name
			if (!found && key.length() <= 50 && key.length() > 0) {
				found = mapping.fetchByShortName(key, sitename);
			}

			if (!found)
				return null;
			else
				return mapping;
		} catch (SQLException ex) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(key).toString(), ex);
			return null;
		}
	}

	/**
	 * Returns the number part contained in the name of the file represented by the File instance supplied
	 */
	public int fileNumber(File file) {
		return FileUtil.parseNumber(file.getName(), 0);
	}

	/**
	 * This is the primary method that looks for all of the tag in the template and processes them.
	 * 
	 * @param connection
	 * @param template
	 *            The text to be processed. The text could be the content of a file or a url etc.
	 * @param depthControl
	 *            The template file could be included within another template. This argument tracks the level of
	 *            recursion to allow us to stop at some arbitrary depth (50)
	 * @param siteName
	 *            When SRADEF is run in host based mode, this argument identifies the site for which the template
	 *            transformation is being made
	 * @param httpServletRequest
	 *            pass pointer to request object for host based routing support
	 */
	public String processTemplate(Connection connection, String template, int depthControl, String siteName, int fileNum, HttpServletRequest httpServletRequest) {
		// Prevent infinite recursion. We just ignore any request for processing the template once the depth is reached
		if (depthControl > 50)
			return template;

		String text = template;

		// Attribute tags are stored first so the later steps can use their values
		text = applyRequestAttributes(text, httpServletRequest);
		text = setSessionAttributes(text, httpServletRequest);
		text = expandAllAttributes(text, httpServletRequest);
		text = expandMappingTags(connection, text, depthControl, siteName, httpServletRequest);
		text = expandNestedIncludes(connection, text, depthControl, siteName, httpServletRequest);
		text = expandVariables(connection, text, siteName, httpServletRequest);
		text = buildDatedPath(text, false);
		text = buildDatedPath(text, true);
		text = renderById(text, fileNum);
		text = expandAttributeTags(text, httpServletRequest, true);
		text = expandAttributeTags(text, httpServletRequest, false);
		text = expandResourceTags(text);
		text = replaceThumbnailTags(text, httpServletRequest);
		text = expandListTags(text, httpServletRequest);

		return text;
	}

	/**
	 * Saves a file into the dynamic directory, while managing the versions of the file
	 * 
	 * @param nodeId
	 *            A number that uniquely identifies the file. In most cases, this is the ID of the NODE table row
	 * @param content
	 *            The content to be saved to the file
	 * @param site
	 *            The subdirectory to use under the root dynamic directory. It could be a site name
	 */
	public void saveVersionedFile(int nodeId, String content, String site) {
		if (content == null)
			content = StringDecoder.decode("");

		site = getDynamicDirectory(site);

		String fpath = site + nodeId + StringDecoder.decode("");

		// Move the current file into the backup directory before it is overwritten
		archiveFile(site, nodeId + StringDecoder.decode(""));

		File currFile = new File(fpath);
		FileUtil.writeFile(currFile, content);
	}

	/**
	 * Returns the absolute or relative path to the site directory depending on the value of the absolute flag.
	 * 
	 * @param sitename
	 *            pass blank for default site.
	 * @param absolute
	 *            If true, return the absolute path
	 * @param httpServletRequest
	 *            pass pointer to request object for host based routing support
	 */
	public String resolveSiteDirectory(String sitename, boolean absolute, HttpServletRequest httpServletRequest) {
		// Default value to build the dir
		String destDir = StaticConfig.getInstance().getWebRootDir(absolute) + StringDecoder.decode("");

		// When running in host based mode for a site other than the default one, the path of that site is added
		boolean hostBasedMode = StaticConfig.getInstance().isHostBased() && !WebSiteManager.getInstance().isRootSite(httpServletRequest);
		if (hostBasedMode) {
			String hpath = WebSiteManager.getInstance().getResourcesUrl(httpServletRequest);

			if (sitename.equals("") == true)
				hpath = WebSiteManager.getInstance().getResourcesUrl(httpServletRequest);
			else
				hpath = WebSiteManager.getInstance().getDownloadUrl(httpServletRequest);

			if (hpath != null && hpath.length() > 0)
				destDir += hpath;

		}
		else {
			if (sitename.equals("") == true)
				destDir += AppConfig.getInstance().getStringValue(StringDecoder.decode("")) + StringDecoder.decode("");
			else
				destDir += "";
		}

		// When making the Directory, the app should take care of any errors
		File kdir = new File(destDir);
		if (!kdir.exists())
			kdir.mkdirs();

		if (absolute)
			return kdir.getAbsolutePath() + FileUtil.FILE_SEPARATOR;
		else {
			if (hostBasedMode) {
				if (sitename.equals("") == true)
					return "";
				return "";
			}
			else {
				if (sitename.equals("") == true)
					return AppConfig.getInstance().getStringValue(StringDecoder.decode("")) + StringDecoder.decode("");
				else
					return StringDecoder.decode("");
			}
		}
	}

	/** This method deletes a file from the dynamic directory belonging to a given site name */
	public boolean deleteFile(String fileName, String site) {
		fileName = getDynamicDirectory(site) + fileName + StringDecoder.decode("");
		File file = new File(fileName);
		return file.delete();
	}

	/** Delete the older versions of the file, if any exist beyond the maximum number to keep */
	private void pruneOldBackups(String srcDir, String fileRoot, File backupDir) {
		FileSelector fs = new FileSelector(true);
		fs.addInclude(StringDecoder.decode("") + fileRoot + StringDecoder.decode("")); // Get all files related to the node

		File brs[] = backupDir.listFiles(fs);
		if (brs.length > (maxBackupCount - 1)) {
			// Create a sorted array of time indexes
			ArrayList timeList = new ArrayList();
			for (int i = 0; i < brs.length; i++) {
				String fname = brs[i].getName();
				try {
					timeList.add(new Long(fname.substring(fileRoot.length() + 1)));
				} catch (NumberFormatException ex) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + fname + StringDecoder.decode("") + fileRoot + StringDecoder.decode("")
							+ ex.getMessage(), ex);
				}
			}
			Collections.sort(timeList);

			// Delete the oldest backup copies so that only maxBackupCount - 1 remain
			int diff = timeList.size() - (maxBackupCount - 1);
			for (int i = 0; i < diff; i++) {
				File itemToDel = new File(backupDir, fileRoot + StringDecoder.decode("") + timeList.get(i));
				itemToDel.delete();
			}
		}
	}

	/** Render the node that contains the short name supplied as the argument */
	public String renderMapping(Connection connection, ExMAPPING kb, boolean topMost, HttpServletRequest httpServletRequest, String versionTime) {
		String finalURL ;
		if ( topMost ) {
			int startDepth = 0 ;

			finalURL = renderSite ( connection, kb, startDepth, httpServletRequest, versionTime ) ;
		} else {
			finalURL = renderSite ( connection, kb, 10 * 1000, httpServletRequest, versionTime ) ;
		}
		return finalURL ;
	}

	/**
	 * Generates a relative or absolute dated path that holds the time stamp of the current system date
	 */
	private String buildDatedPath(String text, boolean absolute) {
		return replaceMatches(text, absolute ? StringDecoder.decode("") : StringDecoder.decode(""),
				absolute ? FileUtil.getAbsoluteDatedPath(System.currentTimeMillis()) : FileUtil.getRelativeDatedPath(System.currentTimeMillis()));
	}

	private String renderSite(Connection connection, ExMAPPING kb, int depthControl, HttpServletRequest httpServletRequest, String versionTime) {
		// Get the data directory
		String dataDir = getDynamicDirectory(kb.getSITENAME());
		// Get the template file
		try {
			String template = null;

			if (versionTime != null && versionTime.trim().length() > 0)
				template = readVersionedFile(kb.getSITENAME(), kb.getID(), versionTime);
			else
				template = FileUtil.loadFile(dataDir + kb.getID() + StringDecoder.decode(""));

			// Process the tags of the template
			return processTemplate(connection, template, depthControl, kb.getSITENAME(), kb.getID(), httpServletRequest);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + kb.getID(), e);
			return "";
		}
	}

	/** List the versions for a node. */
	public List< TimestampedLabel > listVersions(String site, int nodeId) {
		List< TimestampedLabel > tLblL= new ArrayList< TimestampedLabel > () ;

		site = getDynamicDirectory(site);

		String srcDir = site + "";
		File sDir = new File(srcDir);
		if (!sDir.exists())
			return tLblL;

		String fname = nodeId + StringDecoder.decode("");
		FileSelector fs = new FileSelector(true);
		fs.addInclude(fname + StringDecoder.decode(""));

		File[] lfiles = sDir.listFiles(fs);

		for (int i = 0; i < lfiles.length; i++) {
			String baseName = lfiles[i].getName();
			TimestampedLabel itsl = new TimestampedLabel(baseName);
			tLblL.add(itsl);
		}

		return tLblL;
	}

	private String setSessionAttributes(String text, HttpServletRequest httpServletRequest) {
		List matches = new ArrayList(10);
		int matchCount = RegexUtils.findAll(text, StringDecoder.decode(""), matches);

		if (matchCount == 0)
			return text;

		StringBuffer newcontent = new StringBuffer(text.length() + 4096);
		int last = 0;
		for (int ll = 0, i = ll; i < matches.size(); i = ll) {
			RegexMatch rm = (RegexMatch) matches.get(ll);
			String match = rm.getText();

			// Get the next part of the content
			String hTagPortion = RegexUtils.firstMatch(match, StringDecoder.decode(""));
			if (hTagPortion != null && hTagPortion.length() > 2) {
				// The hTagPortion includes the enclosing characters. Strip them off
				String hTagContent = hTagPortion.substring(1, hTagPortion.length() - 1);

				// Get the components within the tag
				TokenHolder aparser = new TokenHolder(hTagContent, StringDecoder.decode(""));
				if (aparser.getCount() == 2) {
					String arg1 = aparser.getArgument(0).trim();
					String arg2 = aparser.getArgument(1).trim();

					// Save into the session
					httpServletRequest.getSession().setAttribute(arg1, arg2);

					newcontent.append(text.substring(last, rm.getStart()));
					last = rm.getEnd();
				}
			}
			ll++;
		}

		newcontent.append(text.substring(last));
		return newcontent.toString();
	}

	/**
	 * Returns the absolute path to the dynamic directory, creating it when needed.
	 * 
	 * @param site
	 *            pass blank or null for default site.
	 */
	public String getDynamicDirectory(String site) {
		// Default value to build the dir
		String destDir = StaticConfig.getInstance().getDynamicPath();

		// Add the site sub directory, if applicable
		if (site != null && site.length() > 0)
			destDir += FileUtil.FILE_SEPARATOR + "" + FileUtil.FILE_SEPARATOR + site;

		// When making the Directory, the app should take care of any errors
		File kdir = new File(destDir);
		if (!kdir.exists())
			kdir.mkdirs();

		if (!kdir.exists())
			LoggingFW.log(40000, this, StringDecoder.decode("") + destDir);

		return kdir.getAbsolutePath() + FileUtil.FILE_SEPARATOR;
	}

	public static String normalizeValue(String s) {
		if (s == null || s.trim().length() == 0)
			return StringDecoder.decode("");

		return StringDecoder.decode("") + s + "";
	}

	/**
	 * This method retrieves a copy of a versioned file.
	 * 
	 * @param site
	 *            The site name
	 * @param nodeId
	 *            Node Id
	 * @param timeStamp
	 *            The version of the file
	 */
	public String readVersionedFile(String site, int nodeId, String timeStamp) {
		site = getDynamicDirectory(site);

		String fpath = site + "" + FileUtil.FILE_SEPARATOR + nodeId + StringDecoder.decode("") + timeStamp;
		try {
			return FileUtil.loadFile(fpath);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return StringDecoder.decode("");
		}
	}

	private String expandMappingTags(Connection connection, String text, int depthControl, String siteName, HttpServletRequest httpServletRequest) {
		// Matching short name tags
		List matches = new ArrayList(10);
		int matchCount = RegexUtils.findAll(text, StringDecoder.decode(""), matches);

		if (matchCount == 0)
			return text;

		StringBuffer newcontent = new StringBuffer(text.length() + 4096);
		int last = 0;
		for (int ll = 0, i = ll; i < matches.size(); i = ll) {
			RegexMatch rm = (RegexMatch) matches.get(ll);
			String match = rm.getText();

			// Get the next part of the content
			String hTagPortion = RegexUtils.firstMatch(match, StringDecoder.decode(""));
			if (hTagPortion != null && hTagPortion.length() > 2) {
				// The hTagPortion includes the enclosing characters. Strip them off
				String hTagContent = hTagPortion.substring(1, hTagPortion.length() - 1);
				ExMAPPING kb = findMapping(connection, hTagContent, siteName);
				if (kb != null) {
					String recursiveValue = renderSite(connection, kb, depthControl + 1, httpServletRequest, null);

					newcontent.append(text.substring(last, rm.getStart()));
					newcontent.append(recursiveValue);

					last = rm.getEnd();
				} else
					LoggingFW.log(30000, this, StringDecoder.decode("") + match);
			}

			ll++;
		}

		newcontent.append(text.substring(last));
		return newcontent.toString();
	}

	private String expandVariables(Connection connection, String text, String siteName, HttpServletRequest httpServletRequest) {
		// Matching category tags
		List matches = new ArrayList(10);
		int matchCount = RegexUtils.findAll(text, StringDecoder.decode(""), matches);
		if (matchCount == 0)
			return text;

		StringBuffer newcontent = new StringBuffer(text.length() + 4096);
		int last = 0;
		for (int ll = 0, i = ll; i < matches.size(); i = ll) {
			RegexMatch rm = (RegexMatch) matches.get(ll);
			String match = rm.getText();

			// Get the next part of the content
			String hTagPortion = RegexUtils.firstMatch(match, StringDecoder.decode(""));
			if (hTagPortion != null && hTagPortion.length() > 2) {
				// The hTagPortion includes the enclosing characters. Strip them off
				String hTagContent = hTagPortion.substring(1, hTagPortion.length() - 1);

				String expandedTag = renderCategory(connection, hTagContent, httpServletRequest);

				newcontent.append(text.substring(last, rm.getStart()));
				newcontent.append(expandedTag);

				last = rm.getEnd();
			}

			ll++;
		}

		newcontent.append(text.substring(last));
		return newcontent.toString();
	}

	private String expandAllAttributes(String text, HttpServletRequest httpServletRequest) {
		String pattern = StringDecoder.decode("");

		StringBuffer buff = new StringBuffer();

		Enumeration keys = httpServletRequest.getAttributeNames();
		while (keys.hasMoreElements() == true) {
			String key = (String) keys.nextElement();
			buff.append(StringDecoder.decode("")).append(key).append(StringDecoder.decode("")).append(httpServletRequest.getAttribute(key))
					.append(StringDecoder.decode(""));
		}

		String temp = replaceMatches(text, pattern, buff.toString());

		// Repeat for session attributes
		pattern = StringDecoder.decode("");
		buff = new StringBuffer();
		keys = httpServletRequest.getSession().getAttributeNames();
		while (keys.hasMoreElements() == true) {
			String key = (String) keys.nextElement();
			buff.append(StringDecoder.decode("")).append(key).append(StringDecoder.decode("")).append(httpServletRequest.getSession().getAttribute(key))
					.append(StringDecoder.decode(""));
		}

		return replaceMatches(temp, pattern, buff.toString());

	}

	private String expandAttributeTags(String text, HttpServletRequest httpServletRequest, boolean requestAtt) {
		int matchCount;
		List matches = new ArrayList(10);

		if (requestAtt)
			matchCount = RegexUtils.findAll(text, StringDecoder.decode(""), matches);
		else
			matchCount = RegexUtils.findAll(text, StringDecoder.decode(""), matches);

		if (matchCount == 0)
			return text;

		StringBuffer newcontent = new StringBuffer(text.length() + 4096);
		int last = 0;
		for (int ll = 0, i = ll; i < matches.size(); i = ll) {
			RegexMatch rm = (RegexMatch) matches.get(ll);
			String match = rm.getText();

			// Get the next part of the content
			String hTagPortion = RegexUtils.firstMatch(match, StringDecoder.decode(""));
			if (hTagPortion != null && hTagPortion.length() > 2) {
				// The hTagPortion includes the enclosing characters. Strip them off
				String hTagContent = hTagPortion.substring(1, hTagPortion.length() - 1);

				// Read the value from the request attributes or from the request parameters
				String attValue;
				if (requestAtt)
					attValue = (String) httpServletRequest.getAttribute(hTagContent);
				else
					attValue = httpServletRequest.getParameter(hTagContent);

				if (attValue == null)
					attValue = "";

				// Replace the variable with the value
				newcontent.append(text.substring(last, rm.getStart()));

				newcontent.append(attValue);

				last = rm.getEnd();
			}
			ll++;
		}

		newcontent.append(text.substring(last));
		return newcontent.toString();
	}

	/** Bumps off the oldest versions and moves the current file into the backup directory. */
	public void archiveFile(String srcDir, String fname) {
		File backupDir = new File(srcDir, "");
		if (!backupDir.exists())
			backupDir.mkdirs();

		// Delete the older versions, if any exist beyond the maximum number to keep
		pruneOldBackups(srcDir, fname, backupDir);

		// Move the file, adding a time stamp
		File currFile = new File(srcDir, fname);
		File backFile = new File(backupDir, fname + StringDecoder.decode("") + System.currentTimeMillis());

		currFile.renameTo(backFile);
	}

	private String expandNestedIncludes(Connection connection, String text, int depthControl, String siteName, HttpServletRequest httpServletRequest) {
		// Matching conditional include tags
		List matches = new ArrayList(10);
		int matchCount = RegexUtils.findAll(text, StringDecoder.decode(""), matches);

		if (matchCount == 0)
			return text;

		StringBuffer newcontent = new StringBuffer(text.length() + 4096);
		int last = 0;
		for (int ll = 0, i = ll; i < matches.size(); i = ll) {
			RegexMatch rm = (RegexMatch) matches.get(ll);
			String match = rm.getText();

			// Get the part after the 17 character tag start, without the closing character
			String hTagPortion = match.substring(17, match.length() - 1);

			// Get the components within the tag
			TokenHolder aparser = new TokenHolder(hTagPortion, StringDecoder.decode(""));
			if (aparser.getCount() == 3) {
				String shortName = aparser.getArgument(0);
				String attrName = aparser.getArgument(1).trim();
				String attrValue = aparser.getArgument(2).trim();

				if (shortName != null && shortName.length() > 2) {
					ExMAPPING kb = findMapping(connection, shortName, siteName);

					boolean satisfiedCondition = false;
					if (httpServletRequest.getAttribute(attrName) != null && httpServletRequest.getAttribute(attrName).equals(attrValue))
						satisfiedCondition = true;
					else if ((attrValue.equalsIgnoreCase(StringDecoder.decode("")) && httpServletRequest.getAttribute(attrName) == null))
						satisfiedCondition = true;

					if (kb != null && satisfiedCondition == true) {
						String recursiveValue = renderSite(connection, kb, depthControl + 1, httpServletRequest, null);

						newcontent.append(text.substring(last, rm.getStart()));
						newcontent.append(recursiveValue);

						last = rm.getEnd();
					} else {
						// Strip the tag from the content
						newcontent.append(text.substring(last, rm.getStart()));

						last = rm.getEnd();
					}
				}
			}

			ll++;
		}

		newcontent.append(text.substring(last));
		return newcontent.toString();
	}

	/** This method recursively deletes the entire directory and its sub directories */
	public void deleteDirectory(String site) {
		site = getDynamicDirectory(site);
		File targetDir = new File(site);

		FileUtil.deleteDirectory(targetDir);
	}

	/**
	 * Queries the categories in the database and collects the items of interest into the list.
	 * 
	 * @param connection
	 * @param categoryList
	 * @param category
	 *            If null is passed for this argument, we look for all the root categories
	 * @param typeOfCall
	 *            1 and 2 query by the category id, 3 by the parent tree. 2 and 3 also load the subcategories. Any other
	 *            value fails.
	 * @param site
	 *            This is the site identifier.
	 * @param catTree
	 */
	public boolean loadCategoryTree(Connection connection, List< Contact > categoryList, ExCATEGORY category, int typeOfCall, String site, String catTree) {
		String lookupRoot, lookupCat;
		if (category == null) {
			lookupRoot = "";
			lookupCat = StringDecoder.decode("");
		} else {
			lookupRoot = category.getPARENTTREE() + StringDecoder.decode("") + category.getCATID();
			lookupCat = category.getCATID().toString();
		}
		String sitenameWrap = StringDecoder.decode("") + normalizeValue(site) + StringDecoder.decode("");

		try {
			int execCount = 0;

			DbTableAccess dt = new DbTableAccess(connection);
			long timeout = System.currentTimeMillis();
			switch (typeOfCall) {
				case 1:
				case 2:
					execCount = dt.load(StringDecoder.decode("") + lookupCat + sitenameWrap + StringDecoder.decode(""));
					break;
				case 3:
					execCount = dt.load(StringDecoder.decode("") + lookupRoot + StringDecoder.decode("") + sitenameWrap + StringDecoder.decode(""));
					break;
				default:
					LoggingFW.log(40000, this, StringDecoder.decode(""));
					return false;
			}
			if (System.currentTimeMillis() - timeout > 10000)
				LoggingFW.log(40000, this, StringDecoder.decode("") + lookupRoot + StringDecoder.decode("") + sitenameWrap);
			if (execCount > 0) {
				// Populate the list variable to be returned to the caller of this method.
				collectCategories(categoryList, dt);
			}

			// Optionally, load the subcategories
			if (typeOfCall == 2 || typeOfCall == 3) {
				DomainTree dTree = new DomainTree(connection);

				if (dTree.loadCategories(StringDecoder.decode("") + lookupRoot + StringDecoder.decode("")) > 0) {
					do {
						Contact ins = new Contact();
						ins.setActive(true);
						ins.setCompany(lookupRoot);

						// This is the text we would like to display to the user
						ins.setName(dTree.current().getDESCRIPTION());
						ins.setPhone(dTree.current().getDESCRIPTION());

						// Link that navigates into the subcategory
						ins.setAddress(StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + dTree.current().getCATID() + StringDecoder.decode("")
								+ typeOfCall);

						categoryList.add(ins);

					} while (dTree.moveNext());
				}
			}

			// Done
			return true;

		} catch (SQLException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			return false;
		}
	}

	private void collectCategories(List< Contact > categoryList, DbTableAccess dt) {
		do {
			Contact ins = new Contact();
			ins.setActive(false);

			ins.setCompany(dt.current().getCATTREE());
			ins.setPhone(dt.current().getCATDESC()); // used to create parent category groupings
			ins.setName(dt.current().getSUBJECT());
			ins.setAddress(dt.current().getAnchorHref());

			categoryList.add(ins);

		} while (dt.moveNext());
	}

	/**
	 * This method replaces all the values that match the pattern with a new replacement string.
	 */

	public String replaceMatches(String text, String type, String newValue) {
		List matches = new ArrayList(10);
		int matchCount = RegexUtils.findAll(text, type, matches);
		if (matchCount == 0)
			return text;

		StringBuffer newcontent = new StringBuffer(text.length() + 4096);
		int last = 0;
		for (int ll = 0, i = ll; i < matches.size(); ll++, i = ll) {
			RegexMatch rm = (RegexMatch) matches.get(ll);
			newcontent.append(text.substring(last, rm.getStart()));
			newcontent.append(newValue);
			last = rm.getEnd();
		}
		newcontent.append(text.substring(last));
		return newcontent.toString();
	}

	/** Return the html portion that lists the category and details. */
	@SuppressWarnings ("unchecked")
	public String buildCategoryHtml(Connection connection, ExCATEGORY category, String key, String sitename) {
		List list = new ArrayList();
		String anchorHref;

		if (!loadCategoryTree(connection, list, category, 3, sitename, key)) {
			return "";
		}

		// Set when the list holds subcategory entries
		boolean startTagNotWritten = false;

		StringBuffer buff = new StringBuffer();

		// A subcategory is identified by the company name and phone number
		String subCat = "";
		for (int ll = 0, i = ll; i < list.size(); ll++, i = ll) {
			Contact ins = (Contact) list.get(ll);
			if (ins.isActive() == true) {
				startTagNotWritten = true;
				continue;
			}

			// First level heading
			String subCat1 = ins.getCompany() + ins.getPhone();

			// Are we at the beginning of traversing the next subcategory?
			if (subCat.equals(subCat1) == false) {
				// Close the current group
				if (subCat.length() > 0)
					buff.append(StringDecoder.decode(""));

				// The first group and the following ones get different headings
				if (subCat.length() == 0)
					buff.append(StringDecoder.decode("") + ins.getPhone() + StringDecoder.decode(""));
				else {
					buff.append(StringDecoder.decode("") + ins.getPhone() + StringDecoder.decode(""));
				}
				subCat = subCat1;
			}

			anchorHref = StringDecoder.decode("") + ins.getAddress() + StringDecoder.decode("") + ins.getName() + StringDecoder.decode("");

			buff.append(anchorHref);
		}

		// The end of the last subcategory
		buff.append(StringDecoder.decode(""));

		if (startTagNotWritten)
			buff.append(StringDecoder.decode(""));

		for (int ll = 0, i = ll; i < list.size(); ll++, i = ll) {
			Contact ins = (Contact) list.get(ll);
			if (ins.isActive()) {
				anchorHref = StringDecoder.decode("") + ins.getAddress() + StringDecoder.decode("") + ins.getName() + StringDecoder.decode("");
				buff.append(anchorHref);
			}
		}
		return buff.toString();
	}
}
