package com.velronia.core.util.loader;

import com.velronia.common.util.data.DataItem;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads a plug-in's classes from its archive, over the given parent loader; the plug-in entry keeps it as its source.
 * Written from its caller (sradef.plugin.PluginManager).
 */
public class PluginClassLoader extends URLClassLoader implements DataItem {

	public PluginClassLoader(String archivePath, ClassLoader parent) {
		super(new URL[] { toUrl(archivePath) }, parent);
	}

	private static URL toUrl(String path) {
		try {
			return new File(path).toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(path, e);
		}
	}

	@Override
	public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		return super.loadClass(name, resolve);
	}
}
