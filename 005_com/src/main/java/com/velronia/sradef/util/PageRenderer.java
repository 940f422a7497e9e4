package com.velronia.sradef.util;

import com.velronia.commons.access.AccessGuard;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.MapCategoryList;
import com.velronia.sradef.db.TreeStringBuilder;
import com.velronia.sradef.interfaces.ResourceKeys;
import com.velronia.sradef.settings.HostInfo;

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
 * This class is responsible for rendering the pages based on the mapping and the
 * text file associated with the mapping.
 */
public class PageRenderer implements ResourceKeys {

    public static final String emptyDefault;
    public static final String emptyPrefix;
    public static final String emptySuffix;
    public static final String emptySeparator;
    public static final String emptyLabel;
    public static final String emptyDirName;
    public static final String emptyKey;
    public static final int maxVersionCount;

    /** Restore a historical version identified by the version date/time */
    public boolean restoreVersion(int fileId, String versionToRestore, String filePath) {

        filePath = ensureDynamicDir(filePath);
        String dirPath = fileId + unnamed.F.c("");

        File mainFile = new File(filePath + dirPath);
        File backup = new File(filePath + emptyDirName + CommonUtil.FILE_SEPARATOR + dirPath + unnamed.F.c("") + versionToRestore);
        if (isInsideDir(backup, new File(filePath + emptyDirName)) == false) {
            LoggingFW.log(40000, this, "Invalid version: " + versionToRestore);
            return false;
        }
        if (backup.exists() == false) {
            String error = unnamed.F.c("");
            LoggingFW.log(40000, this, error);
            return false;
        }

        try {
            CommonUtil.writeFile(mainFile, CommonUtil.readFile(backup));
            return true;
        } catch (IOException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
        }

        return false;

    }

    /**
     * Validate the specified directory, adding trailing file separator at the end. If the
     * dir path does not exist, create it.
     */
    public String ensureDynamicDir(String dirPath) {

        // Validate dir
        String dynamicPath = StaticConfig.getInstance().getDynamicPath();
        if (dirPath != null && dirPath.length() > 0) {
            // Append the dir to the end of the dynamic path
            dynamicPath += CommonUtil.FILE_SEPARATOR + emptyDirName + CommonUtil.FILE_SEPARATOR + dirPath;
        }

        File dir = new File(dynamicPath);
        if (dir.exists() == false) {
            dir.mkdirs();
        }

        if (dir.exists() == false) {
            String error = unnamed.F.c("") + dynamicPath;
            LoggingFW.log(40000, this, error);
        }

        dynamicPath = dir.getAbsolutePath();

        // Always end the path with a file separator
        dynamicPath += CommonUtil.FILE_SEPARATOR;

        return dynamicPath;

    }

    public String getWebRootPath(String id, boolean fullPath, HttpServletRequest request) {

        String path = StaticConfig.getInstance().getWebRootDir(fullPath);
        path += unnamed.F.c("");

        // Determine whether this is host-based or path-based
        boolean isHostBased = StaticConfig.getInstance().isHostBased() && !SiteTemplates.getInstance().isDefaultSite2(request);

        if (isHostBased == true) {

            String tmp = SiteTemplates.getInstance().getResourcesUrl(request);
            tmp = (id.equals(emptyKey) == true ? SiteTemplates.getInstance().getResourcesUrl(request) : SiteTemplates.getInstance().getDownloadUrl(request));
            if (tmp != null && tmp.length() > 0) {
                path += tmp;
            }

        } else if (id.equals(emptyKey) == true) {

            // For a path-based URL, append the configured path
            path += AppConfig.getInstance().getStringValue(unnamed.F.c("")) + unnamed.F.c("");

        } else {

            path += emptySeparator;

        }

        // Create the directory if it does not exist yet
        File temp = new File(path);
        if (temp.exists() == false) {
            temp.mkdirs();
        }

        if (fullPath) {

            // If the absolute path is desired, append the path separator
            path = temp.getAbsolutePath();
            path += CommonUtil.FILE_SEPARATOR;
            return path;

        } else if (isHostBased == true) {

            if (id.equals(emptyKey) == true) {
                return emptyDefault;
            } else {
                return emptyDefault;
            }

        } else if (id.equals(emptyKey) == true) {

            return AppConfig.getInstance().getStringValue(unnamed.F.c("")) + unnamed.F.c("");

        } else {

            return unnamed.F.c("");

        }

    }

    public String renderMapping(Connection con, ExMAPPING mapping, boolean isTopLevel, HttpServletRequest request, String version) {
        int level = (isTopLevel == true ? 0 : 10000);
        return renderMappingContent(con, mapping, level, request, version);
    }

    private String setRequestAttributes(String html, HttpServletRequest request) {
        String macro = unnamed.F.c("");
        List result = new ArrayList(10);
        if (RegexUtil.findAll(html, macro, result) == 0) {
            return html;
        }
        StringBuffer sb = new StringBuffer(html.length() + 4096);
        int previousEnd = 0; // Position into html where last write ended
        for (int i = 0; i < result.size(); i++) {
            RegexMatch match = (RegexMatch) result.get(i);
            String content = match.getText();
            content = RegexUtil.findFirstText(content, unnamed.F.c(""));
            if (content != null && content.length() > 2) {
                content = content.substring(1, content.length() - 1);
                TokenHolder df = new TokenHolder(content, unnamed.F.c(""));
                if (df.getTokenCount() == 2) {
                    request.setAttribute(df.getTokenAt(0).trim(), df.getTokenAt(1).trim());
                    sb.append(html.substring(previousEnd, match.getStart()));
                    previousEnd = match.getEnd();
                }
            }
        }

        sb.append(html.substring(previousEnd));
        return sb.toString();
    }

    /**
     * Replaces every match of the id token in the page content with the specified id.
     */
    private String renderIncludeById(String html, int id) {
        String pattern = unnamed.F.c("");
        String replacement = "" + id;
        return replaceMatches(html, pattern, replacement);
    }

    /**
     * Locates a mapping by its id first and then by its short name.
     *
     * @return the mapping, or null if none was found for the site
     */
    public ExMAPPING findMapping(Connection con, String mappingIdOrShortName, String siteName) {

        ExMAPPING mapping = new ExMAPPING(con);
        try {

            // Attempt to locate by id first
            boolean foundRecord = false;
            if (CommonUtil.isNumeric(mappingIdOrShortName) == true) {
                if (mapping.fetchByPk(Integer.parseInt(mappingIdOrShortName)) == true) {

                    if (mapping.getSITENAME() == null) {
                        foundRecord = (siteName == null || siteName.isEmpty() == true ? true : false);
                    } else {
                        foundRecord = (mapping.getSITENAME().equalsIgnoreCase(siteName));
                    }

                }
            }

            // Not found by id, attempt to locate by short name
            if (foundRecord == false && mappingIdOrShortName.length() <= 50 && mappingIdOrShortName.length() > 0) {

                if (mapping.fetchByShortName(mappingIdOrShortName, siteName) == true) {
                    foundRecord = true;
                }
            }

            // Nothing found?
            if (foundRecord == false) {
                return null;
            }

        } catch (SQLException ex) {
            LoggingFW.log(40000, this, unnamed.F.c("") + mappingIdOrShortName, ex);
            return null;
        }
        return mapping;
    }

    /**
     * Reads the content of the specified mapping, either the current file or the given
     * backup version, and renders it by recursively expanding the included mapping(s).
     */
    private String renderMappingContent(Connection con, ExMAPPING mapping, int level, HttpServletRequest request, String backupId) {

        // reading content of included files
        String templatePath = ensureDynamicDir(mapping.getSITENAME());
        String rec = null;
        try {

            if (backupId != null && backupId.trim().length() > 0) {
                rec = readVersionedFile(mapping.getSITENAME(), mapping.getID(), backupId);
            } else {
                rec = CommonUtil.readFile(new File(templatePath + mapping.getID() + unnamed.F.c("")));
            }
            rec = renderPage(con, rec, level, mapping.getSITENAME(), mapping.getID(), request);

        } catch (IOException ex) {
            String error = unnamed.F.c("") + mapping.getID();
            LoggingFW.log(40000, this, error, ex);
            rec = "";
        }
        return rec;

    }

    /**
     * Replaces every match of the specified pattern in the input with the replacement.
     */
    public String replaceMatches(String input, String refId, String replace) {
        String pattern = refId;
        List result = new ArrayList(10);
        if (RegexUtil.findAll(input, pattern, result) == 0) {
            return input;
        }
        StringBuffer sb = new StringBuffer(input.length() + 4096);
        int previousEnd = 0; // Position into html where last write ended
        for (int i = 0; i < result.size(); i++) {
            RegexMatch match = (RegexMatch) result.get(i);
            sb.append(input.substring(previousEnd, match.getStart()));
            sb.append(replace);
            previousEnd = match.getEnd();
        }

        sb.append(input.substring(previousEnd));
        return sb.toString();
    }

    /**
     * Stores each key/value token of the page content as a session attribute and removes
     * the token from the content.
     */
    private String storeSessionAttributes(String html, HttpServletRequest request) {
        String macro = unnamed.F.c("");

        List result = new ArrayList(10);
        if (RegexUtil.findAll(html, macro, result) == 0) {
            return html;
        }

        StringBuffer sb = new StringBuffer(html.length() + 4096);
        int previousEnd = 0; // Position into html where last write ended
        for (int i = 0; i < result.size(); i++) {

            RegexMatch match = (RegexMatch) result.get(i);
            String content = match.getText();
            content = RegexUtil.findFirstText(content, unnamed.F.c(""));
            if (content != null && content.length() > 2) {

                content = content.substring(1, content.length() - 1);
                TokenHolder df = new TokenHolder(content, unnamed.F.c(""));
                if (df.getTokenCount() == 2) {

                    request.getSession().setAttribute(df.getTokenAt(0).trim(), df.getTokenAt(1).trim());

                    sb.append(html.substring(previousEnd, match.getStart()));
                    previousEnd = match.getEnd();

                }

            }

        }

        sb.append(html.substring(previousEnd));

        return sb.toString();
    }

    /**
     * Expands the category tokens into the HTML of the referenced category. Either the
     * category name or a string representation of the category id can be specified.
     */
    private String expandNestedTokens(Connection con, String html, String siteName, HttpServletRequest request) {
        String macro = unnamed.F.c("");
        List result = new ArrayList(10);
        if (RegexUtil.findAll(html, macro, result) == 0) {
            return html;
        }

        StringBuffer sb = new StringBuffer(html.length() + 4096);
        int previousEnd = 0; // Position into html where last write ended
        for (int i = 0; i < result.size(); i++) {
            RegexMatch match = (RegexMatch) result.get(i);
            String category = match.getText();
            category = RegexUtil.findFirstText(category, unnamed.F.c(""));
            if (category != null && category.length() > 2) {
                category = category.substring(1, category.length() - 1);
                String categoryHtml = renderCategory(con, category, request);
                sb.append(html.substring(previousEnd, match.getStart()));
                sb.append(categoryHtml);
                previousEnd = match.getEnd();
            }
        }

        sb.append(html.substring(previousEnd));

        return sb.toString();
    }

    public ExCATEGORY findCategoryByName(Connection con, String categoryName, String siteName) {
        ExCATEGORY cat = new ExCATEGORY(con);
        try {
            if (cat.fetchByCategoryName(categoryName, siteName) == false) {
                return null;
            }
        } catch (SQLException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            return null;
        }
        return cat;
    }

    /**
     * Collects the categories matching the specified name into the list. Matches found
     * by the query are added as inactive entries; for showResults 2 and 3 the aliases
     * under the parent tree are added as active entries.
     *
     * @param showResults 1 and 2 match by the category id, 3 matches under the parent's
     *        tree
     * @param parentCategory This the category for which the sub tree should be rendered.
     */
    public boolean collectCategories(Connection con, List<HostInfo> catList, ExCATEGORY parentCategory, int showResults, String catName, String siteName) {

        String parent = emptyDirName;
        String id = emptyDirName;
        if (parentCategory != null) {
            parent = parentCategory.getPARENTTREE() + unnamed.F.c("") + parentCategory.getCATID();
            id = parentCategory.getCATID().toString();
        }

        // Always end the matching category with a space
        String src = unnamed.F.c("") + formatCategoryName(catName) + " ";
        try {

            int count = 0; // Number of matches
            MapCategoryList q1 = new MapCategoryList(con);
            long t1 = System.currentTimeMillis();
            switch (showResults) {
                case 1:
                case 2:
                    // Match the category id of this node
                    count = q1.load(unnamed.F.c("") + id + src + unnamed.F.c(""));
                    break;
                case 3:
                    // Like-named categories under the specified category
                    String q = unnamed.F.c("") + parent + unnamed.F.c("") + src + unnamed.F.c("");
                    count = q1.load(q);
                    break;
                default:
                    String error = unnamed.F.c("");
                    LoggingFW.log(40000, this, error);
                    return false;
            }

            // Log slow queries
            t1 = System.currentTimeMillis() - t1;
            if (t1 > 10000) {
                LoggingFW.log(40000, this, unnamed.F.c("") + parent + unnamed.F.c("") + src);
            }

            // Make a note of each sub category or category matching specified name.
            if (count > 0) {
                appendCategoryTree(catList, q1);
            }

            // Collect the aliases
            if (showResults == 2 || showResults == 3) {

                TreeStringBuilder ts1 = new TreeStringBuilder(con);
                if (ts1.loadCategories(unnamed.F.c("") + parent + unnamed.F.c("")) > 0) {
                    do {

                        // Each alias is added as an active entry
                        HostInfo ci = new HostInfo();
                        ci.setActive(true);
                        ci.setHostName(parent);
                        ci.setUser(ts1.current().getDESCRIPTION());

                        ci.setPort(ts1.current().getDESCRIPTION());
                        ci.setAddress(StaticConfig.getInstance().getControllerPath() + unnamed.F.c("") + ts1.current().getCATID() + unnamed.F.c("") + showResults);
                        catList.add(ci);
                    } while (ts1.moveNext() == true);
                }

            }

            return true;

        } catch (SQLException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            return false;
        }

    }

    /**
     * Build the HTML for the tree for the sub-category plus any aliases for that
     * category; if any.
     */
    public String renderCategory(Connection con, String categoryString, HttpServletRequest request) {

        if (categoryString == null) {
            return unnamed.F.c("");
        }

        // Determine the site name
        String siteName = null;
        if (StaticConfig.getInstance().isHostBased() == true) {
            siteName = SiteTemplates.getInstance().getSiteName(request);
            if (siteName.length() == 0) {
                siteName = null;
            }
        }

        ExCATEGORY cat = null;
        try {
            // Accept both the category id and the name of the category
            int categoryId = Integer.parseInt(categoryString);
            cat = new ExCATEGORY(con);
            if (cat.fetchByPk(categoryId) == false) {
                cat = null;
            }
        } catch (NumberFormatException ex) {
            // expected since the token did not resolve to a number

            // Try again, but using the string as the category name
            cat = findCategoryByName(con, categoryString, siteName);

        } catch (SQLException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            return unnamed.F.c("");
        }

        return renderCategoryTree(con, cat, categoryString, siteName);
    }

    /**
     * returns the HTML for found results of the category
     */
    public String renderCategoryTree(Connection con, ExCATEGORY cat, String refString, String siteName) {

        List catList = new ArrayList();
        if (collectCategories(con, catList, cat, 3, siteName, refString) == false) {
            return emptyDirName;
        }

        StringBuffer result = new StringBuffer();
        String cHostName = "";
        String cUserName = "";

        // Loop one: Build the site map
        boolean foundSubTree = false;
        for (int k = 0; k < catList.size(); k++) {
            HostInfo ci = (HostInfo) catList.get(k);
            if (ci.isActive() == true) {
                foundSubTree = true;
                continue;
            }

            // Key of the group this entry belongs to
            String ckey = ci.getHostName() + ci.getPort();

            // Start a new group when the key changes
            if (cHostName.equals(ckey) == false) {

                if (cHostName.length() > 0) {
                    // Close the previous group
                    result.append(unnamed.F.c(""));
                }
                cHostName = ckey;
                if (cUserName.length() == 0) {
                    cUserName = ckey;
                    result.append(unnamed.F.c("") + ci.getPort() + unnamed.F.c(""));
                } else {
                    cUserName = ckey;
                    result.append(unnamed.F.c("") + ci.getPort() + unnamed.F.c(""));
                }
            }

            // Now we have a new list for the current sub category.
            result.append(unnamed.F.c("") + ci.getAddress() + unnamed.F.c("") + ci.getUser() + unnamed.F.c(""));
        }
        result.append(unnamed.F.c(""));

        // Loop two: append the active entries
        if (foundSubTree == true) {
            result.append(unnamed.F.c(""));
        }
        for (int k = 0; k < catList.size(); k++) {
            HostInfo ci = (HostInfo) catList.get(k);
            if (ci.isActive() == false) {
                continue;
            }

            result.append(unnamed.F.c("") + ci.getAddress() + unnamed.F.c("") + ci.getUser() + unnamed.F.c(""));
        }

        return (result.toString());

    }

    /**
     * Moves the specified file into the backup directory after pruning the oldest
     * backup versions.
     */
    public void backupFile(String dirPath, String fileName) {

        File backupDir = new File(dirPath, emptyLabel);
        if (backupDir.exists() == false) {
            backupDir.mkdirs();
        }

        // Determine the number of versions so we can prune the older ones from the
        // directory.
        pruneOldVersions(dirPath, fileName, backupDir);

        // Move the file to be modified to the backup directory
        String datePart = unnamed.F.c("") + System.currentTimeMillis();
        File currentFile = new File(dirPath, fileName);
        File backupFile = new File(backupDir, fileName + datePart);
        currentFile.renameTo(backupFile);

    }

    public void deleteDirectory(String dirPath) {
        dirPath = ensureDynamicDir(dirPath);
        File f = new File(dirPath);
        CommonUtil.deleteRecursively(f);
    }

    public boolean deleteFile(String filePath, String dirPath) {
        dirPath = ensureDynamicDir(dirPath);
        filePath = dirPath + filePath + unnamed.F.c("");
        File mainFile = new File(filePath);
        return (mainFile.delete());
    }

    public int getVersionNumber(File backupFile) {
        String datePart = backupFile.getName();
        return CommonUtil.toInt(datePart, 0);
    }

    public String readVersionedFile(String dirPath, int id, String versionId) {

        dirPath = ensureDynamicDir(dirPath);
        String filePath = dirPath + emptyDirName + CommonUtil.FILE_SEPARATOR + id + unnamed.F.c("") + versionId;
        try {
            if (isInsideDir(new File(filePath), new File(dirPath + emptyDirName)) == false) {
                throw new IOException("Invalid version: " + versionId);
            }
            return CommonUtil.readFile(new File(filePath));
        } catch (IOException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
        }
        return unnamed.F.c("");

    }

    /** Returns true if the file resolves to a location inside the base directory. */
    private static boolean isInsideDir(File file, File baseDir) {
        try {
            String base = baseDir.getCanonicalPath();
            if (base.endsWith(File.separator) == false) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    public List<TimedText> listVersions(String dirPath, int id) {

        List result = new ArrayList();
        dirPath = ensureDynamicDir(dirPath);
        File f = new File(dirPath + emptyLabel);
        if (f.exists() == false) {
            return result;
        }

        String mask = id + unnamed.F.c("");

        // Locate the backup versions
        PatternFileFilter pif = new PatternFileFilter(true);
        pif.addInclude(mask + unnamed.F.c(""));
        File[] oldVersions = f.listFiles(pif);
        for (int index = 0; index < oldVersions.length; index++) {
            String datePart = oldVersions[index].getName();
            result.add(new TimedText(datePart));
        }

        return result;
    }

    /**
     * Returns the category name wrapped for use in a category query, or a default value
     * when the name is blank.
     */
    public static String formatCategoryName(String catName) {
        if (catName != null && catName.trim().length() != 0) {
            return unnamed.F.c("") + catName + "";
        }
        return unnamed.F.c("");
    }

    public void writeVersionedFile(int id, String contents, String dirPath) {

        if (contents == null) {
            contents = unnamed.F.c("");
        }

        dirPath = ensureDynamicDir(dirPath);
        String filePath = dirPath + id + unnamed.F.c("");
        backupFile(dirPath, id + unnamed.F.c(""));
        CommonUtil.writeFile(new File(filePath), contents);
    }

    public String renderPage(Connection con, String rec, int level, String siteName, int id, HttpServletRequest request) {

        // At most 50 levels deep (to prevent self recursion)
        if (level > 50) {
            return rec;
        }

        rec = setRequestAttributes(rec, request);
        rec = storeSessionAttributes(rec, request);
        rec = expandSessionTokens(rec, request);

        // Expand the included mappings
        rec = expandMappingReferences(con, rec, level, siteName, request);
        rec = expandMappingTags(con, rec, level, siteName, request);
        rec = expandNestedTokens(con, rec, siteName, request);

        // Replace the date tokens, the id token and the remaining tokens
        rec = buildVersionName(rec, false);
        rec = buildVersionName(rec, true);
        rec = renderIncludeById(rec, id);
        rec = expandRequestTokens(rec, request, true);
        rec = expandRequestTokens(rec, request, false);
        rec = expandConfigTokens(rec);
        rec = expandTruncatedTokens(rec, request);
        rec = expandGlobalTokens(rec, request);

        return rec;

    }

    private String expandTruncatedTokens(String rec, HttpServletRequest request) {
        String pattern = unnamed.F.c("");

        List result = new ArrayList(10);
        if (RegexUtil.findAll(rec, pattern, result) == 0) {
            return rec;
        }

        StringBuffer sb = new StringBuffer(rec.length() + 4096);
        int previousEnd = 0; // Position into html where last write ended
        for (int i = 0; i < result.size(); i++) {
            int maxLen = 72;
            RegexMatch match = (RegexMatch) result.get(i);
            String content = match.getText();
            content = RegexUtil.findFirstText(content, unnamed.F.c(""));
            if (content != null && content.length() > 2) {
                content = content.substring(1, content.length() - 1);
                TokenHolder df = new TokenHolder(content, unnamed.F.c(""));
                if (df.getTokenCount() >= 1) {
                    try {
                        if (df.getTokenCount() >= 2) {
                            maxLen = Integer.parseInt(df.getTokenAt(1));
                        }
                    } catch (NumberFormatException nfe) {
                        // ignore
                    }
                    String tmp = UrlContentCache.getInstance().getCachedContent(df.getTokenAt(0), maxLen);
                    sb.append(rec.substring(previousEnd, match.getStart()));
                    sb.append(tmp);
                    previousEnd = match.getEnd();
                }
            }
        }

        sb.append(rec.substring(previousEnd));

        return sb.toString();
    }

    private String expandSessionTokens(String rec, HttpServletRequest req) {
        String refId = unnamed.F.c("");
        String replace = "";
        StringBuffer sb = new StringBuffer();

        Enumeration e = req.getAttributeNames();
        while (e.hasMoreElements()) {
            String str = (String) e.nextElement();
            sb.append(unnamed.F.c("")).append(str).append(unnamed.F.c("")).append(req.getAttribute(str)).append(unnamed.F.c(""));
        }
        replace += sb.toString();
        rec = replaceMatches(rec, refId, replace);

        refId = unnamed.F.c("");
        sb = new StringBuffer();
        e = req.getSession().getAttributeNames();
        while (e.hasMoreElements()) {
            String str = (String) e.nextElement();
            sb.append(unnamed.F.c("")).append(str).append(unnamed.F.c("")).append(req.getSession().getAttribute(str)).append(unnamed.F.c(""));
        }
        replace = sb.toString();
        rec = replaceMatches(rec, refId, replace);
        return rec;
    }

    /**
     * The value as it may stand inside a quoted SQL literal: null becomes empty, quotes are doubled
     */
    public static String normalizeOrEmpty(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("'", "''");
    }

    public static void clearSessionAttributes(HttpServletRequest req) {
        // Clear session attributes
        req.getSession().removeAttribute("");
        req.getSession().removeAttribute("");
    }

    /**
     * Every sub-template reference in the page content is expanded with the rendered
     * content of the referenced mapping.
     */
    private String expandMappingReferences(Connection con, String rec, int level, String siteName, HttpServletRequest request) {

        String refId = unnamed.F.c("");
        List result = new ArrayList(10);
        if (RegexUtil.findAll(rec, refId, result) == 0) {
            return rec;
        }

        StringBuffer sb = new StringBuffer(rec.length() + 4096);
        int previousEnd = 0; // Position into html where last write ended
        for (int i = 0; i < result.size(); i++) {
            RegexMatch match = (RegexMatch) result.get(i);
            String matchText = match.getText();
            String content = RegexUtil.findFirstText(matchText, unnamed.F.c(""));
            if (content == null || content.length() <= 2) {
                continue;
            }
            content = content.substring(1, content.length() - 1);
            //
            // Fetch the mapping record based on the id first, then based on the
            // name, in case the id lookup did not find the record. In case the
            // mapping is not expanded, leave this marker as is.
            //
            ExMAPPING mapping = findMapping(con, content, siteName);
            if (mapping != null) {
                String subPage = renderMappingContent(con, mapping, level + 1, request, null);
                sb.append(rec.substring(previousEnd, match.getStart()));
                sb.append(subPage);
                previousEnd = match.getEnd();
            } else {
                LoggingFW.log(30000, this, unnamed.F.c("") + matchText);
                continue;
            }
        }

        sb.append(rec.substring(previousEnd));

        return sb.toString();

    }

    /**
     * Replaces each request token with the named request attribute or the sanitized
     * request parameter.
     */
    private String expandRequestTokens(String rec, HttpServletRequest req, boolean fromRequest) {
        String macro;
        if (fromRequest == true) {
            macro = unnamed.F.c("");
        } else {
            macro = unnamed.F.c("");
        }
        List result = new ArrayList(10);
        if (RegexUtil.findAll(rec, macro, result) == 0) {
            return rec;
        }

        StringBuffer sb = new StringBuffer(rec.length() + 4096);
        int previousEnd = 0; // Position into html where last write ended
        for (int i = 0; i < result.size(); i++) {
            RegexMatch match = (RegexMatch) result.get(i);
            String content = match.getText();
            content = RegexUtil.findFirstText(content, unnamed.F.c(""));
            if (content != null && content.length() > 2) {
                // Remove the leading and the trailing delimiter
                content = content.substring(1, content.length() - 1);
                String expanded = null;
                if (fromRequest == true) {
                    expanded = (String) req.getAttribute(content);
                } else {
                    expanded = req.getParameter(content);
                    expanded = CommonUtil.escapeHtml(expanded);
                }
                if (expanded == null) {
                    expanded = emptyPrefix;
                }
                sb.append(rec.substring(previousEnd, match.getStart()));
                sb.append(expanded);
                previousEnd = match.getEnd();
            }
        }

        sb.append(rec.substring(previousEnd));

        return sb.toString();

    }

    /**
     * Replaces each configuration token with the value of the named setting.
     */
    private String expandConfigTokens(String rec) {
        String refId = unnamed.F.c("");
        List result = new ArrayList(10);
        if (RegexUtil.findAll(rec, refId, result) == 0) {
            return rec;
        }

        StringBuffer sb = new StringBuffer(rec.length() + 4096);
        int previousEnd = 0; // Position into html where last write ended
        for (int i = 0; i < result.size(); i++) {
            RegexMatch match = (RegexMatch) result.get(i);
            String content = match.getText();
            content = RegexUtil.findFirstText(content, unnamed.F.c(""));
            if (content == null || content.length() <= 2) {
                continue;
            }
            // Remove the leading and the trailing delimiter
            content = content.substring(1, content.length() - 1);
            String value = AppConfig2.getInstance().getSetting(content);
            sb.append(rec.substring(previousEnd, match.getStart()));
            sb.append(value);
            previousEnd = match.getEnd();
        }

        sb.append(rec.substring(previousEnd));

        return sb.toString();

    }

    /**
     * Expands the conditional mapping tags. A tag holds a mapping id or short name, a
     * request attribute key and a value; the mapping is included only when it is found
     * and the condition holds, otherwise the tag is removed.
     */
    private String expandMappingTags(Connection con, String rec, int level, String siteName, HttpServletRequest request) {

        List result = new ArrayList(10);
        if (RegexUtil.findAll(rec, unnamed.F.c(""), result) == 0) {
            return rec;
        }

        StringBuffer sb = new StringBuffer(rec.length() + 4096);
        int previousEnd = 0; // Position into html where last write ended
        for (int i = 0; i < result.size(); i++) {
            RegexMatch match = (RegexMatch) result.get(i);
            String content = match.getText();
            content = content.substring(17, content.length() - 1);

            TokenHolder df = new TokenHolder(content, unnamed.F.c(""));
            if (df.getTokenCount() != 3) {
                continue;
            }

            String mappingIdOrShortName = df.getTokenAt(0);
            String key = df.getTokenAt(1).trim();
            String val = df.getTokenAt(2).trim();

            if (mappingIdOrShortName != null && mappingIdOrShortName.length() > 2) {
                ExMAPPING including = findMapping(con, mappingIdOrShortName, siteName);

                // Access is granted when the request attribute named by key equals val,
                // or when val is the marker value and the attribute does not exist.
                boolean accessGranted = (request.getAttribute(key) != null && request.getAttribute(key).equals(val) ? true : false);
                accessGranted = ((val.equalsIgnoreCase(unnamed.F.c("")) && request.getAttribute(key) == null) ? true : accessGranted);

                if (including == null || accessGranted == false) {
                    sb.append(rec.substring(previousEnd, match.getStart()));
                    previousEnd = match.getEnd();
                    continue;
                }

                String expanded = renderMappingContent(con, including, level + 1, request, null);

                sb.append(rec.substring(previousEnd, match.getStart()));
                sb.append(expanded);
                previousEnd = match.getEnd();
            }
        }// End for

        sb.append(rec.substring(previousEnd));

        return sb.toString();
    }

    private String buildVersionName(String html, boolean day) {
        String pattern = (day == true ? unnamed.F.c("") : unnamed.F.c(""));
        String rep = (day == true ? CommonUtil.formatDate(System.currentTimeMillis()) : CommonUtil.formatTimestamp(System.currentTimeMillis()));
        return replaceMatches(html, pattern, rep);
    }

    private String expandGlobalTokens(String html, HttpServletRequest request) {

        String pattern = unnamed.F.c("");
        StringBuffer sb = new StringBuffer();

        List v = AccessGuard.getInstance().listEntries();
        for (int index = 0; index < v.size(); index++) {
            sb.append((String) v.get(index));
            sb.append(unnamed.F.c(""));
        }

        return replaceMatches(html, pattern, sb.toString());

    }

    public static void main(String[] args) {
        String x = unnamed.F.c("");
        PageRenderer renderer = new PageRenderer();

        String renderIncludeById = renderer.renderIncludeById(x, 0);

        String buildVersionName1 = renderer.buildVersionName(renderIncludeById, true);
        System.out.println(buildVersionName1);
    }

    static {
        emptyDefault = "";
        emptyPrefix = "";
        emptySuffix = "";
        emptySeparator = "";
        emptyLabel = "";
        emptyDirName = "";
        emptyKey = "";
        maxVersionCount = Integer.parseInt(System.getProperty(unnamed.F.c(""), unnamed.F.c("")));
    }

    /** Appending category to HostInfo list */
    private void appendCategoryTree(List<HostInfo> catList, MapCategoryList q) {

        do {

            HostInfo ci = new HostInfo();

            ci.setActive(false);
            ci.setHostName(q.current().getCATTREE());
            ci.setPort(q.current().getCATDESC());
            ci.setUser(q.current().getSUBJECT());
            ci.setAddress(q.current().getAnchorHref());

            catList.add(ci);

        } while (q.moveNext() == true);

    }

    /**
     * Delete the oldest backup files so that fewer than maxVersionCount remain.
     */
    private void pruneOldVersions(String dirPath, String fileName, File backupDir) {
        PatternFileFilter pif = new PatternFileFilter(true);
        pif.addInclude(unnamed.F.c("") + fileName + unnamed.F.c(""));
        File[] oldVersions = backupDir.listFiles(pif);

        // Determine whether there are a excessive number of old copies
        if (oldVersions.length <= maxVersionCount - 1) {
            return; // No need to delete any files
        }

        /*
         * Determine the 'oldest' files and remove them. First step is to collect the
         * date/time part of each file name into a list, then sort it in ascending order
         * (i.e. oldest one first) and delete files from the start of the list.
         */
        int len = fileName.length() + 1;
        ArrayList temp = new ArrayList(); // Timestamps taken from the file names
        for (int index = 0; index < oldVersions.length; index++) {
            String datePart = oldVersions[index].getName();
            // Names whose suffix is not a timestamp are logged and skipped
            try {
                String t = datePart.substring(len);
                temp.add(new Long(t));
            } catch (NumberFormatException ex) {
                String error = unnamed.F.c("") + datePart + unnamed.F.c("") + fileName
                        + unnamed.F.c("") + ex.getMessage()
                ;
                LoggingFW.log(40000, this, error, ex);
            }
        }

        /*
         * OK, now that we isolated the date/time part, sort the file's timestamps so we
         * can find the oldest N and remove them
         */
        Collections.sort(temp);

        // Delete N items from the head of the sorted list
        int allowed = maxVersionCount - 1;
        int overflow = temp.size() - allowed;
        for (int index = 0; index < overflow; index++) {
            File target = new File(backupDir, fileName + unnamed.F.c("") + temp.get(index));
            target.delete();
        }

    }

}
