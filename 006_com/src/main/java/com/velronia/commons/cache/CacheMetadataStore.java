package com.velronia.commons.cache;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.HashUtil;

import java.io.File;

public class CacheMetadataStore {
	
	private File cacheDir; 

	private static CacheMetadataStore instance = null; 

	private File metadataFile(File dir, File file) {
		// the name combines the hashed full path, the path's hash code and the file's own name
		String storeFile = HashUtil.digestText(HashUtil.digestText(file.getAbsolutePath())) + "" + file.getAbsolutePath().hashCode() + "" + file.getName(); 
		File metadataFile = new File(dir, storeFile + unnamed.I.d(""));  
		return metadataFile; 
	}
	
	public static CacheMetadataStore getInstance() {
		if (instance == null) {
			instance = new CacheMetadataStore(); 
		}
		return instance; 
	}
	
	/**
	 * Loads and returns the metadata for the specified file 
	 * 
	 * @param file
	 * @return the metadata, or null if there is none
	 */
	public CacheMetadata getMetadata(File file) {
		return loadMetadata(cacheDir, file);
	}

	private CacheMetadataStore() {
	}
	
	public void setCacheDir(File dir) {
		this.cacheDir = dir; 
	}

	/**
	 * Stores the metadata in the cacheDir with the name which is based upon the full path of the file 
	 * @param dir cache directory - the metadata store directory
	 * @param file cache entry 
	 * @param description description to store 
	 * @param title title to store
	 */
	public void storeMetadata(File dir, File file, String description, String title) {
		if (description == null || FileUtils.normalize(description, false).length() == 0) {
			// the caller is indicating that the description should be deleted 
			File metadataFile = metadataFile(dir, file); 
			metadataFile.delete(); 
			return; 
		}
		
		CacheMetadata metadata; 
		
		if ((metadata = loadMetadata(dir, file)) == null) {
			metadata = new CacheMetadata(); 
		}
		
		metadata.setEnabled(true); 
		metadata.setTitle(title); 
		metadata.setDescription(description);
		saveMetadata(dir, file, metadata);
	}

	/**
	 * 
	 * @param dir cache directory
	 * @param file
	 * @return the metadata, or null if it does not exist or cannot be read
	 */
	public CacheMetadata loadMetadata(File dir, File file) {
		File metadataFile = metadataFile(dir, file); 
		
		if (!metadataFile.exists()) {
			return null; 
		}
		
		CacheMetadata metadata = new CacheMetadata(); 
		if (metadata.readFrom(metadataFile)) {
			return metadata; 
		}
		
		return null; 
	}
	
	/**
	 * Stores metadata
	 * 
	 * @param file For this file
	 * @param metadata under this metadata instance
	 */
	public void saveMetadata(File cacheDir, File file, CacheMetadata metadata) {
		if (cacheDir == null) {
			cacheDir = this.cacheDir; 
		}
		metadata.writeTo(metadataFile(cacheDir, file)); 
	}
	
}
