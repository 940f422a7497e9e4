package com.velronia.syncrify.client;

import com.velronia.commons.util.fileio.SpecialFolders;
import com.velronia.syncrify.project.ProjectAccess;

import java.io.File;

/**
 * A helper class to lookup and return cache details.
 */
public class CacheSettings extends ProjectAccess{

	/**
	 * Returns true if the cache is enabled.
	 * 
	 * @return true or false
	 */
	public boolean isCacheEnabled(){
		return encrypted;
	}


	/**
	 * Returns the configured cache path.
	 * 
	 * @return the cache path
	 */
	public String getCachePath(){
		return owner;
	}


	/**
	 * Returns the absolute path name of a sub-folder named after the project
	 * within the given path. If no path is given, the <i>documents</i> folder is used.
	 * 
	 * @param path - a String variable accepting the parent folder
	 * @return - String representation of the cachePath absolute pathname
	 */
	public String resolveStorageDir (String path){
		if( path == null || path.isEmpty()){
			SpecialFolders p = new SpecialFolders();
			File docsFolder = p.getFolder(SpecialFolders.SpFolderType.SP_DOCUMENTS);
			File projectFolder = new File(docsFolder, projectName);
			return projectFolder.getAbsolutePath();
		}
		return new File(path, projectName).getAbsolutePath();
	}

	
	public CacheSettings(String projectName){
		super (projectName);
		
	}
}
