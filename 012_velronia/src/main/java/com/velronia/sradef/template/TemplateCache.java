package com.velronia.sradef.template;

import com.velronia.commons.util.DelimitedList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.remote.TemplateListSyncer;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * This class maintains a cache of templates, indexed by name and by category.
 */

public final class TemplateCache 
{
	/**
	 * Created lazily by getInstance; stays null until the first call.
	 */
	private static TemplateCache instance = null;

	private List templates	       	= new ArrayList (100);
	private Hashtable categories	= new Hashtable (53); 
	
	/**
	 * Private constructor for singleton pattern. 
	 */
	private TemplateCache ()
	{
	    StaticConfig config = StaticConfig.getInstance();
	    
	    // Templates are loaded only in host-based mode; otherwise both the list and the category
	    // index stay empty.
	    if (config.isHostBased ())
	    {
	        SiteManager.getInstance();
	        // A standalone site reads templates from the local "templates" directory; any other
	        // site gets its list from a remote site.
	        if (SiteManager.isStandalone())
	        {
	            loadTemplates();
	            return;
	        }
	        
	        LoggingFW.log(20000, this, "Will load templates from remote site.");
	        
	        // Fetch the template list from a remote site
	        
	        TemplateListSyncer ptls = new TemplateListSyncer ();
	        // The syncer fills the internal list directly. indexTemplate is private, so these
	        // entries are never added to the category index.
	        ptls.fetchTemplateList (templates);
	    }
	}
	
	/**
	 * Implements the singleton pattern. 
	 * @return TemplateCache
	 */
	public static TemplateCache getInstance()
	{
		if (instance == null)
		{
			instance = new TemplateCache ();
		}
		return instance;
	}
	
	/**
	 * Add a template to the various indexes that need to be updated. It is 
	 * the indexes within this class that makes templates searchable.
	 */
	private void indexTemplate (Template template)
	{
		templates.add (template);
		
		String mainCategory = template.getMainCategory();
		// A main category may name several categories separated by "|". For example, "Business |
		// Blog" is indexed under "Business" and under "Blog". Trimming makes surrounding spaces
		// irrelevant.
		DelimitedList dl = new DelimitedList (mainCategory, "|");
		for (int i = 0; i < dl.size(); i++)
		{
			String category = dl.get(i).trim();
			List templateCategory = (List) categories.get (category);
			if (templateCategory == null)
			{
				templateCategory = new ArrayList (10);
				categories.put (category, templateCategory);
			}
			templateCategory.add (template);
		}
	}
	
	/**
	 * Converts the category hash table into a a set of <option></option> tags.
	 * @param selectedOption The option that is selected and needs to be 
	 * highlighted in the output
	 * @return String
	 */
	public final String buildCategoryOptions (String selectedOption)
	{
		StringBuffer stringbuf = new StringBuffer (2048);
		List list = new ArrayList (20);
		for (Enumeration en = categories.keys(); en.hasMoreElements();)
		{
			list.add ((String) en.nextElement());
		}
		
		// Hashtable keys come back in no fixed order, so they are sorted to keep the drop-down
		// alphabetical.
		Collections.sort (list);
		
		// The ALL_CATEGORIES option always comes first and is never marked selected.
		stringbuf.append ("<option value='ALL_CATEGORIES'>All categories</option>");
		for (int i = 0; i < list.size(); i++)
		{
		    // The match is exact and case sensitive. A null selectedOption selects nothing.
		    if (((String) list.get (i)).equals (selectedOption))
		    {
		        stringbuf.append ("<option value='").append ((String) list.get(i)).append ("' selected >").append ((String) list.get (i)).append ("</option>");
		    }
		    else
		    {
		        stringbuf.append ("<option value='").append ((String) list.get(i)).append ("'>").append ((String) list.get (i)).append ("</option>");
		    }
		}
		
		return stringbuf.toString();
	}

	/**
	 * Searches for templates that begin with a given prefix and returns the 
	 * list of templates or all templates if the prefix is null. 
	 * Note that the lookup is essentially a linear search. The assumption is 
	 * that templates are a limited set. 
	 * 
	 * @param prefix Prefix to search for. 
	 * @return List of template that begin with the prefix
	 */
	public final List findTemplatesByPrefix (String prefix)
	{
		// A blank prefix returns the internal list itself, so changes made by the caller alter the
		// cache.
		if (prefix == null || prefix.trim().length() == 0)
		{
			return templates;
		}
		
		List templatesWithPrefix = new ArrayList ();
		for (int i = 0; i < templates.size(); i++)
		{
			String templateName = ((Template) templates.get (i)).getDirectory().getName();
			// The underscore is part of the match. Prefix "biz" matches "biz_blue" but not "bizzy"
			// or "biz".
			if (templateName.startsWith (prefix + "_"))
			{
				templatesWithPrefix.add ((Template) templates.get (i));
			}
		}
		
		Collections.sort (templatesWithPrefix);
		
		return templatesWithPrefix;
	}

	public final List findTemplatesInCategory (String prefix, String category)
	{
		// An unknown category gives an empty list rather than null.
		List middleLayer = (List) categories.get (category);
		if (middleLayer == null)
		{
			middleLayer = new ArrayList();
		}
		
		if (prefix == null || prefix.trim().length() == 0)
		{
			// This returns the category's own list, in load order and unsorted.
			return middleLayer;
		}
		
		List templatesWithPrefix = new ArrayList ();
		for (int i = 0; i < middleLayer.size(); i++)
		{
			String templateName = ((Template) middleLayer.get (i)).getDirectory().getName();
			if (templateName.startsWith (prefix + "_"))
			{
				templatesWithPrefix.add ((Template) middleLayer.get (i));
			}
		}
		
		Collections.sort (templatesWithPrefix);
		
		return templatesWithPrefix;
	}

	/**
	 * Searched for a template with a given name and returns it. Null is 
	 * returned if the name cannot be found.
	 * Note that the lookup is essentially a linear search.
	 * 
	 * @param name Name of the template to search for. 
	 * @return Template
	 */
	public final Template findTemplateByName (String name)
	{
		for (int i = 0; i < templates.size(); i++)
		{
			// The first exact, case-sensitive match on the directory name wins.
			if (((Template) templates.get (i)).getDirectory().getName().equals (name))
			{
				return (Template) templates.get (i);
			}
		}
		return null;
	}

	/**
	 * Load the templates from disk.
	 */
	private void loadTemplates()
	{
		File dir = new File ("templates");
		// A missing "templates" directory leaves the cache empty.
		if (dir.exists() == false) return;
		
		File[] fileList = dir.listFiles();
		// listFiles returns null if the directory cannot be read.
		if (fileList == null) return;
		
		for (int i = 0; i < fileList.length; i++)
		{
			if (fileList[i].isDirectory())
			{
				Template template = new Template();
				// Only subdirectories that load successfully are indexed; plain files are ignored.
				if (template.loadTemplate (fileList[i], true))
				{
					indexTemplate (template);
				}				
			}
		}
		
		// Sorting after everything is indexed orders the flat list only. Category lists keep
		// directory-listing order.
		Collections.sort (templates);
	}
	
	/**
	 * Remove a template from the various indexes. 
	 */
	public final void removeTemplate (Template template)
	{
		// Categories must be split and trimmed exactly as in indexTemplate, or the same keys will
		// not be found.
		templates.remove (template);
		
		String mainCategory = template.getMainCategory();
		DelimitedList dl = new DelimitedList (mainCategory, "|");
		for (int i = 0; i < dl.size(); i++)
		{
			String category = dl.get(i).trim();
			List templateCategory = (List) categories.get (category);
			// An emptied category list stays in the table, so the category still appears in
			// buildCategoryOptions.
			if (templateCategory != null)
			{
				templateCategory.remove (template);
			}
			else
			{
				LoggingFW.log (30000, this, "Wanted to remove a template, but apparently it was NEVER added to the templateCategory hash table. Template name: " + template.getDirectory().getPath());
			}
		}
	}
}
