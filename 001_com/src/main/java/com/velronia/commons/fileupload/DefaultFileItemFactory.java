/*
 * Creates DefaultFileItem objects, handing each one the threshold and repository that the factory
 * holds at that moment.
 */
package com.velronia.commons.fileupload;

import java.io.File;

public class DefaultFileItemFactory implements FileItemFactory {
	public static final int DEFAULT_THRESHOLD = 10240;
    /**
     * Later calls to setThreshold or setRepository affect only items created after them.
     */
    public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName){
        return new DefaultFileItem(fieldName, contentType, isFormField, fileName, threshold, repository);
    }
    /**
     * Uses DEFAULT_THRESHOLD and leaves the repository null.
     */
    public DefaultFileItemFactory(){
        threshold = DEFAULT_THRESHOLD;
    }
    public DefaultFileItemFactory(int threshold, File repository){
        this.threshold = threshold;
        this.repository = repository;
    }
    
    public int getThreshold(){
        return threshold;
    }
    
    public void setThreshold(int threshold){
        this.threshold = threshold;
    }
    
    public File getRepository(){
    	return repository;
    }

    public void setRepository(File repository){
    	this.repository = repository;
    }
    
    private int threshold;
    private File repository;
}
