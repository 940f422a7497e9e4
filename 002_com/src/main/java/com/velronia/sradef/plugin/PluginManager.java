/*
 * Finds, unpacks and starts plugins kept under a folder in the server home directory, through one
 * lazily created singleton. loadPlugins first extracts any archives into folders of their own and
 * moves selected extracted files into each plugin's site folder. It then visits each subfolder
 * that has a matching web site in the database. For each such folder it builds a class loader over
 * the folder's archive and reads the folder's XML configuration into the inherited document. Every
 * matching element becomes a RichEntry in the caller's map and a PluginInfo in this manager's
 * list, once its class has loaded and initialized.
 */
package com.velronia.sradef.plugin;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileNameFilter;
import com.velronia.util.FileUtils;
import com.velronia.util.ZipArchive;
import com.velronia.core.util.loader.PluginClassLoader;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.XmlConfigBase;
import com.velronia.embedded.EmbeddedTomcat2;
import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.site.RichEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Loads plugins from the plugins directory.
 */
public class PluginManager extends XmlConfigBase {
	private String pluginsDirectory;
	private static PluginManager instance = null;
	private List<PluginInfo> plugins = new ArrayList<PluginInfo>(10);

	private PluginManager() {
		// The path is the home directory with a decoded suffix appended directly. No separator is
		// inserted here.
		pluginsDirectory = ServerConfig.getInstance().getHomeDirectory()+StringDecoder.decode("");
	}

	public static PluginManager getInstance() {
		if(instance==null) instance = new PluginManager();
		return instance;
	}
	/**
	 * This method looks into the plugins directory and loads plugins. 
	 * @param entries
	 */
	public void loadPlugins(HashMap<String, RichEntry> entries) {
		//-------------------------------------------------------------------------------------------------------
		// Nothing to load when the plugins directory does not exist
		//-------------------------------------------------------------------------------------------------------
		File pluginsDir = new File(pluginsDirectory);
		// A missing directory leaves the caller's map untouched and skips extraction.
		if(!pluginsDir.exists()) return;
		
		//-------------------------------------------------------------------------------------------------------
		// Extract archives found in the plugins directory into folders of their own
		//-------------------------------------------------------------------------------------------------------
		extractArchives(pluginsDir);

		//-------------------------------------------------------------------------------------------------------
		// Go thru all sub directories in the plugins folder and load each one that has a web site
		//-------------------------------------------------------------------------------------------------------
		File[] rootContainers = pluginsDir.listFiles();
		// Archives must be extracted before this listing so that their new folders are included in
		// it.
		for(int i = 0; i<rootContainers.length; i++) {
			File file = rootContainers[i];
			// Plain files, including the archives themselves, are skipped. Only folders can hold
			// plugins.
			if(!file.isDirectory()) continue;
			// A folder whose name has no site in the database is logged and not loaded.
			if(WebSiteManager.getInstance().siteExistsInDb(file.getName())) // Each plugin needs to have an associated web site to make things work. 
				loadPlugin(entries, rootContainers[i]); 
			else LoggingFW.log(20000, this, StringDecoder.decode("")+file.getName()+StringDecoder.decode(""));
		}
	}

	private void loadPlugin(HashMap<String, RichEntry> entries, File libFolder) {
		String archivePath = libFolder.getAbsolutePath() + FileUtils.SEPARATOR
				+ libFolder.getName() + StringDecoder.decode("");
		// The archive must sit inside the folder and be named after it with a decoded suffix. If
		// it is missing, the folder is logged and skipped.
		if (!new File(archivePath).exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+ libFolder.getAbsolutePath() + 
					StringDecoder.decode("") + archivePath + StringDecoder.decode("")
			);
			return;
		}
		// Plugin classes are resolved with the loader that loaded EmbeddedTomcat2 as parent. This
		// lets them see the host application's classes.
		PluginClassLoader pcl = new PluginClassLoader(archivePath,
				EmbeddedTomcat2.class.getClassLoader());

		String confPath = libFolder.getAbsolutePath() + FileUtils.SEPARATOR
				+ StringDecoder.decode("");
		// A folder without a configuration file returns silently, and the class loader just
		// created goes unused.
		if (!new File(confPath).exists()) return;

		// The traversal below reads the inherited document only after loadDocument reports
		// success.
		if (!loadDocument(confPath)) return;

		try {
			Node n;
			NodeList children = document.getDocumentElement().getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				n = children.item(i);
				// Text and comment nodes between elements are skipped.
				if (n.getNodeType() != Node.ELEMENT_NODE) continue;
				Element element = (Element) n;

				// Only elements with this decoded name define plugins. Any other element is
				// ignored.
				if (n.getNodeName().equals(StringDecoder.decode(""))) {
					RichEntry entry = new RichEntry();
					entry.setName(element.getAttribute(""));
					entry.setTitle(element.getAttribute(StringDecoder.decode("")));
					entry.setRank(element.getAttribute(StringDecoder.decode("")));
					entry.setSource(pcl);
					Class<?> pluginClass = null;
					Plugin obj = null;
					PluginInfo info = new PluginInfo();
					try {
						// The entry's name is the fully qualified class name, loaded and resolved
						// through the plugin's own loader.
						pluginClass = pcl.loadClass(entry.getName(), true);
						// If the class is not a Plugin, the cast throws. The inner catch logs
						// this, and the loop goes on with the next element.
						obj = (Plugin) pluginClass.newInstance();
						obj.initialize();
						LoggingFW.log(20000, this, StringDecoder.decode("")+libFolder.getName());
						// Entries are keyed by title, so a later plugin with the same title
						// replaces the earlier one in the map. Both still get a PluginInfo in the
						// list.
						entries.put(entry.getTitle(), entry);
						// The description is the folder name in lower case, for example "Reports"
						// becomes "reports".
						info.setDescription(libFolder.getName().toLowerCase());
						info.setName(entry.getTitle());
						info.setOrder(entry.getRank());
						info.setPlugin(obj);
						plugins.add(info);
					} catch (Exception e1) {
						LoggingFW.log(40000, this, StringDecoder.decode("")+e1.getMessage(), e1);
					}
				}
			}
		} catch (Exception e) {
			// This outer catch covers failures while walking the document, and it logs only the
			// message.
			LoggingFW.log(40000, this, e.getMessage());
		}

	}
	
	/**
	 * Extracts every archive found under pluginsDir into a folder named after the archive and moves
	 * the matching extracted files into the plugin's site folder.
	 * @param pluginsDir
	 */
	private void extractArchives(File pluginsDir) {
		// One filter selects the archives in the plugins folder. The second selects which
		// extracted files are handled afterwards.
		FileNameFilter archiveFilter = new FileNameFilter();
		archiveFilter.addIncludePattern(StringDecoder.decode(""));
		File[] fileArray = pluginsDir.listFiles(archiveFilter);
		FileNameFilter extractedFileFilter = new FileNameFilter();
		extractedFileFilter.addIncludePattern(StringDecoder.decode(""));
		for(int j=0;j<fileArray.length;j++) {
			// The target folder is the archive name without its four character extension
			String targetFolder = pluginsDir.getAbsolutePath()+FileUtils.SEPARATOR+fileArray[j].getName().substring(0, fileArray[j].getName().length()-4)+FileUtils.SEPARATOR;
			File targetFolderFile = new File(targetFolder);
			// An existing folder is reused, so extraction writes over files already in it.
			if(!targetFolderFile.exists()) targetFolderFile.mkdirs();
			
			try {
				LoggingFW.log(20000, this, StringDecoder.decode("")+fileArray[j].getName());
				// A failed extraction throws ErrorCodeException, which is logged at the catch
				// below. Files extracted before the failure stay in place, and the next archive is
				// still processed.
				ZipArchive.extractAll(fileArray[j].getAbsolutePath(), targetFolder);
				String target1 = fileArray[j].getName().substring(0, fileArray[j].getName().length()-4);
				File[] extractedFiles = new File(targetFolder).listFiles(extractedFileFilter);
				for(int i=0;i<extractedFiles.length;i++) {
					// The destination lies in the site folder that WebSiteManager derives from the
					// archive's base name, plus the extracted file's own name.
					String target2 = ""+WebSiteManager.getInstance().prefixPath(target1)+FileUtils.SEPARATOR+extractedFiles[i].getName();
					File tf = new File(target2);
					if(extractedFiles[i].getName().startsWith(StringDecoder.decode(""))) {
						// Replace any existing copy in the site folder
						tf.delete();
						extractedFiles[i].renameTo(tf);
					} else {
						// Any other extracted file is deleted
						LoggingFW.log(30000, this, StringDecoder.decode("")+extractedFiles[i]+StringDecoder.decode(""));
						// Matched files without the prefix are removed. Files the filter does not
						// match are neither moved nor deleted.
						extractedFiles[i].delete();
					}

				}
			} catch (ErrorCodeException e1) {
				LoggingFW.log(40000, this, e1.getMessage(), e1);
			}
		}
		
	}
}
