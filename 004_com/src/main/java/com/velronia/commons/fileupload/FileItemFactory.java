package com.velronia.commons.fileupload;

public interface FileItemFactory {
	
	/**
	 * Creates a <code>FileItem</code> instance from the supplied parameters and
     * the local factory configuration.
     * 
	 * @param fieldName		String		Name of the field in the request 
	 * @param contentType	String		Content type of the field
	 * @param isFormField	boolean		Whether or not this item plays the role of a form field
	 * @param fileName		String		Original file name in the client's file system.
	 */
	public abstract FileItem createItem( String fieldName, String contentType, boolean isFormField, String fileName);
}
