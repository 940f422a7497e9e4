package com.velronia.sradef.template;

import com.velronia.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.dump.DefinitionSync;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Responsible for maintaining in memory list of all the templates available to
 * the system at runtime.
 */
public class TemplateRegistry {
	public static final String RESOURCES_DIR = "resources/";
	public static final String STYLES_CSS = "resources/styles.css";

	public static final String EMPTY = "";
	public static final String DOWNLOAD_DIR = "dnload/";
	public static final String TEMPLATES_DIR = "templates";

	// layout files of the website like Header.jsp and Footer.jsp
	public static final String CENTER_BODY = "CenterBody.jsp";
	public static final String HEADER_JSP = "Header.jsp";
	public static final String FOOTER_JSP = "Footer.jsp";

	public static final String USAGE_PAGE = "Usage.htm";

	public static final String CENTER_BODY_BACKUP = "CenterBody.bak";
	public static final String HEADER_BACKUP = "Header.bak";
	public static final String FOOTER_BACKUP = "Footer.bak";

	public static final String TEMPLATE_IMAGE = "TemplateImage.jpg";
	public static final String TEMPLATE_IMAGE_THUMB = "TemplateImageTB.jpg";

	public static final String DEFAULT_BODY = "DefaultBody.jsp";
	public static final String EXTENDED_STYLES = "extendedStyles.css";
	public static final String TEMPLATE_RESOURCES = "TemplateResources.txt";
	public static final String TEMPLATE_META = "Template.meta";

	// Hashtable used to index the templates by category
	private Hashtable<String, List<Template>> index;
	private List<Template> entries = new ArrayList<Template>(100); // all
																	// template
																	// entries
																	// available
																	// in the
																	// system

	private static TemplateRegistry instance = null; // singleton

	// Constructor
	private TemplateRegistry() {
		index = new Hashtable<String, List<Template>>(53);
		initialize();
	}

	/*
	 * Add the template to the list keyed on category....
	 */
	public void addToIndex(String key, Template t) {
		List<Template> v = index.get(key);
		if (v == null) {
			v = new ArrayList<Template>(10);
			index.put(key, v);
		}
		v.add(t);
	}

	public void add(Template t) {
		entries.add(t);
		indexTemplate(t);
	}

	private void saveTemplates() {
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		DefinitionSync ds = new DefinitionSync();
		ds.loadDefinitionFiles(entries);
	}

	public static TemplateRegistry getInstance() {
		if (instance == null)
			instance = new TemplateRegistry();
		return instance;
	}

	/*
	 * Loads every subdirectory of the "templates" directory as a template...
	 */

	private void loadTemplates() {
		// Build an entry for each template available
		File f = new File(TEMPLATES_DIR);
		if (f.exists() == false)
			return;
		File ff[] = f.listFiles();
		if (ff == null)
			return;
		for (int i = 0; i < ff.length; i++) {
			if (ff[i].isDirectory()) {
				Template tmp = new Template();
				if (tmp.loadFromFolder(ff[i], true) == false)
					continue;
				add(tmp);
			}
		}
		Collections.sort(entries);
	}

	public void remove(Template t) {
		entries.remove(t);
		
		String cat = t.getMainCategory();
		
		Tokenizer tk = new Tokenizer(cat, StringDecoder.decode(""));
		
		for (int j = 0; j < tk.countTokens(); j++) {
			String key = tk.getToken(j);
			key = key.trim();
			List<Template> v = index.get(key); // this category
			if (v != null) {
				v.remove(t);
			} else
				LoggingFW.log(30000, this, StringDecoder.decode("") + t.getFolder().getPath());
		}
	}

	/*
	 * Index this template based on its category...
	 */
	public void indexTemplate(Template t) {
		
		String cat = t.getMainCategory();
		
		Tokenizer tk = new Tokenizer(cat, StringDecoder.decode(""));
		
		for (int j = 0; j < tk.countTokens(); j++) {
			String key = tk.getToken(j);
			key = key.trim();
			addToIndex(key, t);
		}
	}

	/*
	 * Finds templates within a key and then the ones that start with the
	 * specified prefix
	 */
	public List<Template> findInKeyByPrefix(String prefix, String key) {
		List<Template> v = (List<Template>) index.get(key);
		if (v == null)
			v = new ArrayList<Template>();
		if (prefix == null || prefix.trim().length() == 0)
			return v;
		List<Template> result = new ArrayList<Template>();

		for (int i = 0; i < v.size(); i++) {
			if ((v.get(i)).getFolder().getName()
					.startsWith(prefix + "_"))
				result.add((v.get(i)));
		}
		Collections.sort(result);
		return result;
	}

	/*
	 * Returns all templates if prefix is empty, else returns templates that
	 * start with the given prefix.
	 */
	public List<Template> findByPrefix(String prefix) {
		if (prefix == null || prefix.trim().length() == 0)
			return entries;
		List<Template> result = new ArrayList<Template>();

		for (int i = 0; i < entries.size(); i++) {
			if ((entries.get(i)).getFolder().getName()
					.startsWith(prefix + "_"))
				result.add((entries.get(i)));
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * Returns the prefixes in use with the number of templates for each
	 */
	public List<PrefixCount> getPrefixCounts() {
		List<PrefixCount> result = new ArrayList<PrefixCount>();
		Hashtable<String, PrefixCount> h = new Hashtable<String, PrefixCount>();

		for (int i = 0; i < entries.size(); i++) {
			String folderName = (entries.get(i)).getFolder().getName();
			int idx = folderName.indexOf('_');
			if (idx > 0) {
				String prefix = folderName.substring(0, idx);
				PrefixCount pc = (PrefixCount) h.get(prefix);
				if (pc == null) {
					pc = new PrefixCount();
					pc.setName(prefix);
					pc.setCount(1);
					h.put(prefix, pc);
				} else
					pc.setCount(pc.getCount() + 1);
			}
		}
		result.addAll(h.values());
		return result;
	}

	/*
	 * Builds a menu from the sorted index keys
	 */
	public String buildIndexHtml(String selectedTerm) {
		StringBuffer topMenu = new StringBuffer(2048);
		List<String> v = new ArrayList<String>(20);
		Enumeration<String> keys = index.keys();

		while (keys.hasMoreElements()) {
			v.add(keys.nextElement());
		}
		Collections.sort(v);

		// Build Menu based on the keys...
		topMenu.append(StringDecoder.decode(""));
		for (int i = 0; i < v.size(); i++) {
			if (((String) v.get(i)).equals(selectedTerm))
				topMenu.append(StringDecoder.decode("")).append((String) v.get(i))
						.append(StringDecoder.decode("")).append((String) v.get(i))
						.append(StringDecoder.decode(""));
			else
				topMenu.append(StringDecoder.decode("")).append((String) v.get(i))
						.append(StringDecoder.decode("")).append((String) v.get(i))
						.append(StringDecoder.decode(""));
		}
		return topMenu.toString();
	}

	/**
	 * Called during initialization of singleton
	 */
	private void initialize() {
		if (ServerConfig.getInstance().isSslEnabled() == false) {
			return;
		}
		
		if (WebSiteManager.getInstance().isNoSiteConfigured() == true) {
			loadTemplates();
		} else
			saveTemplates();
	}

	/**
	 * Finds a template with the specified name
	 */
	public Template findByName(String temp) {
		for (int i = 0; i < entries.size(); i++) {
			if ((entries.get(i)).getFolder().getName().equals(temp))
				return ((Template) entries.get(i));
		}
		return null;
	}
}
