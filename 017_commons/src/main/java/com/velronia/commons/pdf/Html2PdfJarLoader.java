/*
 * Loads an HTML-to-PDF provider class by name from a JAR through one shared URLClassLoader, held
 * by a lazily created single instance. loadClass builds the loader through reset on first use, and
 * later calls reuse it, whatever JAR they pass, until reset is called again.
 */
package com.velronia.commons.pdf;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class Html2PdfJarLoader {
	private static Html2PdfJarLoader singleton = null;
	/**
	 * Null until the first loadClass or reset; after that, every loadClass resolves classes
	 * through it.
	 */
	private ClassLoader classLoader;
	
	private Html2PdfJarLoader() {
	}
	
	public static Html2PdfJarLoader getInstance () {
		if (singleton == null) {
			singleton = new Html2PdfJarLoader ();
		}
		return singleton;
	}
	
	@SuppressWarnings("unchecked")
	public Class<HtmlToPdfProvider> loadClass (String providerClassName, File jarFile) throws ClassNotFoundException {
		// Only the first call builds the loader from jarFile; later calls ignore their jarFile
		// argument.
		if (classLoader == null) {
			try {
				reset (jarFile);
			} catch (MalformedURLException e) {
				LoggingFW.log (40000, this, "Unable to load "+providerClassName+" from "+jarFile+". Error: "+e.getMessage ());
				return null;
			}
		}
		
		if (classLoader == null) {
			throw new ClassNotFoundException ("Class "+ providerClassName + " not found. Extension class loader is null");
		} else {
			// Passing true runs the class's static initializers on load; the generic cast is not
			// checked at runtime.
			Class <HtmlToPdfProvider> result = (Class<HtmlToPdfProvider>) Class.forName (providerClassName, true, classLoader);
			return result;
		}
	}
	
	/**
	 * Recreates the class loader so that classes are loaded from the given JAR file,
	 * with the system class loader as parent.
	 * 
	 * @param jarFile
	 * @throws MalformedURLException 
	 *
	 */
	public void reset (File jarFile) throws MalformedURLException {
		URL [] jarFileUrls = new URL [1];
		jarFileUrls [0] = jarFile.toURI().toURL();
		
		if (jarFileUrls == null || jarFileUrls.length == 0) {
			classLoader = getClass ().getClassLoader ();
		} else {
			// Classes in the JAR resolve other classes through the system class loader, not
			// through the loader of this class.
			classLoader = new URLClassLoader (jarFileUrls, ClassLoader.getSystemClassLoader());
		}
	}
	

}
