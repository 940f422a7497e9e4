package com.velronia.ajaxofd.server;

import com.velronia.ajaxofd.contract.PermissionManager;
import com.velronia.commons.util.PrefixFilter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * This is the controller class that process the UI informations.  
 *  
 */

public class FolderManager {

	private PermissionManager permissionManager;
	private static FolderManager instance;
	
	/**
	 * 
	 * Using a permission manager to decide if a user is allowed to see a particular folder
	 */
	
	private FolderManager() {
		permissionManager = new DefaultPermissionManager();
	}

	public static FolderManager getInstance() {
		if (instance == null) {
			instance = new FolderManager();
		}
		
		return instance;
	}
	
	/**
	 * This method allows you to override the default way of authorizing a user about a folder. 
	 */
	
	public void setPermissionManager(PermissionManager pm) {
		this.permissionManager = pm;
		
	}
	
	public String[] getRootNames(HttpServletRequest req) {
		File[] fileArray = File.listRoots();
		String[] roots = new String[fileArray.length];
		
		int ndx=0;
		for (int i = 0; i < fileArray.length; i++) {
			roots[ndx++] = fileArray[i].getAbsolutePath();
		}
		return roots;
	}
	
	/**
	 * @param req - The servlet request
	 * @param dirName - Path of the folder whose sub folders are listed
	 * @return An array containing the folder names, sorted ignoring case
	 */
	public String[] getFolderNames(HttpServletRequest req, String dirName) {
		if (dirName == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return new String[] { "" };
		}
		
		if (!permissionManager.isHalaal(req, dirName)) {  // isHalaal means - permissible
			return null;
		}
			
		File parentFile = new File(dirName);
		if (parentFile.exists()) {
			File[] files = null;
			File tmpFile = null;
			List<String> dirList = new ArrayList<String>();
			
			files = parentFile.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					tmpFile = files[i];
					if (tmpFile.isDirectory())
						dirList.add(tmpFile.getName());
				}
						
				Collections.sort(dirList, 
										new Comparator<String>() {
											public int compare(String o1, String o2) {
												return o1.compareToIgnoreCase(o2);
											}					
										} 					
									);
			}
			
			return (String[])dirList.toArray(new String[] { });
		}
	
		return null;
	}
	
	/**
	 * @param req - The servlet request
	 * @param path - Path of the folder that contains the files
	 * @param fileNameStartWith - A filename prefix to filter by
	 * @return An array containing filenames
	 */
	public String[] getFileNames(HttpServletRequest req, String path, String fileNameStartWith) {
		if (path == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return new String[] { "" };
		}
		
		if (!permissionManager.isHalaal(req, path)) {  // isHalaal means - permissible
			return null;
		}
		
		File parentFile = new File(path);
		if (parentFile.exists()) {
			File[] files = null;
			File tmpFile = null;
			List<String> fileList = new ArrayList<String>();
			
			PrefixFilter fileNameFilter = null;
			if (fileNameStartWith != null && fileNameStartWith.length() > 0 ) {
				fileNameFilter = new PrefixFilter();
				fileNameFilter.setPrefix(fileNameStartWith);
				fileNameFilter.setIgnoreCase(true);
				files = parentFile.listFiles(fileNameFilter);
			} else {
				files = parentFile.listFiles();
			}
			
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					tmpFile = files[i];
					if (tmpFile.isFile())
						fileList.add(tmpFile.getName());
				}
				
				Collections.sort(fileList, 
						new Comparator<String>() {
							public int compare(String o1, String o2) {
								return o1.compareToIgnoreCase(o2);
							}					
						} 					
					);
				
			}

			return (String[])fileList.toArray(new String[] { });
		}
		
		return null;
	}
	
}
