/*
 * Parses multipart requests, building items with a DefaultFileItemFactory and exposing that
 * factory's threshold and repository as its own settings.
 */
package com.velronia.commons.fileupload;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class UploadParser extends UploadBase {

    private DefaultFileItemFactory factory;
    
    public UploadParser() {
    	factory = new DefaultFileItemFactory();
    }
    
    
    @Override
    public FileItemFactory getFileItemFactory() {
    	return factory;
    }
    public int getSizeThreshold() {
    	return factory.getSizeThreshold();
    }
    /**
     * Throws NullPointerException while no repository is set, because the default factory starts
     * with none.
     */
    public String getRepositoryPath() {
    	return factory.getRepository().getPath();
    }
    

    
    /**
     * The cast means any factory that is not a DefaultFileItemFactory fails with
     * ClassCastException.
     */
    @Override
    public void setFileItemFactory( FileItemFactory factory) {
    	this.factory = (DefaultFileItemFactory)factory;
    }
    public void setSizeThreshold( int max) {
    	factory.setSizeThreshold( max);
    }
    
    public void setRepositoryPath( String path) {
    	factory.setRepository( new File(path));
    }
    
    public UploadParser( DefaultFileItemFactory factory) {
        this.factory = factory;
    }

    /**
     * Applies the threshold, total size limit and repository path to this parser before calling
     * the inherited parseRequest. These settings stay in place for later calls.
     */
    public List<FileItem> parseRequest( HttpServletRequest request, int sizeThreshold, long sizeMax, String location)
            throws FileUploadException {
    	this.setSizeThreshold(sizeThreshold);
        setSizeMax( sizeMax);
        setRepositoryPath (location);
        return parseRequest( request);
    }
    
}
