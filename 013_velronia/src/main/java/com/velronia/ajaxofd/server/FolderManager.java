/*
 * Lists the plain files or subfolders of a server path for a request, and the file-system roots.
 * Both folder listings first check the path with a replaceable PermissionManager, then read the
 * directory, keep only one kind of entry and sort the names with a comparator built around this
 * manager. A single lazily created instance is shared by all callers.
 */
package com.velronia.ajaxofd.server;

import com.velronia.ajaxofd.contract.PermissionManager;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class FolderManager {
	/**
	 * Created on the first getInstance call and returned from then on.
	 */
	private static FolderManager instance = null;
	/**
	 * Consulted by both folder listings before anything is read from disk; setPermissionManager
	 * can replace it at any time.
	 */
	private PermissionManager permissionManager = new DefaultPermissionManager();
	
	public static FolderManager getInstance(){
		if ( instance == null ){
			instance = new FolderManager();
		}
		return instance;
	}
	
	// Prevent instantiation
	private FolderManager(){
		
	}
	
	/**
	 * Returns the sorted names of plain files only. It returns null when permission is refused or
	 * the path does not exist, and a one-element array holding an empty string when folder is
	 * null.
	 */
	public String[] getFileNames(HttpServletRequest request, String folder, String fileFilter ){
		if ( folder == null ){
			LoggingFW.log(30000, this,"The path value sent from the client is empty. Sending an empty value back.");
			return new String[]{""};
		}
		if ( !permissionManager.isHalaal(request, folder) ){
			return null;
		}
		
		File f = new File(folder);
		if ( f.exists() ){
			List<String> retList = new ArrayList<String>();
			
			File[] files = null;
			// A null or empty filter lists every entry; otherwise PatternFileFilter matches names
			// ignoring case.
			if (fileFilter != null && fileFilter.length() > 0) {
				PatternFileFilter filter = new PatternFileFilter();
				filter.setPattern(fileFilter);
				filter.setIgnoreCase(true);
				files = f.listFiles(filter);
			} else {
				files = f.listFiles();				
			}

			// listFiles yields null when f is not a directory or cannot be read, so the result is
			// then an empty array.
			if ( files != null ){
				for (int i = 0; i < files.length; i++) {
					if ( files[i].isFile() ){
						retList.add(files[i].getName() );
					}
				}
				Collections.sort(retList,new FileNameComparator(this));
			}
			return (String[]) retList.toArray(new String[] {});
		} else {
			return null;
		}			
	}
	
	/**
	 * Same checks and return values as getFileNames, but keeps directories and applies no name
	 * filter.
	 */
	public String[] getFolderNames(HttpServletRequest request, String folder ){
		if ( folder == null ){
			LoggingFW.log(30000, this,"The path value sent from the client is empty. Sending an empty value back.");
			return new String[]{""};
		}
		if ( !permissionManager.isHalaal(request, folder) ){
			return null;
		}
		
		File f = new File(folder);
		if ( f.exists() ){
			List<String> retList = new ArrayList<String>();
			
			File[] files = f.listFiles();				
			if ( files != null ){
				for (int i = 0; i < files.length; i++) {
					if ( files[i].isDirectory() ){
						retList.add(files[i].getName() );
					}
				}
				Collections.sort(retList,new FolderNameComparator(this));
			}
			return (String[]) retList.toArray(new String[] {});
		} else {
			return null;
		}			
	}

	/**
	 * Builds one absolute path per root from File.listRoots; the request is not read and no
	 * permission check is made.
	 */
	public String[] getRootNames(HttpServletRequest request ){
		File[] rootFiles = File.listRoots(); 
		String[] retArr = new String[rootFiles.length];
		for (int i = 0; i < rootFiles.length; i++) {
			retArr[i] = rootFiles[i].getAbsolutePath();
		}
		return retArr;
	}
	
	public void setPermissionManager( PermissionManager manager ){
		permissionManager = manager;
	}
}
