package com.velronia.sradef.template;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.webservice.SyncherClient;
import com.velronia.sradef.util.SiteTemplates;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/***
 * Maintains in memory information about all the templates
 *
 */

public class TemplateRegistry {

    /********  Constants  ******/
	public static final String USAGE_PAGE = "Usage.htm";
	public static final String SAMPLE_PAGE = "Sample.htm";
	public static final String HEADER_BACKUP = "Header.bak";
	public static final String FOOTER_BACKUP = "Footer.bak";

	public static final String DOWNLOAD_DIR = "dnload/";
	public static final String THUMBNAIL_IMAGE = "TemplateImageTB.jpg";
	public static final String TEMPLATE_IMAGE = "TemplateImage.jpg";
	public static final String HEADER_PAGE = "Header.jsp";
	public static final String META_FILE = "Template.meta";
	public static final String CENTER_BODY_PAGE = "CenterBody.jsp";

	public static final String STYLES_PATH = "resources/styles.css";

	public static final String EXTENDED_STYLES = "extendedStyles.css";
	public static final String FOOTER_PAGE = "Footer.jsp";
	public static final String DEFAULT_BODY = "DefaultBody.jsp";
	public static final String RESOURCES_DIR = "resources/";
	public static final String CENTER_BODY_BACKUP = "CenterBody.bak";
	public static final String RESOURCES_FILE = "TemplateResources.txt";

	/********  Static Variables  ******/
	private static TemplateRegistry instance = null;

	private List<Template> templates = new ArrayList<Template>(100);

	public static final String EMPTY = "";

	private Hashtable<String, List<Template>> tagIndex = new Hashtable<String, List<Template>>(53);

	/**
	 * Singleton
	 */
	public static TemplateRegistry getInstance() {
		if (instance==null)
			instance = new TemplateRegistry();
		return instance;
	}

	/**
	 * Loads the templates when running host based.
	 */
	private void init () {
		if (!StaticConfig.getInstance().isHostBased())
			return;

		SiteTemplates st = SiteTemplates.getInstance();
		if (st.isSetupRequired())
			//	Load templates from the local templates folder
			loadTemplates();
		else
			//	Load templates from the hosting site
			syncRemoteTemplates ();
	}


	/**
	 * Loads template information from the hosting site.
	 */
	private void syncRemoteTemplates() {
		LoggingFW.log(20000, this, StringDecoder.xorDecode(EMPTY));
		SyncherClient sc = new SyncherClient();
		sc.loadRemoteTemplates(templates);
	}

	/**
	 * Returns instance of the template
	 * @param name
	 * @return	Template instance or {@code null} if no template with the specified name exists
	 */
	public Template getTemplateByName (String name) {
		for (int i=0; i<templates.size(); i++)
			if (templates.get(i).getTemplateDir().getName().equals(name))
				return templates.get(i);

		return null;
	}

	/**
	 * Returns groups of templates, e.g. Business, Medical, etc.
	 */
	public List<TemplateGroup> getGroups (){
		ArrayList<TemplateGroup> groups = new ArrayList<TemplateGroup>();
		Hashtable<String, TemplateGroup> hash = new Hashtable<String, TemplateGroup>();

		for (int i=0; i<templates.size(); i++){
			Template t = templates.get(i);
			String group = t.getTemplateDir().getName();
			int idx = group.indexOf('_');							//	Group is the prefix before the first underscore
			if (idx>0){
				group = group.substring(0, idx);
				TemplateGroup tg = hash.get(group);
				if (tg==null){
					tg = new TemplateGroup();
					tg.setName(group);
					tg.setCount(1);
					hash.put(group, tg);
				}
				else
					tg.setCount(tg.getCount()+1);
			}
		}
		groups.addAll(hash.values());
		return groups;
	}

	/**
	 * Returns a list of templates that belong to the specified group.
	 * @param	group	Group name
	 */
	public List<Template> getTemplatesByPrefix (String group) {
		if (group==null || group.trim().length()==0)
			return templates;

		List<Template> matched = new ArrayList<Template>();

		for (int i=0; i<templates.size(); i++){
			Template t = templates.get(i);
			String name = t.getTemplateDir().getName();
			if (name.startsWith(group+"_"))
				matched.add(templates.get(i));
		}

		Collections.sort(matched);

		return matched;
	}

	/**
	 * Add a template to the registry
	 *
	 * @param t	Template instance
	 */
	public void addTemplate (Template t){
		templates.add(t);
		indexByTags(t);
	}

	/**
	 * Removes a template from the registry
	 * @param t	Template
	 */
	public void removeTemplate (Template t){
		templates.remove(t);

		//	Templates are indexed by their tags.
		String tagsStr = t.getMainCategory();

		//	Tags are a VERTICAL BAR ("|") delimited string
		TokenHolder tags = new TokenHolder(tagsStr, "|");

		for (int j=0; j<tags.getTokenCount(); j++){
			String tag = tags.getTokenAt(j).trim();
			List<Template> forATag = tagIndex.get(tag);
			if (forATag != null)
				forATag.remove(t);
			else
				LoggingFW.log(30000, this, new StringBuilder().append(StringDecoder.xorDecode(EMPTY)).append(t.getTemplateDir().getPath()).toString());
		}
	}

	/**
	 * Indexes the template by each of its tags
	 *
	 * @param t	Template instance
	 */
	public void indexByTags (Template t) {
		//	Templates are indexed by their tags.
		String tagsStr = t.getMainCategory();

		//	Tags are a VERTICAL BAR ("|") delimited string
		TokenHolder tags = new TokenHolder(tagsStr, "|");

		for (int j=0; j<tags.getTokenCount(); j++){
			String tag = tags.getTokenAt(j).trim();
			addToTag(tag, t);
		}
	}

	/**
	 * Maps a tag to a template.
	 * @param tag
	 * @param t
	 */
	public void addToTag (String tag, Template t) {
		List<Template> forATag = tagIndex.get(tag);
		if (forATag==null){
			forATag = new ArrayList<Template>(10);
			tagIndex.put(tag, forATag);
		}

		forATag.add(t);
	}

	/**
	 * Returns the templates for the specified tag, limited to the specified group if one is given
	 * @param group
	 * @param tag
	 */
	public List<Template> getTemplatesByTag(String group, String tag) {
		List<Template> forATag = tagIndex.get(tag);
		if (forATag == null)
			forATag = new ArrayList<Template>();

		if (group==null || group.trim().length()==0)
			return forATag;

		List<Template> matched = new ArrayList<Template>();

		for (int i=0; i<forATag.size(); i++){
			Template t = forATag.get(i);
			String name = t.getTemplateDir().getName();
			if (name.startsWith(group+"_"))
				matched.add(forATag.get(i));
		}

		Collections.sort(matched);

		return matched;
	}

	/**
	 * Builds links for all the tags, the current tag being rendered differently.
	 * @param currentTag	Currently selected tag
	 * @return	String containing links for all the tags.
	 */
	public String buildTagLinks (String currentTag) {
		StringBuffer sb = new StringBuffer(2048);

		List<String> tags = new ArrayList<String>(20);
		Enumeration<String> e = tagIndex.keys();
		while (e.hasMoreElements())
			tags.add(e.nextElement());

		Collections.sort(tags);

		sb.append(StringDecoder.xorDecode(EMPTY));
		for (int i=0; i<tags.size(); i++){
			if (tags.getTokenAt(i).equals(currentTag))
				sb.append(StringDecoder.xorDecode(EMPTY)).append(tags.getTokenAt(i)).append(StringDecoder.xorDecode(EMPTY)).append(tags.getTokenAt(i)).append(StringDecoder.xorDecode(EMPTY));
			else
				sb.append(StringDecoder.xorDecode(EMPTY)).append(tags.getTokenAt(i)).append(StringDecoder.xorDecode(EMPTY)).append(tags.getTokenAt(i)).append(StringDecoder.xorDecode(EMPTY));
		}

		return sb.toString();
	}

	/**
	 * Loads all the templates under the templates folder
	 */
	private void loadTemplates (){
		File f = new File ("templates");
		if (!f.exists())
			return;

		File kids[] = f.listFiles ();
		if (kids==null)
			return;

		for (int i=0; i<kids.length; i++){
			if (kids[i].isDirectory()){
				Template t = new Template ();
				boolean ok = t.load(kids[i], true);
				if (ok)
					addTemplate(t);
			}
		}

		//	Sort the templates
		Collections.sort(templates);
	}

	/**
	 * Singleton
	 */
	private TemplateRegistry () {
		init ();
	}

}
