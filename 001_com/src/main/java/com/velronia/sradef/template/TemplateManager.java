/*
 * Keeps the application's one in-memory set of template folders: a list of every template and a
 * Hashtable index from each key to the templates that declare it. The first getInstance call
 * creates the index and then loads templates, only when the configuration is host-based, either
 * from the local templates directory or through SyncherClient. addTemplate and removeTemplate keep
 * the list and the index in step by splitting a template's '|'-separated keys the same way.
 * Lookups filter by a "prefix_" name start, group names by prefix, or build a text listing of the
 * sorted keys.
 */
package com.velronia.sradef.template;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.webservice.SyncherClient;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Provides a centralized access to the templates
 */
public class TemplateManager {

    /**
     * Contains all the templates.
     */
    private List<TemplateFolder> templates = new ArrayList<TemplateFolder>(100);

    public static final String TEMPLATES_DIR = "templates";

    public static final String RESOURCES_DIR = "resources/";

    public static final String DOWNLOAD_DIR = "dnload/";

    public static final String SAMPLE_PAGE = "Sample.htm";

    public static final String CENTER_BODY_PAGE = "CenterBody.jsp";

    public static final String DEFAULT_BODY_PAGE = "DefaultBody.jsp";

    public static final String HEADER_PAGE = "Header.jsp";

    public static final String HEADER_BACKUP = "Header.bak";

    public static final String FOOTER_PAGE = "Footer.jsp";

    public static final String FOOTER_BACKUP = "Footer.bak";

    public static final String TEMPLATE_IMAGE = "TemplateImage.jpg";

    public static final String TEMPLATE_THUMBNAIL = "TemplateImageTB.jpg";

    public static final String USAGE_PAGE = "Usage.htm";

    public static final String EMPTY = "";

    public static final String TEMPLATE_RESOURCES_FILE = "TemplateResources.txt";

    public static final String TEMPLATE_META_FILE = "Template.meta";

    public static final String STYLES_PATH = "resources/styles.css";

    public static final String EXTENDED_STYLES_CSS = "extendedStyles.css";

    /**
     * Hashtable containing templates indexed by their key.
     */
    private Hashtable<String, List<TemplateFolder>> templatesByPrefix;

    /**
     * This is the singleton instance
     */
    private static TemplateManager instance = null;

    /*
     * This private constructor makes sure that there will only be one object of this class
     */
    private TemplateManager() {
        // The index must exist before loadTemplates runs, because addTemplate writes into it; 53
        // is only the initial capacity.
        templatesByPrefix = new Hashtable<String, List<TemplateFolder>>(53);
        loadTemplates();
    }

    /** Here's the static accessor for the singleton object */
    public static TemplateManager getInstance() {
        // Created lazily, so the first caller pays for loading all templates.
        if (instance == null) {
            instance = new TemplateManager();
        }
        return (instance);
    }

    /**
     * Appends without sorting, so a template added after loading sits at the end of the list.
     */
    public void addTemplate(TemplateFolder template) {
        templates.add(template);
        indexTemplate(template);
    }

    /**
     * Removes the template from the list, then from the index list of each of its trimmed keys; a
     * key with no index entry is logged with the template's path and skipped. Emptied key lists
     * stay in the index, so buildKeyList still lists those keys.
     */
    public void removeTemplate(TemplateFolder template) {
        templates.remove(template);
        String keys = template.getKeys();
        TokenHolder keyList = new TokenHolder(keys, "|");
        for (int i = 0; i < keyList.getTokenCount(); i++) {
            String key = keyList.getToken(i).trim();
            List prefixList = templatesByPrefix.get(key);
            if (prefixList != null) {
                prefixList.remove(template);
            } else {
                LoggingFW.log(30000,
                    this, new StringBuilder(unnamed
                        .StringDecoder.decode("")).append(
                            template.getInfo().getPath()).toString());
            }
        }
    }

    /**
     * Linear scan by exact, case-sensitive name; returns the first match or null.
     */
    public TemplateFolder findByName(String name) {
        for (int i = 0; i < templates.size(); i++) {
            if (((TemplateFolder) templates.get(i)).getInfo().getName()
                .equals(name)) {
                return ((TemplateFolder) templates.get(i));
            }

        }
        return null;
    }

    /**
     * The key picks the indexed list, or a new empty list if the key is unknown. With a non-blank
     * prefix it returns a new sorted list of the templates whose name starts with prefix plus '_',
     * so "blue" keeps "blue_home" but not "bluesky". A null or blank prefix returns the index list
     * itself, unsorted, so changes to it change the index.
     */
    public List<TemplateFolder> findByKeyAndPrefix(String prefix, String key) {
        List<TemplateFolder> templates = templatesByPrefix.get(key);

        templates = (templates == null ? new ArrayList<TemplateFolder>()
            : templates);

        if (prefix != null && prefix.trim().length() != 0) {
            List<TemplateFolder> out = new ArrayList<TemplateFolder>();
            for (int i = 0; i < templates.size(); i++) {
                if (templates
                    .get(i)
                    .getInfo()
                    .getName()
                    .startsWith(
                        new StringBuilder().append(prefix).append("_")
                            .toString())) {
                    out.add(templates.get(i));
                }
            }
            Collections.sort(out);
            return out;
        }
        return templates;
    }

    /**
     * Same prefix filter over all templates; a null or blank prefix returns the internal list
     * itself.
     */
    public List<TemplateFolder> findByPrefix(String prefix) {
        if (prefix != null && prefix.trim().length() != 0) {
            List<TemplateFolder> out = new ArrayList<TemplateFolder>();
            for (int i = 0; i < templates.size(); i++) {
                if (templates
                    .get(i)
                    .getInfo()
                    .getName()
                    .startsWith(
                        new StringBuilder().append(prefix).append("_")
                            .toString())) {
                    out.add((TemplateFolder) templates.get(i));
                }
            }
            Collections.sort(out);
            return out;
        }
        return templates;
    }

    /** This method organizes templates by the first part of their name */
    public List<TemplateGroup> getPrefixGroups() {
        // Counts names by the part before the first '_'. Names with no '_', or starting with it
        // (pos 0), are left out. "blue_home", "blue_about" and "red_home" give blue=2 and red=1;
        // the order of the groups follows the Hashtable, not the names.
        ArrayList<TemplateGroup> nameList = new ArrayList<TemplateGroup>();
        Hashtable<String, TemplateGroup> prefixes = new Hashtable<String, TemplateGroup>();

        for (int i = 0; i < templates.size(); i++) {
            String name = ((TemplateFolder) templates.get(i)).getInfo()
                .getName();
            int pos = name.indexOf('_');
            if (pos > 0) {
                String prefix = name.substring(0, pos);
                TemplateGroup info = (TemplateGroup) prefixes.get(prefix);
                if (info == null) {
                    info = new TemplateGroup();
                    info.setPrefix(prefix);
                    info.setCount(1);
                    prefixes.put(prefix, info);
                } else {
                    info.setCount(info.getCount() + 1);
                }
            }
        }
        nameList.addAll(prefixes.values());
        return nameList;
    }

    /**
     * This method loads all the template information and content
     */
    private void loadTemplates() {

        // Returns early when the configuration is not host-based, which leaves both the list and
        // the index empty.
        if (!StaticConfig.getInstance().isHostBased()) {
            return;
        }

        // An unconfigured site reads local folders; otherwise the template list is filled
        // remotely.
        if (SiteManager.getInstance().isUnconfigured()) {
            loadFromDisk();
        } else {
            syncRemote();
        }
    }

    /**
     * Loads every template folder found in the local templates directory
     */
    private void loadFromDisk() {

        // A relative path, resolved against the process's working directory.
        File f = new File("templates");
        if (!f.exists()) {
            return;
        }
        File[] templatesDir = f.listFiles();

        // listFiles returns null on an I/O error or when the path is not a directory, so the scan
        // stops without logging.
        if (templatesDir == null) {
            return;
        }
        // Plain files are skipped; after the loop the whole list is sorted once, using
        // TemplateFolder's natural order.
        for (int i = 0; i < templatesDir.length; i++) {
            if (templatesDir[i].isDirectory()) {
                TemplateFolder template = new TemplateFolder();
                boolean status = template.load(
                    templatesDir[i],
                    true
                );
                // Only folders whose load reports success are added and indexed.
                if (status) {
                    addTemplate(template);
                }
            }
        }

        // Now sorting
        Collections.sort(templates);
    }

    private void syncRemote() {
        LoggingFW.log(
            20000,
            this,
            unnamed.StringDecoder.decode(""));
        // The template list is handed to SyncherClient to be filled in place.
        new SyncherClient().loadRemoteTemplates(templates);
    }

    public void indexTemplate(TemplateFolder template) {
        String keys = template.getKeys();
        // Each key is trimmed after splitting, so "a | b" indexes the template under "a" and "b";
        // a key listed twice adds the template twice to that key's list.
        TokenHolder keyList = new TokenHolder(keys, "|");
        for (int i = 0; i < keyList.getTokenCount(); i++) {
            String key = keyList.getToken(i).trim();
            putIndex(key, template);
        }
    }

    public void putIndex(String name, TemplateFolder templateObj) {
        List<TemplateFolder> list = templatesByPrefix
            .get(name);
        // The list for a key is created on first use; the same template is not checked for before
        // adding.
        if (list == null) {
            list = new ArrayList<TemplateFolder>(10);
            templatesByPrefix.put(name, list);
        }
        list.add(templateObj);
    }

    /** Given the currently selected key, this method returns a listing of all keys */
    public String buildKeyList(String selectedKey) {
        StringBuffer buffer = new StringBuffer(2048);

        List<String> keys = new ArrayList<String>(20);

        // Keys are copied out of the Hashtable and sorted so that the listing comes out in
        // alphabetical order.
        Enumeration<String> en = templatesByPrefix.keys();
        while (en.hasMoreElements()) {
            keys.add(en.nextElement());
        }
        Collections.sort(keys);

        buffer
            .append(
                unnamed.StringDecoder.decode(""));
        for (int i = 0; i < keys.size(); i++) {
            // The entry equal to selectedKey starts with a different fixed string from the others;
            // every entry writes its key twice between fixed strings.
            if (((String) keys.get(i)).equals(selectedKey)) {
                buffer.append(
                    unnamed.StringDecoder.decode(""))
                    .append((String) keys.get(i)).append(
                        unnamed.StringDecoder.decode(
                            "")).append((String) keys.get(i)).append(
                        unnamed.StringDecoder.decode(
                            ""));
            } else {
                buffer
                    .append(
                        unnamed.StringDecoder.decode(
                            "")).append((String) keys.get(i)).append(
                        unnamed.StringDecoder.decode(
                            "")).append((String) keys.get(i)).append(
                        unnamed.StringDecoder.decode(
                            ""));
            }
        }
        return (buffer.toString());
    }
}
