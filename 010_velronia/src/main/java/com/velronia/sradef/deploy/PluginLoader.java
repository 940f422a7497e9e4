/*
 * Finds plug-ins under a folder derived from the configured data folder, unpacks any archives
 * there, and loads one plug-in JAR per subfolder whose name matches an existing site. For each
 * plug-in, the XML config is parsed and each matching element names a class. That class is loaded
 * through the plug-in's own JarClassLoader, created and initialised, then recorded both in the
 * caller's registry map and in this loader's list of PluginEntry objects. loadPlugins is the entry
 * point, and it runs unpackArchives before the folder scan so that freshly extracted folders are
 * included.
 */
package com.velronia.sradef.deploy;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.loader.JarClassLoader;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.embedded.TomcatLauncher;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.newsite.ResourceEntry;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Loads the plug-ins installed under the data folder
 */
public class PluginLoader extends XmlConfigFile {

	/**
	 * The plug-in root path, fixed once when the single instance is built.
	 */
	private String dataFolder;
	private List<PluginEntry> plugins;
	
	private static PluginLoader instance = null;
	
	private PluginLoader() {
		dataFolder = StaticConfig.getInstance().getDataFolder()+StringDecoder.decode("");
		
		plugins = new ArrayList<PluginEntry>(10);
	}
	
	/**
	 * Extracts archives found in the plug-in folder and moves their files into place
	 * @param pluginsRootDir
	 */
	private void unpackArchives(File pluginsRootDir) {
			
		FileFilterRules r1 = new FileFilterRules();
		r1.addInclude(StringDecoder.decode(""));
		File zipFiles[] = pluginsRootDir.listFiles(r1);
			
		FileFilterRules r2 = new FileFilterRules();
		r2.addInclude(StringDecoder.decode(""));
			
		for (int ix=0; ix < zipFiles.length; ix++) {
			
			// Drops the last four characters of the archive name, so shop.zip gives shop, which
			// names both the extraction folder and the site prefix used below.
			String s = zipFiles[ix].getName().substring(0,zipFiles[ix].getName().length() - 4);
			String dst = pluginsRootDir.getAbsolutePath() +  FileUtil.SEPARATOR + s + FileUtil.SEPARATOR;
			File f = new File(dst);
			
			if (!f.exists()) {
				f.mkdirs();
			}
			
			try {
				LoggingFW.log(20000, this, (new StringBuilder(StringDecoder.decode("")).append(zipFiles[ix].getName()).toString()));
				ZipArchiver.extractZipFileAll(zipFiles[ix].getAbsolutePath(), dst);
				
				File extractedFiles[] = (new File(dst)).listFiles(r2);
				
				// Move matching files into the site's folder and delete the rest
				for (int jx=0; jx<extractedFiles.length; jx++) {
					
					StringBuilder path = new StringBuilder("").append(SiteManager.getInstance().withPrefix(s)).append(FileUtil.SEPARATOR).append(extractedFiles[jx].getName());

					File f2 = new File(path.toString());

					if (extractedFiles[jx].getName().startsWith(StringDecoder.decode(""))) {
						// Removes any existing target first, since File.renameTo may fail when the
						// destination already exists.
						f2.delete();
						extractedFiles[jx].renameTo(f2);
					} else {
						LoggingFW.log(30000, this, (new StringBuilder(StringDecoder.decode("")).append(extractedFiles[jx]).append(StringDecoder.decode("")).toString()));
						extractedFiles[jx].delete();
					}
				}
				
			} catch (VelroniaException e) {
				// A failed extraction is logged and the loop goes on to the next archive.
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
				
		}
	}
	
	public void loadPlugins(HashMap<String, ResourceEntry> pluginsReg) {
		
		File pluginsRootDir = new File(dataFolder);
		// With no plug-in folder there is nothing to load, and the call returns without logging.
		if (!pluginsRootDir .exists()) {
			return;
		}
		
		unpackArchives(pluginsRootDir);
		
		File pluginStorageFolders[] = pluginsRootDir.listFiles();
		
		for (int ix=0; ix < pluginStorageFolders.length; ix++) {
			
			File sub = pluginStorageFolders[ix];
			if (sub.isDirectory()) {
				// Load the plug-in only if a site with the folder's name exists
				if (SiteManager.getInstance().siteExists(sub.getName())) {
					loadPlugin(pluginsReg, pluginStorageFolders[ix]);
				} else {
					LoggingFW.log(20000, this, (new StringBuilder(StringDecoder.decode("")).append(sub.getName()).append(StringDecoder.decode("")).toString()));
				}
			}
		}
	}

	public static PluginLoader getInstance() {
		if (instance == null) {
			instance = new PluginLoader();
		}
		
		return instance;
	}
	
	private void loadPlugin(HashMap<String, ResourceEntry> pluginsReg, File dir) {
		
		// The JAR is expected inside the folder, named after the folder plus a decoded suffix.
		String jar = dir.getAbsolutePath() + FileUtil.SEPARATOR + dir.getName() + StringDecoder.decode("");
	
		File f = new File(jar);
		if (!f.exists()) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(dir.getAbsolutePath()).append(StringDecoder.decode("")).append(jar).append(StringDecoder.decode("")).toString());
			return;
		}
		
		// Load classes from the plug-in JAR
		JarClassLoader cl = 
			new JarClassLoader(jar, TomcatLauncher.class.getClassLoader());
		
		// The config path is the folder plus a decoded file name; a missing config ends loading
		// silently, while a missing JAR is logged.
		String cfg = dir.getAbsolutePath() + FileUtil.SEPARATOR + StringDecoder.decode("");
		f = new File(cfg);
		if (!f.exists()) {
			return;
		}
		
		// Read the plug-in's configuration file
		if (!readConfigFile(cfg)) {
			// The loop below reads the inherited document, so it runs only when readConfigFile
			// reports success.
			return;
		}
		
		try {
		
			NodeList servicesNodes = document.getDocumentElement().getChildNodes();
			
			// Walks only the direct children of the root element; non-element nodes fail the type
			// check and are skipped.
			for (int ix=0; ix<servicesNodes.getLength(); ix++) {
				
				Node servicesNode = servicesNodes.item(ix);
				
				if (servicesNode.getNodeType() == Node.ELEMENT_NODE) {	
					Element servicesElement = (Element) servicesNode;
					
					if (servicesNode.getNodeName().equals(StringDecoder.decode(""))) {
	
						ResourceEntry re = new ResourceEntry();
						re.setKey(servicesElement.getAttribute(""));
						re.setName(servicesElement.getAttribute(StringDecoder.decode("")));
						re.setIndexFromText(servicesElement.getAttribute(StringDecoder.decode("")));
						re.setMetadata(cl);
					
						Plugin startupPlugin = null;	
						PluginEntry pe = new PluginEntry();
						
						try {
							// Loads and initialises the class named by the entry key through the
							// plug-in's own loader, whose parent is the class loader of
							// TomcatLauncher.
							Class plugClass = cl.loadClass(re.getKey(), true);
							
							// Needs an accessible no-argument constructor. If this line or init
							// fails, the entry is skipped and the registry map is left unchanged.
							startupPlugin = (Plugin)plugClass.newInstance();
							startupPlugin.init(); 
							LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode(""))
										.append(dir.getName()).toString());

							// HashMap.put replaces any earlier entry with the same name, so the
							// plug-in loaded later wins a name clash.
							pluginsReg.put(re.getName(), re);
							
							pe.setDescription(dir.getName().toLowerCase());
							pe.setName(re.getName());
							pe.setPriority(re.getIndex());
							pe.setHandler(startupPlugin);
							// Entries are appended in config order and folder-scan order; nothing
							// here sorts them by priority.
							plugins.add(pe);
							
						} catch (Exception ie) {
							// Catching the error for each entry lets the other entries in the same
							// config still load.
							LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
									.append(ie.getMessage()).toString(), ie);
						}
					}
				}
			}
			
		} catch (Exception e) {
			// Any other failure while walking the document stops loading this plug-in and is
			// logged without the stack trace.
			LoggingFW.log(40000, this, e.getMessage());
		}
	}
}
