/*
 * Singleton that installs site plugins from a data folder. loadPlugins first unpacks matching
 * archives there, then treats each subfolder named after an existing site as a plugin folder. For
 * each, loadPlugin needs a jar named after the folder and a config XML; it builds a class loader
 * over the jar, then instantiates and starts each configured class as a Lifecycle and records it
 * in the caller's items map and the plugins list. Failures are logged per archive, folder or
 * class, and loading goes on.
 */
package com.velronia.sradef.manager;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.PrefixFilter;
import com.velronia.commons.util.ZipUtils;
import com.velronia.commons.util.classloader.ArchiveClassLoader;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfigDocument;
import com.velronia.embedded.TomcatServer;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.draft.Item;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class PluginLoader extends XmlConfigDocument {

	private static PluginLoader instance = null;
	private String dataFolder = new StringBuilder(String.valueOf(StaticConfig.getInstance().getDataFolder())).append(StringDecoder.decode("")).toString();
	private List<LoadedPlugin> plugins = new ArrayList<LoadedPlugin>(10);

	private void loadPlugin(HashMap<String, Item> items, File file) {

		// The jar sits inside the folder and shares its name: folder /d/site1 gives /d/site1/site1
		// plus the decoded suffix.
		String jarName = new StringBuilder(String.valueOf(file.getAbsolutePath())).append(FileUtils.FILE_SEPARATOR).append(file.getName()).append(StringDecoder.decode("")).toString();

		if (!new File(jarName).exists()) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(file.getAbsolutePath()).append(StringDecoder.decode("")).append(jarName).append(StringDecoder.decode("")).toString());
			return;
		}

		// The loader that loaded TomcatServer is passed as parent; this loader is also stored on
		// each Item so callers can reach the plugin's classes.
		ArchiveClassLoader arChiveClassLoader = new ArchiveClassLoader(jarName, TomcatServer.class.getClassLoader());

		String configFileName = new StringBuilder(String.valueOf(file.getAbsolutePath())).append(FileUtils.FILE_SEPARATOR).append(StringDecoder.decode("")).toString();

		if (!new File(configFileName).exists()) {
			return;
		}

		if (!readConfigFile(configFileName)) {
			return;
		}

		try {
			NodeList nl = document.getDocumentElement().getChildNodes();

			int i = 0;
			while (i < nl.getLength()) {
				Node node;
				if ((node = nl.item(i)).getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) node;

					if (node.getNodeName().equals(StringDecoder.decode(""))) {

						Item q = new Item();
						q.setLabel(el.getAttribute(""));
						q.setText(el.getAttribute(StringDecoder.decode("")));
						q.setValueFromText(el.getAttribute(StringDecoder.decode("")));
						q.setResult(arChiveClassLoader);

						Object obj = null;
						LoadedPlugin entry = new LoadedPlugin();

						try { 
							 // The second argument asks the loader to resolve the class; the class
							 // needs a public no-argument constructor and must implement
							 // Lifecycle.
							 Class cls = arChiveClassLoader.loadClass(q.getLabel(), true);
							 
							 Lifecycle LifecycleObj = (Lifecycle) cls.newInstance();
							 // start runs before anything is recorded, so a plugin whose start
							 // throws is left out of items and plugins.
							 LifecycleObj.start();
							 
							 LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(file.getName()).toString() );

							// Keyed by Item text; the same text from another folder replaces the
							// earlier Item in the map while plugins keeps both.
							items.put(q.getText(), q);
							
							entry.setFolder(file.getName().toLowerCase());
							entry.setClassName(q.getText());
							entry.setOrder(q.getValue());
							entry.setPlugin(LifecycleObj);

							plugins.add(entry);

						} catch (Exception e) {
							LoggingFW.log(40000, this,
									new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString(),
									e);
						}
					}
				}
				i++;
			}
			return;
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return;
	}

	public static PluginLoader getInstance() {
		if ( instance == null )
			instance = new PluginLoader();
		return instance;
	}

	/**
	 * Does nothing when the data folder is absent. Extraction runs first so folders just unpacked
	 * are scanned in the same call; plain files are ignored and folders with no matching site are
	 * only logged.
	 */
	public void loadPlugins(HashMap<String, Item> items) {
		File file;
		if (!(file = new File(dataFolder)).exists()) {
			return;
		}

		extractPlugins(file);

		File[] child = file.listFiles();

		int i = 0;
		while (i < child.length) {
			File dir;
			if ((dir = child[i]).isDirectory()) {
				if ( SiteManager.getInstance().siteExists(dir.getName()) ) {
					loadPlugin(items, child[i]);
				} else {
					LoggingFW.log( 20000, this, new StringBuilder( StringDecoder.decode("") ).append( dir.getName() ).append( StringDecoder.decode("") ).toString() );
				}
			}
			i++;
		}
	}

	private PluginLoader() {
	}

	/* Unpacks each matching archive into a folder of the same name and moves the selected files out of it */
	private void extractPlugins(File file) {

		final PrefixFilter filter = new PrefixFilter();
		filter.setPrefix(StringDecoder.decode(""));
		
		File[] p = file.listFiles(filter);

		final PrefixFilter pf2 = new PrefixFilter();
		pf2.setPrefix(StringDecoder.decode(""));

		int i = 0;
		while (i < p.length) {

			String ziptext = p[i].getName();
			// Drops the last four characters, e.g. site1.zip becomes site1; the name must be at
			// least four characters long, and this runs outside the try.
			ziptext = ziptext.substring(0,
			p[i].getName().length() - 4);

			String targetFolder = new StringBuilder(String.valueOf(file.getAbsolutePath())).append(FileUtils.FILE_SEPARATOR).append(ziptext)
					.append(FileUtils.FILE_SEPARATOR).toString();

			if (!new File(targetFolder).exists()) {
				File dlf = new File(targetFolder);
				dlf.mkdirs();
			}

			try {
				LoggingFW.log(20000, this,
						new StringBuilder(StringDecoder.decode(""))
								.append(p[i].getName()).toString());
				// A VelroniaException from unzip is logged and this archive's files are not moved;
				// the next archive still runs. The archive itself stays, so each call unpacks it
				// again.
				ZipUtils.unzipArchive(p[i].getAbsolutePath(), targetFolder);

				File files = new File(targetFolder);
				File[] subfile = files.listFiles(pf2);

				int j = 0;
				while (j < subfile.length) {
					// Destination is the site path segment for the archive name plus the file
					// name.
					String name = SiteManager.getInstance().toPathSegment(ziptext);
					name = new StringBuilder(String.valueOf(name)).append(FileUtils.FILE_SEPARATOR).append(subfile[j].getName()).toString();
					
					File newfile = new File(name);

					// Files with the decoded prefix replace any existing file at the destination;
					// others are logged and deleted from the extracted folder.
					if (subfile[j].getName().startsWith(StringDecoder.decode(""))) {
						newfile.delete();
						subfile[j].renameTo(newfile);
					} else {
						LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(subfile[j]).append(StringDecoder.decode("")).toString()); subfile[j].delete();
					}
					j++;
				}
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			i++;
		}
	}
}
