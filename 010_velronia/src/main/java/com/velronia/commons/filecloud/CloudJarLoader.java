/*
 * Keeps one shared class loader for provider classes. reset looks in the extension lib folder
 * named by a system property for files matched by a filter rule. If any are found, it builds a
 * URLClassLoader over them, parented by the system class loader. Otherwise it uses the loader that
 * loaded this class. The constructor runs reset once, and loadClass initialises the named class
 * through whichever loader is current.
 */
package com.velronia.commons.filecloud;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileFilterRules;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import unnamed.StringDecoder;

/**
 * This class maintains a class loader that is configured to load the jar files found in the extension lib folder.
 * When no such files are found, the class loader of this class is used.
 */
public class CloudJarLoader {
	
	private static CloudJarLoader instance = null;
	/**
	 * Incremented once per file turned into a URL, and set to zero only when a conversion fails.
	 */
	private int dynamicJarCount = 0;
	private ClassLoader loader ;
	
	public ClassLoader getLoader() {
		return loader ;
	}

	public Class<FileCloudServiceProvider> loadClass(String className) throws ClassNotFoundException  {
		if(loader != null) {
			// The cast is unchecked, so a class that is not a provider fails only when it is used
			// as one.
			return (Class<FileCloudServiceProvider>) Class.forName(className, true, loader);
		}else{
			throw new ClassNotFoundException(StringDecoder.decode("") + className + StringDecoder.decode(""));
		}
	}

	private CloudJarLoader(){
		reset() ;
	}
	
	public int getDynamicJarCount() {
		return dynamicJarCount;
	}
	
	public void reset(){
		URL[] urls = collectJarUrls();
		if(urls == null || urls.length == 0) {
			loader = this.getClass().getClassLoader();
		} else{
			// The parent is the system class loader, not this class's loader.
			loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());

		}
	}
	
	private URL[] collectJarUrls() {
		
		File libFolder = getExtentionLibFile();
		if(!libFolder.exists()) {
			return null ;
		}

		FileFilterRules ffr = new FileFilterRules();
		ffr.addInclude(StringDecoder.decode(""));
		File[] jarFiles = libFolder.listFiles(ffr);

		if(jarFiles == null || jarFiles.length == 0) {
			return null ;
		}
		
		URL[] urls = new URL[jarFiles.length];

		// i and j advance together, so each file lands in the slot of the same index.
		for(int i=0, j=0; i<jarFiles.length; ){
			try {
				urls[j++] = jarFiles[i++].toURI().toURL() ;
				dynamicJarCount++ ;
			}catch(MalformedURLException ex) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
				// One file that cannot become a URL discards the whole set, so reset falls back to
				// this class's loader.
				dynamicJarCount=0;
				return null ;
			}
		}

		return urls ;
	}
	
	public static File getExtentionLibFile() {
		String libPath = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		return new File(libPath);
	}

	public static CloudJarLoader getInstance() {
		if(instance == null) {
			instance = new CloudJarLoader();
		}
		return instance ;
	}
}
