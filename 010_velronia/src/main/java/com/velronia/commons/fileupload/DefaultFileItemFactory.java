/*
 * Creates DefaultFileItem instances that share one size threshold and one repository directory,
 * both of which can be changed before items are made.
 */
package com.velronia.commons.fileupload;

import java.io.File;

public class DefaultFileItemFactory implements FileItemFactory {
    /**
     * Threshold of 10240 bytes, used unless a constructor or setter replaces it.
     */
    public static final int DEFAULT_SIZE_THRESHOLD = 10240;      // 10 KB
    private File repository;
    private int sizeThreshold = DEFAULT_SIZE_THRESHOLD;
    
	public int getSizeThreshold() {
		return sizeThreshold;
	}
	public File getRepository() {
		return repository;
	}
	public void setSizeThreshold(int sizeThreshold) {
		this.sizeThreshold = sizeThreshold;
	}
	public void setRepository(File repository) {
		this.repository = repository;
	}
	/**
	 * Each item gets the threshold and repository current at call time, so later setter calls
	 * affect only items made afterwards. The repository stays null if it was never set.
	 */
	@Override
	public FileItem createItem( String fieldName, String contentType, boolean isFormField, String fileName) {
	   DefaultFileItem result = new DefaultFileItem( fieldName, contentType, isFormField,
	                                                 fileName, sizeThreshold, repository);
	   return result;
	} 
   
	public DefaultFileItemFactory() {
		
	}
	
	public DefaultFileItemFactory ( int sizeThreshold, File repository) {
		this.sizeThreshold = sizeThreshold;
		this.repository = repository;
	}
}
