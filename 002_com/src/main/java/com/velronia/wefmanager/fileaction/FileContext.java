package com.velronia.wefmanager.fileaction;

import java.io.File;

/** 
 * Contains the file related conditions of the file in operation
 */
class FileContext
{
	final FileActionHandler handler;
	
	/**
	 * Full path of the file in operation.
	 */
	String fullPath;
	
	/** 
	 * Root of the path.
	 */
	String rootPath;
	
	/**
	 * Relative path to the current file.
	 */
	String relativePath;
	
	/**
	 * Current file in operation.
	 */
	File file;
	
	/** 
	 * Returns the parent path of the relative path.
	 * Returns "" when no parent exists
	 */
	final String getRelativeParentPath ()
	{
		if (relativePath == null) {
			return "";
		}
		File file = new File (relativePath);
		if (file.getParentFile() != null) {
			return file.getParentFile().getPath();
		}
		return "";
	}
	
	FileContext (FileActionHandler handler)
	{
		this.handler = handler;
	}
	/** 
	 * Returns the parent path of the full path.
	 * Returns "" when no parent exists
	 */
	private String getFullParentPath ()
	{
		if (fullPath == null) {
			return "";
		}
		File fPath = new File (fullPath);
		if (fPath.getParentFile() != null) {
			return fPath.getParentFile().getPath();
		}
		return "";
	}
	final FileContext getParentContext()
	{
		FileContext parent = new FileContext (handler);
		
		if (relativePath == "") {
			// This is the root
			return null;
		}
		
		parent.rootPath = this.rootPath;
		File relF = new File (this.relativePath);
		if (relF.getParent() == null) {
			parent.relativePath = "";
		} else {
			parent.relativePath = relF.getParent();
		}

		parent.file = this.file.getParentFile();
		parent.fullPath = this.getFullParentPath ();
		return parent;
	}
}
