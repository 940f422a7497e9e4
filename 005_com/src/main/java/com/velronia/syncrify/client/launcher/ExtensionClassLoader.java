/*
 * Loads extension classes from jar files in a directory named by a system property. The single
 * instance scans that directory when first built, makes a URLClassLoader over the matching files
 * with the system class loader as parent, and sets it as the calling thread's context class
 * loader. loadClass then resolves classes through it.
 */
package com.velronia.syncrify.client.launcher;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class ExtensionClassLoader {

	private URLClassLoader loader;
	private static ExtensionClassLoader instance = null;
	private int jarCount = 0;
	
	public static ExtensionClassLoader getInstance(){
		if ( instance == null){
			instance = new ExtensionClassLoader();
		}
		return instance;
	}
	
	/**
	 * Creates a new instance of class loader and sets it to thread context.
	 */
	public void initLoader(){
		URL urls[] = findJarUrls();
		// A missing, empty or unlistable directory leaves loader null, so every later loadClass
		// throws ClassNotFoundException.
		if ( urls == null || urls.length == 0){
			return;
		}
		
		// There are jars, so setup the classloader and proceed with loading
		loader = new URLClassLoader( findJarUrls(), ClassLoader.getSystemClassLoader());
		
		Thread.currentThread().setContextClassLoader(loader);
	}
	
	@SuppressWarnings("unchecked")
	public Class<Extension> loadClass( String className) throws ClassNotFoundException{
		if ( loader == null){
			throw new ClassNotFoundException(StringDecoder.xorDecode("") + className + StringDecoder.xorDecode(""));
		}
		
		// Passing true initializes the class, so its static initializers run here.
		return (Class<Extension>) Class.forName(className, true, loader);
	}
	
	private URL[] findJarUrls(){
		
		File d = getExtensionDir();
		if ( !d.exists()){
			return null;
		}
		
		File f[] = d.listFiles();
		if ( f == null || f.length == 0){
			return null;
		}
		
		List<URL> urls = new ArrayList<URL>();
		// Only files whose names end with the configured suffix are kept, each adding one to
		// jarCount.
		for ( int i = 0; i < f.length; i++){
			try {
				if ( f[i].getName().endsWith(StringDecoder.xorDecode(""))){
					urls.add( f[i].toURI().toURL());
					jarCount++;
				}
			} catch (MalformedURLException ex) {
				System.out.println(StringDecoder.xorDecode("") + ex.getMessage());
				// One malformed URL discards the whole scan, as if no jars existed.
				jarCount = 0;
				return null;
			}
		}
		return urls.toArray(new URL[1]);
	}
	
	private ExtensionClassLoader(){
		initLoader();
	}
	
	/**
	 * Returns the directory from where additional Jars are loaded
	 */
	public static File getExtensionDir(){
		return new File( System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));
	}

	public int getJarCount() {
		return jarCount;
	}

	public ClassLoader getClassLoader() {
		return this.loader;
	}
	
}
