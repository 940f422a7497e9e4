package com.velronia.sradef.util;

import com.velronia.commons.throttle.AccessGuard;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.api.ResourceTypes;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.LinkQuery;
import com.velronia.sradef.db.SubCategoryQuery;
import com.velronia.sradef.newsite.ItemInfo;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * TemplateRenderer -
 * <p>
 * Renders templates and mappings by expanding the tags they contain, and
 * manages the mapping files and their backups in the dynamic directory.
 */
public class TemplateRenderer implements ResourceTypes {
	
	public static final String EXTENSION = "";
	public static final String BACKUP_FOLDER = "";
	public static final String INDEX_NAME = "";
	public static final String ATTRIBUTE_NAME = "";
	public static final String GROUP_NAME = "";
	public static final String CATEGORY_NAME = "";
	// Number of backups kept per file, read from a system property
	public static final int MAX_BACKUPS = Integer.parseInt(System.getProperty(unnamed.G.L(""),
			unnamed.G.L("")));
	public static final String KEY_NAME = "";
	
	/**
	 * Renders the links of a category, given by its id or its name.
	 */
	public String renderCategory(final Connection c, final String categoryId,
			final HttpServletRequest req) {
		if (categoryId == null) {
			return unnamed.G.L("");
		}
		
		String siteName = null;
		if (StaticConfig.getInstance().isHostBased()
				&& (siteName = SiteManager.getInstance().getSiteName(req)).length() == 0) {
			siteName = null;
		}
		
		ExCATEGORY category;
		try {
			final int pk = Integer.parseInt(categoryId);
			category = new ExCATEGORY(c);
			if (!category.fetchByPk(pk)) {
				category = null;
			}
		} catch (NumberFormatException e) {
			// Not a number, look it up by name
			category = findCategory(c, categoryId, siteName);
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return unnamed.G.L("");
		}
		return renderCategoryLinks(c, category, categoryId, siteName);
	}
	
	public static String formatNonEmpty(final String s) {
		if (s != null && s.trim().length() != 0) {
			return unnamed.G.L("") + s + "";
		} else {
			return unnamed.G.L("");
		}
	}
	
	public List<TimestampedKey> listVersions(String templateDir, final int id) {
		final List<TimestampedKey> versions = new ArrayList<TimestampedKey>();
		templateDir = getDynamicDir(templateDir);
		final File dir = new File(templateDir + "");
		
		if (dir.exists() == false) {
			return versions;
		}
		
		final String base = id + unnamed.G.L("");
		final FileFilterRules ff = new FileFilterRules(true);
		ff.addInclude(base + unnamed.G.L(""));
		
		final File[] files = dir.listFiles(ff);
		for (int i = 0; i < files.length; i++) {
			final String tks = files[i].getName();
			versions.add(new TimestampedKey(tks));
			
		}
		
		return versions;
		
	}
	
	public String resolveStorageDir(final String downloadDir, final boolean b,
			final HttpServletRequest req) {
		String fp = StaticConfig.getInstance().getWebRootDir(b) + unnamed.G.L("");
		
		boolean hasSite = false;
		String siteDir = null;
		
		if (StaticConfig.getInstance().isHostBased()) {
			// multi-site
			if (!SiteManager.getInstance().isDefaultSiteRequest(req)) {
				hasSite = true;
				
				siteDir = SiteManager.getInstance().getResourcesUrl(req);
				if (downloadDir.equals("")) {
					siteDir = SiteManager.getInstance().getResourcesUrl(req);
				} else {
					siteDir = SiteManager.getInstance().getDownloadUrl(req);
				}
				
				if (siteDir != null && siteDir.length() > 0) {
					fp += siteDir;
				}
			}
		}
		
		if (!hasSite) {
			if (downloadDir.equals("")) {
				fp += AppConfig.getInstance().getStringValue(unnamed.G.L("")) + unnamed.G.L("");
			} else {
				fp += "";
			}
		}
		
		final File fdir = new File(fp);
		if (!fdir.exists()) {
			fdir.mkdirs();
		}
		
		if (b) {
			// Full path
			return fdir.getAbsolutePath() + FileUtil.SEPARATOR;
		} else if (hasSite) {
			if (downloadDir.equals("")) {
				// URL path of site
				return "";
			} else {
				// URL path of site
				return "";
			}
			
		} else {
			if (downloadDir.equals("")) {
				return AppConfig.getInstance().getStringValue(unnamed.G.L("")) + unnamed.G.L("");
			} else {
				return unnamed.G.L("");
			}
		}
	}
	
	/**
	 * Renders the links of the specified category, followed by its sub
	 * categories.
	 */
	public String renderCategoryLinks(final Connection c, final ExCATEGORY category,
			final String categoryId, final String siteName) {
		final List<ItemInfo> items = new ArrayList<ItemInfo>();
		if (!loadCategoryItems(c, items, category, 3, siteName, categoryId)) {
			return "";
		}
		
		final StringBuffer buff = new StringBuffer();
		String lastGroup = "";
		boolean hasSubCategories = false;
		for (int i = 0; i < items.size(); i++) {
			final ItemInfo item = items.get(i);
			if (item.isSubCategory()) {
				hasSubCategories = true;
			} else {
				final String group = item.getTree() + item.getDescription();
				if (!lastGroup.equals(group)) {
					if (lastGroup.length() > 0) {
						buff.append(unnamed.G.L(""));
					}
					if (lastGroup.length() == 0) {
						buff.append(unnamed.G.L("") + item.getDescription() + unnamed.G.L(""));
					} else {
						buff.append(unnamed.G.L("") + item.getDescription() + unnamed.G.L(""));
					}
					lastGroup = group;
				}
				buff.append(unnamed.G.L("") + item.getHref() + unnamed.G.L("") + item.getSubject()
						+ unnamed.G.L(""));
			}
		}
		buff.append(unnamed.G.L(""));
		if (hasSubCategories) {
			buff.append(unnamed.G.L(""));
		}
		
		for (int i = 0; i < items.size(); i++) {
			final ItemInfo item = items.get(i);
			if (item.isSubCategory()) {
				buff.append(unnamed.G.L("") + item.getHref() + unnamed.G.L("") + item.getSubject()
						+ unnamed.G.L(""));
			}
		}
		return buff.toString();
	}
	
	/**
	 * Renders the specified template text in multiple passes, expanding the
	 * supported tags. Included mappings are rendered recursively.
	 * 
	 * @param c
	 *          Database connection
	 * @param text
	 *          The template text
	 * @param depth
	 *          Recursion depth. The text is returned unchanged when it exceeds
	 *          50, which stops infinite inclusion recursion.
	 * @param siteName
	 *          Name of the site the mapping belongs to
	 * @param id
	 *          Id of the mapping
	 * @param req
	 *          The reference to the HTTP Servlet request
	 * @return the rendered text
	 */
	public String renderTemplate(final Connection c, final String text,
			final int depth, final String siteName, final int id,
			final HttpServletRequest req) {
		if (depth > 50) {
			return text;
		}
		
		// Set request attributes
		String result = setRequestAttributes(text, req);
		
		result = applySessionAttributes(result, req);
		
		result = replaceRequestAttributes(result, req);
		result = expandTemplateRefs(c, result, depth, siteName, req);
		result = expandConditionals(c, result, depth, siteName, req);
		
		result = expandIncludes(c, result, siteName, req);
		result = formatTimestampName(result, false);
		result = formatTimestampName(result, true);
		
		result = replaceSuffix(result, id);
		result = replaceRequestParams(result, req, true);
		result = replaceRequestParams(result, req, false);
		
		result = resolveValueTags(result);
		
		result = expandMacros(result, req);
		
		result = expandListAttributes(result, req);
		
		return result;
	}
	
	public static void main(final String[] args) {
		final String text = unnamed.G.L("");
		final TemplateRenderer renderer = new TemplateRenderer();
		final String withSuffix = renderer.replaceSuffix(text, 0);
		final String result = renderer.formatTimestampName(withSuffix, true);
		System.out.println(result);
	}
	
	private String expandListAttributes(final String result,
			final HttpServletRequest req) {
		String listName = unnamed.G.L("");
		
		final StringBuffer list = new StringBuffer();
		final AccessGuard ag = AccessGuard.getInstance();
		final List<?> atts = ag.listEntries();
		for (int i = 0; i < atts.size(); i++) {
			list.append((String) atts.get(i)).append(unnamed.G.L(""));
		}
		
		return replaceMatches(result, listName, list.toString());
	}
	
	/**
	 * Replaces each matched tag with the value resolved for its content.
	 */
	private String resolveValueTags(final String result) {
		final List<RegexMatch> l = new ArrayList<RegexMatch>(10);
		int rc = RegexUtils.findAll(result, unnamed.G.L(""), l);
		if (rc == 0) {
			return result;
		} else {
			final StringBuffer buff = new StringBuffer(result.length() + 4096);
			int lastIndex = 0;
			for (int i = 0; i < l.size(); i++) {
				final RegexMatch m = l.get(i);
				final String expr = RegexUtils.findFirst(m.getText(), unnamed.G.L(""));
				
				if (expr != null && expr.length() > 2) {
					final String name = expr.substring(1, expr.length() - 1);
					final String value = ValueResolver.getInstance().resolve(name);
					
					buff.append(result.substring(lastIndex, m.getStart()));
					buff.append(value);
					lastIndex = m.getEnd();
				}
			}
			buff.append(result.substring(lastIndex));
			return buff.toString();
		}
	}
	
	/**
	 * Replaces each matched tag with the rendered links of the category it
	 * names.
	 * 
	 * @param c
	 * @param result
	 * @param req
	 * @return
	 */
	private String expandIncludes(final Connection c, final String result,
			final String siteName, final HttpServletRequest req) {
		final List<RegexMatch> l1 = new ArrayList<RegexMatch>(10);
		int rc = RegexUtils.findAll(result, unnamed.G.L(""), l1);
		if (rc == 0) {
			return result;
		} else {
			final StringBuffer buff = new StringBuffer(result.length() + 4096);
			int lastIndex = 0;
			for (int i = 0; i < l1.size(); i++) {
				final RegexMatch m1 = l1.get(i);
				final String expr = RegexUtils.findFirst(m1.getText(), unnamed.G.L(""));
				
				String repl = "";
				
				if (expr != null && expr.length() > 2) {
					final String val = expr.substring(1, expr.length() - 1);
					final String val2 = renderCategory(c, val, req);
					repl = val2;
					
					buff.append(result.substring(lastIndex, m1.getStart()));
					buff.append(repl);
					lastIndex = m1.getEnd();
				}
			}
			buff.append(result.substring(lastIndex));
			return buff.toString();
		}
	}
	
	/**
	 * Replaces each matched tag with the rendered mapping it names when the
	 * request attribute condition holds, otherwise removes the tag.
	 * 
	 * @param c
	 * @param result
	 * @param req
	 * @return
	 */
	private String expandConditionals(final Connection c, final String result,
			final int depth, final String siteName, final HttpServletRequest req) {
		final List<RegexMatch> l = new ArrayList<RegexMatch>(10);
		int rc = RegexUtils.findAll(result, unnamed.G.L(""), l);
		if (rc == 0) {
			return result;
		} else {
			final StringBuffer buff = new StringBuffer(result.length() + 4096);
			int lastIndex = 0;
			for (int i = 0; i < l.size(); i++) {
				final RegexMatch m = l.get(i);
				final String expr = m.getText();
				
				final String cmd = expr.substring(17, expr.length() - 1);
				final CommandLine cmdLine = new CommandLine(cmd, unnamed.G.L(""));
				
				if (cmdLine.groupCount() == 3) {
					final String crnOrName = cmdLine.getToken(0);
					final String attribute = cmdLine.getToken(1).trim();
					final String unableValue = cmdLine.getToken(2).trim();
					if (crnOrName == null || crnOrName.length() <= 2) {
						continue;
					}
					
					final ExMAPPING crn = findMapping(c, crnOrName, siteName);
					
					boolean checkAtt = false;
					if (req.getAttribute(attribute) != null && req.getAttribute(attribute).equals(unableValue)) {
						checkAtt = true;
					} else if (unableValue.equalsIgnoreCase(unnamed.G.L("")) && req.getAttribute(attribute) == null) {
						checkAtt = true;
					}
					
					if (crn == null || checkAtt == false) {
						buff.append(result.substring(lastIndex, m.getStart()));
						lastIndex = m.getEnd();
						continue;
					}
					final String rep = renderMapping(c, crn, depth + 1, req, null);
					
					buff.append(result.substring(lastIndex, m.getStart()));
					buff.append(rep);
					lastIndex = m.getEnd();
				}
			}
			buff.append(result.substring(lastIndex));
			return buff.toString();
		}
		
	}
	
	/**
	 * Sets a session attribute for each matched tag and removes the tag.
	 * 
	 * @param result
	 * @param req
	 * @return
	 */
	private String applySessionAttributes(final String result,
			final HttpServletRequest req) {
		// o Parse session attribute tags
		// o Execute all of them
		// o Replace the string
		// o The result is the new string
		
		final List<RegexMatch> l = new ArrayList<RegexMatch>(10);
		int rc = RegexUtils.findAll(result, unnamed.G.L(""), l);
		if (rc == 0) {
			return result;
		} else {
			final StringBuffer buff = new StringBuffer(result.length() + 4096);
			int lastIndex = 0;
			for (int i = 0; i < l.size(); i++) {
				final RegexMatch m = l.get(i);
				final String expr = RegexUtils.findFirst(m.getText(), unnamed.G.L(""));
				if (expr == null || expr.length() <= 2) {
					continue;
				}
				final String cmd = expr.substring(1, expr.length() - 1);
				final CommandLine cmdLine = new CommandLine(cmd, unnamed.G.L(""));
				
				if (cmdLine.groupCount() == 2) {
					final String key = cmdLine.getToken(0).trim();
					final String value = cmdLine.getToken(1).trim();
					
					req.getSession().setAttribute(key, value);
					
					buff.append(result.substring(lastIndex, m.getStart()));
					lastIndex = m.getEnd();
				}
			}
			buff.append(result.substring(lastIndex));
			return buff.toString();
		}
		
	}
	
	/**
	 * Replaces each matched tag with the rendered mapping it names.
	 * 
	 * @param c
	 * @param result
	 * @param depth
	 * @param siteName
	 * @param req
	 * @return
	 */
	private String expandTemplateRefs(final Connection c, final String result,
			final int depth, final String siteName, final HttpServletRequest req) {
		final List<RegexMatch> l = new ArrayList<RegexMatch>(10);
		int rc = RegexUtils.findAll(result, unnamed.G.L(""), l);
		if (rc == 0) {
			return result;
		} else {
			final StringBuffer buff = new StringBuffer(result.length() + 4096);
			int lastIndex = 0;
			for (int i = 0; i < l.size(); i++) {
				final RegexMatch m = l.get(i);
				final String text = m.getText();
				final String expr = RegexUtils.findFirst(text, unnamed.G.L(""));
				if (expr == null || expr.length() <= 2) {
					continue;
				}
				final String val = expr.substring(1, expr.length() - 1);
				
				final ExMAPPING map = findMapping(c, val, siteName);
				if (map == null) {
					LoggingFW.log(30000, this, unnamed.G.L("") + text);
					continue;
				}
				
				final String rep = renderMapping(c, map, depth + 1, req, null);
				
				buff.append(result.substring(lastIndex, m.getStart()));
				buff.append(rep);
				lastIndex = m.getEnd();
			}
			buff.append(result.substring(lastIndex));
			return buff.toString();
		}
		
	}
	
	/**
	 * Replaces the timestamp tags with the current time.
	 * 
	 * @param result
	 * @param full
	 * @return
	 */
	private String formatTimestampName(final String result, final boolean full) {
		final String search;
		if (full) {
			search = unnamed.G.L("");
		} else {
			search = unnamed.G.L("");
		}
		
		final String repl;
		if (full) {
			repl = FileUtil.formatFullTimestamp(System.currentTimeMillis());
		} else {
			repl = FileUtil.formatTimestamp(System.currentTimeMillis());
		}
		
		final String res = replaceMatches(result, search, repl);
		return res;
		
	}
	
	private String replaceSuffix(final String result, final int id) {
		return replaceMatches(result, unnamed.G.L(""), "" + id);
	}
	
	public String replaceMatches(final String result, final String patText,
			final String repl) {
		final List<RegexMatch> l = new ArrayList<RegexMatch>(10);
		int rc = RegexUtils.findAll(result, patText, l);
		if (rc == 0) {
			return result;
		} else {
			final StringBuffer buff = new StringBuffer(result.length() + 4096);
			int lastIndex = 0;
			for (int i = 0; i < l.size(); i++) {
				final RegexMatch m = l.get(i);
				buff.append(result.substring(lastIndex, m.getStart()));
				buff.append(repl);
				lastIndex = m.getEnd();
			}
			buff.append(result.substring(lastIndex));
			return buff.toString();
		}
	}
	
	/**
	 * Replaces each matched tag with the cached content fetched for its first
	 * argument. The optional second argument is the cache lifetime.
	 * 
	 * @param result
	 * @param req
	 * @return
	 */
	private String expandMacros(final String result, final HttpServletRequest req) {
		final List<RegexMatch> l1 = new ArrayList<RegexMatch>(10);
		int rc = RegexUtils.findAll(result, unnamed.G.L(""), l1);
		if (rc == 0) {
			return result;
		} else {
			final StringBuffer buff = new StringBuffer(result.length() + 4096);
			int lastIndex = 0;
			for (int i = 0; i < l1.size(); i++) {
				final RegexMatch m1 = l1.get(i);
				final String expr = RegexUtils.findFirst(m1.getText(), unnamed.G.L(""));
				
				String repl = "";
				
				if (expr != null && expr.length() > 2) {
					final String macro = expr.substring(1, expr.length() - 1);
					final CommandLine cl = new CommandLine(macro, unnamed.G.L(""));
					if (cl.groupCount() < 1) {
						continue;
					}
					int ttl = 72;
					try {
						if (cl.groupCount() >= 2) {
							ttl = Integer.parseInt(cl.getToken(1));
						}
					} catch (NumberFormatException e) {
						
					}
					String val = UrlContentCache.getInstance().fetchCached(cl.getToken(0), ttl);
					
					repl = val;
					
					buff.append(result.substring(lastIndex, m1.getStart()));
					buff.append(repl);
					lastIndex = m1.getEnd();
				}
			}
			buff.append(result.substring(lastIndex));
			return buff.toString();
		}
	}
	
	/**
	 * Sets a request attribute for each matched tag and removes the tag.
	 * 
	 * @param result
	 *          The source for replacements
	 * @param req
	 *          The request receiving the attributes
	 * @return Resulting string
	 */
	private String setRequestAttributes(final String result,
			final HttpServletRequest req) {
		// o Parse request attribute tags
		// o Execute all of them
		// o Replace the string
		// o The result is the new string
		
		final List<RegexMatch> l = new ArrayList<RegexMatch>(10);
		int rc = RegexUtils.findAll(result, unnamed.G.L(""), l);
		if (rc == 0) {
			return result;
		} else {
			final StringBuffer buff = new StringBuffer(result.length() + 4096);
			int lastIndex = 0;
			for (int i = 0; i < l.size(); i++) {
				final RegexMatch m = l.get(i);
				final String expr = RegexUtils.findFirst(m.getText(), unnamed.G.L(""));
				if (expr == null || expr.length() <= 2) {
					continue;
				}
				final String cmd = expr.substring(1, expr.length() - 1);
				final CommandLine cmdLine = new CommandLine(cmd, unnamed.G.L(""));
				
				if (cmdLine.groupCount() == 2) {
					final String key = cmdLine.getToken(0).trim();
					final String value = cmdLine.getToken(1).trim();
					
					req.setAttribute(key, value);
					
					buff.append(result.substring(lastIndex, m.getStart()));
					lastIndex = m.getEnd();
				}
			}
			buff.append(result.substring(lastIndex));
			return buff.toString();
		}
	}
	
	/**
	 * Replaces each matched tag with the named request attribute or request
	 * parameter.
	 * 
	 * @param result
	 * @param req
	 * @param fromAttributes
	 * @return
	 */
	private String replaceRequestParams(final String result,
			final HttpServletRequest req, final boolean fromAttributes) {
		final List<RegexMatch> v = new ArrayList<RegexMatch>(10);
		int rc;
		if (fromAttributes) {
			rc = RegexUtils.findAll(result, unnamed.G.L(""), v);
		} else {
			rc = RegexUtils.findAll(result, unnamed.G.L(""), v);
		}
		
		if (rc == 0) {
			return result;
		} else {
			final StringBuffer buff = new StringBuffer(result.length() + 4096);
			int lastIndex = 0;
			for (int i = 0; i < v.size(); i++) {
				final RegexMatch match = v.get(i);
				
				final String expr = RegexUtils.findFirst(match.getText(), unnamed.G.L(""));
				if (expr == null || expr.length() <= 2) {
					continue;
				}
				String count = expr.substring(1, expr.length() - 1);
				String value;
				if (fromAttributes) {
					value = (String) req.getAttribute(count);
				} else {
					value = req.getParameter(count);
					value = FileUtil.sanitize(value);
				}
				
				if (value == null) {
					value = "";
				}
				buff.append(result.substring(lastIndex, match.getStart()));
				buff.append(value);
				lastIndex = match.getEnd();
			}
			buff.append(result.substring(lastIndex));
			return buff.toString();
		}
	}
	
	/**
	 * Replaces the attribute listing tags with the name/value pairs of the
	 * request and the session attributes.
	 * 
	 * @param result
	 * @param req
	 * @return
	 */
	private String replaceRequestAttributes(String result,
			final HttpServletRequest req) {
		// o Go through the list of context attributes
		// o Prepare name=value pairs
		// o Do replacement
		
		{
			final String search = unnamed.G.L("");
			final StringBuffer nameVal = new StringBuffer();
			final Enumeration<?> e = req.getAttributeNames();
			while (e.hasMoreElements()) {
				final String name = (String) e.nextElement();
				nameVal.append(unnamed.G.L("")).append(name).append(unnamed.G.L("")).append(
						req.getAttribute(name)).append(unnamed.G.L(""));
			}
			
			result = replaceMatches(result, search, nameVal.toString());
		}
		
		{
			final String search = unnamed.G.L("");
			final StringBuffer nameVal = new StringBuffer();
			final Enumeration<?> e = req.getSession().getAttributeNames();
			while (e.hasMoreElements()) {
				final String name = (String) e.nextElement();
				nameVal.append(unnamed.G.L("")).append(name).append(unnamed.G.L("")).append(
						req.getSession().getAttribute(name)).append(unnamed.G.L(""));
			}
			
			result = replaceMatches(result, search, nameVal.toString());
		}
		
		return result;
	}
	
	/**
	 * Deletes the dynamic directory of the specified site together with its
	 * content. The site is not verified.
	 * 
	 * @param dir
	 *          Name of the site
	 */
	public void deleteDir(String dir) {
		dir = getDynamicDir(dir);
		
		final File fdir = new File(dir);
		FileUtil.deleteRecursively(fdir);
	}
	
	/**
	 * Returns the dynamic directory of the specified site, creating it when
	 * needed. The returned path ends with a separator.
	 */
	public String getDynamicDir(final String siteName) {
		String dynamicPath = StaticConfig.getInstance().getDynamicPath();
		if (siteName != null && siteName.length() > 0) {
			dynamicPath = dynamicPath + FileUtil.SEPARATOR + "" + FileUtil.SEPARATOR + siteName;
		}
		
		final File dir = new File(dynamicPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (!dir.exists()) {
			LoggingFW.log(40000, this, unnamed.G.L("") + dynamicPath);
		}
		return dir.getAbsolutePath() + FileUtil.SEPARATOR;
	}
	
	/**
	 * Finds a mapping by its id, when it belongs to the specified site, or else
	 * by its short name.
	 * 
	 * @return the mapping or null when none is found
	 */
	public ExMAPPING findMapping(final Connection c, final String key, final String siteName) {
		final ExMAPPING mapping = new ExMAPPING(c);
		try {
			boolean found = false;
			if (FileUtil.isInteger(key) && mapping.fetchByPk(Integer.parseInt(key))) {
				if (mapping.getSITENAME() == null) {
					found = siteName == null || siteName.isEmpty();
				} else {
					found = mapping.getSITENAME().equalsIgnoreCase(siteName);
				}
			}
			if (!found && key.length() <= 50 && key.length() > 0 && mapping.fetchByShortName(key, siteName)) {
				found = true;
			}
			if (!found) {
				return null;
			}
			return mapping;
		} catch (final SQLException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + key, e);
			return null;
		}
	}
	
	public ExCATEGORY findCategory(final Connection c, final String name, final String siteName) {
		final ExCATEGORY category = new ExCATEGORY(c);
		try {
			if (!category.fetchByCategoryName(name, siteName)) {
				return null;
			}
			return category;
		} catch (final SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Moves the specified file into the backup directory, appending the current
	 * time to its name, after removing the oldest backups.
	 */
	public void backupFile(final String dir, final String fileName) {
		final File backupDir = new File(dir, "");
		if (!backupDir.exists()) {
			backupDir.mkdirs();
		}
		rotateBackups(dir, fileName, backupDir);
		new File(dir, fileName).renameTo(new File(backupDir,
				fileName + unnamed.G.L("") + System.currentTimeMillis()));
	}
	
	/**
	 * Deletes the oldest backups of the specified file so that at most
	 * MAX_BACKUPS - 1 remain.
	 */
	private void rotateBackups(final String dir, final String fileName, final File backupDir) {
		final FileFilterRules ff = new FileFilterRules(true);
		ff.addInclude(unnamed.G.L("") + fileName + unnamed.G.L(""));
		
		final File[] files = backupDir.listFiles(ff);
		if (files.length > MAX_BACKUPS - 1) {
			final List<Long> timestamps = new ArrayList<Long>();
			for (int i = 0; i < files.length; i++) {
				final String name = files[i].getName();
				try {
					timestamps.add(new Long(name.substring(fileName.length() + 1)));
				} catch (final NumberFormatException e) {
					LoggingFW.log(40000, this, unnamed.G.L("") + name + unnamed.G.L("") + fileName
							+ unnamed.G.L("") + e.getMessage(), e);
				}
			}
			Collections.sort(timestamps);
			
			final int excess = timestamps.size() - (MAX_BACKUPS - 1);
			for (int i = 0; i < excess; i++) {
				final File file = new File(backupDir, fileName + unnamed.G.L("") + timestamps.get(i));
				file.delete();
			}
		}
	}
	
	public static void clearSessionAttributes(final HttpServletRequest req) {
		req.getSession().removeAttribute("");
		req.getSession().removeAttribute("");
	}
	
	/**
	 * Reads the named cached file of the specified mapping.
	 * 
	 * @return the file content, or an empty string on error
	 */
	public String readCachedFile(final String siteName, final int id, final String cacheName) {
		final String path = getDynamicDir(siteName) + "" + FileUtil.SEPARATOR + id + unnamed.G.L("") + cacheName;
		try {
			return FileUtil.readFile(path);
		} catch (final IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return unnamed.G.L("");
		}
	}
	
	private void addLinks(final List<ItemInfo> items, final LinkQuery query) {
		do {
			final ItemInfo item = new ItemInfo();
			item.setSubCategory(false);
			item.setTree(query.getRow().getCATTREE());
			item.setDescription(query.getRow().getCATDESC());
			item.setSubject(query.getRow().getSUBJECT());
			item.setHref(query.getRow().getAnchorHref());
			items.add(item);
		} while (query.next());
	}
	
	/**
	 * Renders the specified mapping, reading the mapping file or, when
	 * mappingDir is given, the named cached file.
	 * 
	 * @param c
	 * @param mapping
	 * @param depth
	 * @param req
	 * @param mappingDir
	 * @return the rendered text, or an empty string when the file can not be
	 *         read
	 */
	private String renderMapping(final Connection c, final ExMAPPING mapping,
			final int depth, final HttpServletRequest req, final String mappingDir) {
		final String templateDir = getDynamicDir(mapping.getSITENAME());
		String mt = "";
		try {
			if (mappingDir != null && mappingDir.trim().length() > 0) {
				mt = readCachedFile(mapping.getSITENAME(), mapping.getID().intValue(), mappingDir);
			} else {
				mt = FileUtil.readFile(templateDir + mapping.getID() + unnamed.G.L(""));
			}
			return renderTemplate(c, mt, depth, mapping.getSITENAME(), mapping.getID().intValue(), req);
		} catch (final IOException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + mapping.getID(), e);
			return "";
		}
	}
	
	/**
	 * Returns the content of the specified mapping, rendered when render is
	 * true and unrendered otherwise.
	 */
	public String getMappingContent(final Connection c, final ExMAPPING mapping,
			final boolean render, final HttpServletRequest req, final String mappingDir) {
		final int depth;
		if (render) {
			depth = 0;
		} else {
			// Beyond the recursion limit, so the text is returned unchanged
			depth = 10000;
		}
		return renderMapping(c, mapping, depth, req, mappingDir);
	}
	
	/**
	 * Restores the file of the specified id from the named backup.
	 * 
	 * @param id
	 *          Id of the mapping or resource
	 * @param fileName
	 *          Name of the backup to restore
	 * @param templateDir
	 *          Name of the site
	 * 
	 * @return true on success
	 */
	public boolean copyFile(final int id, final String fileName, String templateDir) {
		templateDir = getDynamicDir(templateDir);
		final String endingFile = id + unnamed.G.L("");
		final File srcFile = new File(templateDir + endingFile);
		
		final File destFile = new File(templateDir + "" + FileUtil.SEPARATOR + endingFile + unnamed.G.L("") + fileName);
		if (destFile.exists()) {
			try {
				FileUtil.writeFile(srcFile, FileUtil.readFileContents(destFile));
				return true;
			} catch (final IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				return false;
			}
		} else {
			LoggingFW.log(40000, this, unnamed.G.L(""));
			return false;
		}
	}
	
	/**
	 * Loads the links of the specified category, and for modes 2 and 3 its sub
	 * categories, into items.
	 * 
	 * @return false when the mode is unknown or the query fails
	 */
	public boolean loadCategoryItems(final Connection c, final List<ItemInfo> items,
			final ExCATEGORY category, final int mode, final String siteName, final String categoryKey) {
		final String tree;
		final String categoryId;
		if (category == null) {
			tree = "";
			categoryId = "";
		} else {
			tree = category.getPARENTTREE() + unnamed.G.L("") + category.getCATID();
			categoryId = category.getCATID().toString();
		}
		final String siteFilter = unnamed.G.L("") + formatNonEmpty(siteName) + " ";
		
		try {
			final LinkQuery query = new LinkQuery(c);
			final long start = System.currentTimeMillis();
			final int count;
			if (mode != 1 && mode != 2) {
				if (mode != 3) {
					LoggingFW.log(40000, this, unnamed.G.L(""));
					return false;
				}
				count = query.execute(unnamed.G.L("") + tree + unnamed.G.L("") + siteFilter + unnamed.G.L(""));
			} else {
				count = query.execute(unnamed.G.L("") + categoryId + siteFilter + unnamed.G.L(""));
			}
			if (System.currentTimeMillis() - start > 10000L) {
				LoggingFW.log(40000, this, unnamed.G.L("") + tree + unnamed.G.L("") + siteFilter);
			}
			if (count > 0) {
				addLinks(items, query);
			}
			
			if (mode == 2 || mode == 3) {
				final SubCategoryQuery subQuery = new SubCategoryQuery(c);
				if (subQuery.execute(unnamed.G.L("") + tree + unnamed.G.L("")) > 0) {
					do {
						final ItemInfo item = new ItemInfo();
						item.setSubCategory(true);
						item.setTree(tree);
						item.setSubject(subQuery.getRow().getDESCRIPTION());
						item.setDescription(subQuery.getRow().getDESCRIPTION());
						item.setHref(StaticConfig.getInstance().getControllerPath() + unnamed.G.L("")
								+ subQuery.getRow().getCATID() + unnamed.G.L("") + mode);
						items.add(item);
					} while (subQuery.next());
				}
			}
			return true;
		} catch (final SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Deletes the specified file from the dynamic directory of the site.
	 * 
	 * @param fileName
	 *          name of the file
	 * @param templateDir
	 *          name of the site
	 * @return true when the file was deleted
	 */
	public boolean deleteFile(final String fileName, final String templateDir) {
		// Build file path
		final String actualFileName = getDynamicDir(templateDir) + fileName + unnamed.G.L("");
		
		// Delete
		final File sourceFile = new File(actualFileName);
		return sourceFile.delete();
	}
	
	public int getFileId(final File file) {
		return FileUtil.toInt(file.getName(), 0);
	}
	
	/**
	 * Writes the content of the specified mapping, after moving the previous
	 * file into the backups.
	 */
	public void saveMappingFile(final int id, String content, String siteName) {
		if (content == null) {
			content = unnamed.G.L("");
		}
		final String dir = getDynamicDir(siteName);
		final String path = dir + id + unnamed.G.L("");
		backupFile(dir, id + unnamed.G.L(""));
		FileUtil.writeFile(new File(path), content);
	}
	
}
