/*
 * Builds and initializes an HtmlToPdfProvider, loading a fixed converter class either from a JAR
 * located through system properties or from the current classpath. createProvider picks the JAR
 * and turns the license text into a stream. loadProviderFromJar then instantiates the class
 * through Html2PdfJarLoader, or through Class.forName when no JAR exists, and calls initialize.
 * The failures caught here are logged and reported as a null return.
 */
package com.velronia.commons.pdf;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.InputStream;

public class HtmlToPdfFactory {
	private static HtmlToPdfFactory singleton = null;
	
	private static final String LOG_STR = "HtmlToPdfFactory";
	
	private HtmlToPdfFactory () {
		
	}
	
	public static HtmlToPdfFactory getInstance () {
		if (singleton == null) {
			singleton = new HtmlToPdfFactory ();
		}
		return singleton;
	}
	
	public HtmlToPdfProvider createProvider (String licData) {
		File jarFile = new File ("extlibs", "synh2p.jar");
		// The property defaults to true and is compared ignoring case, so "TRUE" still selects the
		// JAR, while any other value uses the classpath.
		boolean loadFromJar = System.getProperty("load.synh2p.from.jar", "true").equalsIgnoreCase("true");
		
		if (loadFromJar) {			
			// html.to.pdf.jar.path is read only when extlibs/synh2p.jar, relative to the working
			// directory, does not exist.
			if (!jarFile.exists ()) {
				if (System.getProperty("html.to.pdf.jar.path") != null) {
					jarFile = new File (System.getProperty("html.to.pdf.jar.path"));
				}
			}
			
			if (!jarFile.exists ()) {
				// If fail.if.synh2p.is.not.found is anything but true, the missing JAR is still
				// passed on and loadProviderFromJar falls back to the classpath.
				if ( System.getProperty("fail.if.synh2p.is.not.found", "true").equalsIgnoreCase("true")) {
					LoggingFW.log (40000, this, "Unable to locate JAR file synh2p.jar");
					return null;
				}
			}
			
			return loadProviderFromJar ("com.velronia.htmlpdf.Converter", jarFile, TGlob.strToInputStream(licData));
		} else {
			// A null jarFile makes loadProviderFromJar load the class through the loader of this
			// class.
			return loadProviderFromJar ("com.velronia.htmlpdf.Converter", null, TGlob.strToInputStream(licData));
		}
	}
	
	@SuppressWarnings("unchecked")
	private HtmlToPdfProvider loadProviderFromJar (final String providerClassName, File jarFile, InputStream licenseFile) {
		try {
			HtmlToPdfProvider d = null;
			
			// A null or missing JAR selects the classpath; otherwise the shared jar loader is
			// used, which keeps the loader built by its first call.
			if (jarFile == null || !jarFile.exists ()) {
				d = (HtmlToPdfProvider) Class.forName(providerClassName).newInstance();
			} else {
				Class <HtmlToPdfProvider> driverClass = Html2PdfJarLoader.getInstance().loadClass(providerClassName, jarFile);
				d = (HtmlToPdfProvider) driverClass.newInstance();
			}
			
			LoggingFW.log (10000, LOG_STR, "New html2pdf driver registered.");
						
			if (d != null) {
				try {
					// Only a provider whose initialize succeeds is returned; a VelroniaException
					// discards the instance and yields null.
					d.initialize(licenseFile);
					return d;
				} catch (VelroniaException e) {
					LoggingFW.log (40000, this, "Unable to initialize PDF writer. "+e.getMessage ());
					return null;
				}
			}
			return d;
		} catch (ClassNotFoundException ce) {
			LoggingFW.log (40000, this, "Unable to locate "+ providerClassName + ". " + ce.getMessage());
		} catch (InstantiationException e) {
			LoggingFW.log (40000, this, "Instantiation exception while loading JDBC driver. " + e.getMessage());
		} catch (IllegalAccessException e) {
			LoggingFW.log (40000, this, "Illegal access exception while loading JDBC driver. " + e.getMessage());
		}
		return null;
	}
}
