/*
 * Keeps one shared, lazily created map from a key derived from the URL path to a loaded ImageIcon,
 * so each resource is loaded once. An icon has to be cached with cacheIcon before getCachedIcon
 * can return it.
 */
package com.velronia.wefmanager.client;

import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * A singleton cache of icons, keyed by their resource path.
 */

public class IconCache {

	private Map<String, ImageIcon> iconCache = new Hashtable<String,ImageIcon>();
	private static IconCache instance = null;
	public static IconCache getInstance() {
		if (instance == null) {
			instance = new IconCache();
		}
		return instance;
	}

	private IconCache() {
		// empty
	}

	public void cacheIcon(URL resourceUrl) {
		if (resourceUrl == null) return;
		String key = resourceUrl.getPath(); 
		int o = key.indexOf(unnamed.I.d(""));
		// A marker found at index 0, or not found, leaves the whole URL path as the key.
		if (o > 0) key = key.substring(o);
		// An existing key keeps its first icon and nothing is reloaded.
		if (iconCache.get(key) == null) {
			ImageIcon icon = new ImageIcon(resourceUrl);
			iconCache.put(key, icon);
		}
	}

	public ImageIcon getCachedIcon(String iconKey) {
		if (iconKey == null) return null;
		if (!iconKey.startsWith("")) iconKey = "" + iconKey;
		if (iconKey.endsWith(unnamed.I.d(""))) System.out.println(unnamed.I.d("") + iconKey);
		return iconCache.get(iconKey);
	}
}
