/*
 * Finds and starts plugins kept in a folder under the configured data folder. loadPlugins first
 * unpacks archives there, then visits each subfolder that SiteTemplates knows as a site.
 * loadPlugin reads that subfolder's XML config through the inherited readConfigFile, loads each
 * listed class with a SourceClassLoader and calls initialize. Each started plugin is recorded both
 * in the caller's map and in this loader's entries list. One shared instance is created lazily by
 * getInstance.
 */
package com.velronia.sradef.plugin;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.ArchiveUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.classloader.SourceClassLoader;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.context.TomcatLauncher;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.settings.ServiceRecord;
import com.velronia.sradef.util.SiteTemplates;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PluginLoader extends XmlConfigFile {

	private static PluginLoader instance = null;
	
	/**
	 * Every plugin started by any loadPlugins call; the shown code only appends to it.
	 */
	private List<PluginEntry> entries;
	
	private PluginLoader() {
		entries = new ArrayList<PluginEntry>(10);
	}
	
	/**
	 * Resolved once, when the singleton is constructed.
	 */
	private String pluginFolder = StaticConfig.getInstance().getDataFolder() + unnamed.F.c("");
	

	public void loadPlugins(HashMap<String, ServiceRecord> plugins) {
		
		File folder = new File(pluginFolder);
		if (!folder.exists())
			return;
		
		// Extraction runs before the listing so that folders unpacked from archives are loaded in
		// the same pass.
		extractArchives(folder);
		
		File[] dirs = folder.listFiles();
		
		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i].isDirectory()) {
				// Folders not named after an existing site are logged at level 20000 and skipped.
				if (SiteTemplates.getInstance().siteExists(dirs[i].getName())) {
					loadPlugin(plugins, dirs[i]);
				} else {
					LoggingFW.log(20000, this, 
							unnamed.F.c("") + dirs[i].getName() + unnamed.F.c(""));
				}
			}
		}
	}
	
	
	private void loadPlugin(HashMap<String, ServiceRecord> plugins, File dir) {

		// Built from the folder path, a separator, the folder name and a fixed suffix; if that
		// path is missing, nothing from this folder is loaded.
		String classPath = dir.getAbsolutePath() + CommonUtil.SEPARATOR + dir.getName() + unnamed.F.c("");

		if (! (new File(classPath).exists())) {
			LoggingFW.log(40000, this, 
					unnamed.F.c("") + dir.getAbsolutePath() + unnamed.F.c("") + classPath + unnamed.F.c(""));
			return;
		}
		
		// Classes the plugin code refers to can be resolved through the launcher's class loader.
		ClassLoader parent = TomcatLauncher.class.getClassLoader();
		
		SourceClassLoader sourceLoader = new SourceClassLoader(classPath, parent);
		
		// See if there is a valid config file in this folder
		String fileName = dir.getAbsolutePath() + CommonUtil.SEPARATOR + unnamed.F.c("");
		if (! (new File(fileName).exists()) ) {
			// This folder does not have a valid config file, then skip it
			return;
		}
		
		// File exists, try to read it.
		if (! readConfigFile(fileName))
			return;	// Couldn't read the config file.
		
		
		try {
			Element   root		= document.getDocumentElement();
			//---------------------------------------------------------
			// Start reading the attributes from config files
			//---------------------------------------------------------
			NodeList children = root.getChildNodes();
			
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					Element   element	= (Element) child; // Element is also a node
					String	nodeName = child.getNodeName(); 
					
					// Each matching child element describes one plugin: label is the class name,
					// description the plugin name and map key, count the priority.
					if ( nodeName.equals(unnamed.F.c(""))) {
						
						ServiceRecord servRec = new ServiceRecord();
						servRec.setLabel( element.getAttribute(""));
						servRec.setDescription( element.getAttribute(unnamed.F.c("")));
						servRec.setCount( element.getAttribute(unnamed.F.c("")));
						servRec.setConfig(sourceLoader);
						

						PluginEntry pluginEntry = null;
						Class<?> pluginClass = null;
						try {
							pluginClass = sourceLoader.loadClass(servRec.getLabel(), true);
							
							// initialize runs before registration, so if construction or
							// initialize throws, neither the map nor entries changes and the catch
							// skips only this element.
							Plugin pluginInstance = (Plugin)pluginClass.newInstance();
							pluginInstance.initialize();
							LoggingFW.log(20000, this, unnamed.F.c("") + dir.getName());
							
							// A later plugin with the same description replaces the earlier map
							// value, while entries keeps both.
							plugins.put(servRec.getDescription(), servRec);
							
							pluginEntry = new PluginEntry();
							pluginEntry.setFolderName(dir.getName().toLowerCase());
							pluginEntry.setPluginName(servRec.getDescription());
							pluginEntry.setPriority( servRec.getCount());
							pluginEntry.setPlugin(pluginInstance);
							
							entries.add(pluginEntry);
							
						} catch (Exception e) {
							LoggingFW.log(40000, this, unnamed.F.c("") + e.getMessage(), e);
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors outside the per-element try log only the message and end this folder.
			LoggingFW.log(40000, this, e.getMessage());
		}
	}
	
	
	/** 
	 * Singleton access to this class
	 */
	public static PluginLoader getInstance() {
		if (instance == null)
			instance = new PluginLoader();
		return instance;
	}
	
	
	/** Extract the matching archives in the given folder, each into a folder named after the archive */
	private void extractArchives(File source) {
		PatternFileFilter filter = new PatternFileFilter();
		filter.addInclude(unnamed.F.c(""));
		
		File[] archives = source.listFiles(filter);
		
		PatternFileFilter filter2 = new PatternFileFilter();
		filter2.addInclude(unnamed.F.c(""));

		
		// Extract each archive in its own folder.
		for (int i = 0; i < archives.length; i++) {
			// Drops the last four characters of the archive name: an 8-character name gives a
			// 4-character folder name, created under the source folder if absent.
			String name = archives[i].getName().substring(0, archives[i].getName().length() - 4);
			String dir = source.getAbsolutePath() + CommonUtil.SEPARATOR + name + CommonUtil.SEPARATOR;
			
			File existingFolder = new File(dir);
			if (!existingFolder.exists()) {
				existingFolder.mkdirs();
			}
			
			try {
				LoggingFW.log(20000, this, unnamed.F.c("") + archives[i].getName());
				ArchiveUtils.unzipAll(archives[i].getAbsolutePath(), dir);
				
				// Move the matching extracted files, delete the others
				File[] extractedFiles = new File(dir).listFiles(filter2);
				for (int j = 0; j < extractedFiles.length; j++) {
					String targetName = "" + SiteTemplates.getInstance().toPathSegment(name) + CommonUtil.SEPARATOR
							+ extractedFiles[j].getName();
					File target = new File(targetName);
					
					// Matching files are moved to a path derived from the archive name; the old
					// target is deleted first because File.renameTo can fail if the target exists.
					// Other files are logged and deleted.
					if (extractedFiles[j].getName().startsWith(unnamed.F.c(""))) {
						target.delete();
						extractedFiles[j].renameTo(target);
					} else {
						LoggingFW.log(30000, this, unnamed.F.c("") + extractedFiles[j] + unnamed.F.c(""));
						extractedFiles[j].delete();
					}
				}
				
			} catch (VelroniaException e) {
				// A failed extraction is logged and the loop goes on with the next archive.
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}
	
}
