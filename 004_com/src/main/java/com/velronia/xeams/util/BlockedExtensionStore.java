/*
 * Keeps one in-memory set of blocked attachment extensions, stored lower-case with their leading
 * dot. The set is filled once from a file in the config directory, or from a built-in list when
 * that file is absent. addExtension and removeExtension change only memory until save writes the
 * set back, and isExtensionBlocked checks file names against it. When add or save returns false,
 * getLastError gives the reason.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.OS;

/**
 * Stores the black listed attachment extensions
 */

public class BlockedExtensionStore{
	
	/**
	 * Created lazily by getInstance, so load runs only on the first call.
	 */
	private static BlockedExtensionStore instance = null;
	private String lastError = null;
	private Set<String> extensions = new HashSet<String>();
	
	/**
	 * @return last error if method {@link #addExtension(String)} or {@link #save()} returns false
	 */
	public String getLastError(){
		return lastError;
	}
	
	/**
	 * Load data onload
	 */
	private BlockedExtensionStore() {
		super();
		
		load();
	}
	
	/**
	 * Matches the exact string with no trimming or lowercasing, so pass the stored form, such as
	 * an entry from getSortedExtensions.
	 */
	public boolean removeExtension( final String extn ){
		return extensions.remove( extn );
	}

	private void addDefaultExtensions(){
		extensions.add(OS.decode(""));
		extensions.add(OS.decode(""));
		extensions.add(OS.decode(""));
		extensions.add(OS.decode(""));
		extensions.add(OS.decode(""));
		extensions.add(OS.decode(""));
		extensions.add(OS.decode(""));
		extensions.add(OS.decode(""));
		extensions.add(OS.decode(""));
		extensions.add(OS.decode(""));
		extensions.add(OS.decode(""));
		extensions.add(OS.decode(""));
		extensions.add(OS.decode(""));
	}
	
	/**
	 * @return true if contents of the store are updated successfully
	 */
	public boolean save(){
		try {
			
			TGlob.setToFile( extensions, getStoreFile(), true );
			return true;
			
		} catch (IOException e) {
			lastError = OS.decode("") + e.getMessage();
			return false;
		}
	}
	
	private void load(){
		
		File file = getStoreFile();
		
		// Defaults apply only when no file exists and are not written until save is called; an
		// existing file's entries are used instead of them.
		if( !file.exists() ){
			addDefaultExtensions();
			return;
		}
		
		TGlob.fillSetWithFileEntries( extensions, file );
	}
	
	public static BlockedExtensionStore getInstance() {
		
		if( instance == null ){
			instance = new BlockedExtensionStore();
		}
		
		return instance;
	}
	
	public List<String> getSortedExtensions(){
		
		// Sorts a copy, so changes to the returned list do not affect the store.
		ArrayList<String> entries = new ArrayList<String>();
		entries.addAll( extensions );
		
		Collections.sort( entries );

		return entries;
	}
	
	public boolean contains( final String e ){
		return extensions.contains( e );
	}
	
	public boolean isExtensionBlocked( String fileName ){

		if( fileName == null || fileName.isEmpty() ){
			return false;
		}
		
		int x = fileName.lastIndexOf('.');
		// The dot must come after the first character: "Report.PDF" gives x=6 and checks ".pdf",
		// while ".profile" (x=0) and names without a dot are never blocked.
		if( x > 0 ){
			
			fileName = fileName.substring( x ).toLowerCase();
			
			return contains( fileName );
		}

		return false;
	}
	
	/**
	 * 
	 * @param extension
	 * @return true if extension is added, otherwise false and the reason can be found in {@link #getLastError()}
	 */
	public boolean addExtension( String extension ){
		
		if( extension == null || extension.trim().isEmpty() ){
			lastError = "";
			return false;
		}
		
		extension = extension.trim().toLowerCase();

		if( !extension.startsWith( "" ) ){
			lastError = "";
			return false;
		}
		
		// Exactly one dot is allowed, so ".tar.gz" is rejected.
		if( TGlob.getCharCount( extension, '.' ) != 1 ){
			lastError = OS.decode("") + extension + OS.decode("");
			return false;
		}

		// A false result here means the entry was already present, and lastError keeps its earlier
		// value.
		return extensions.add( extension );
	}
	
	private File getStoreFile(){
		return new File(AppConfig.getConfigPath(), OS.decode("")); 
	}
}
