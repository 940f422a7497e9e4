package com.velronia.ajaxofd.server;

import com.velronia.ajaxofd.contract.PermissionManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileSelector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * A singleton responsible for interacting with file system on behalf of remote
 * client. Currently, getFileNames() and getFolderNames() both check with
 * permission manager if accessing the file system object is halaal. By default
 * DefaultPermissionManager is used. To restrict access to the file system at
 * run-time, install a PermissionManager whose isHalaal() method resolves the
 * request, using setPermissionManager(PermissionManager).
 * 
 */
public class FolderManager {

	private PermissionManager permissionManager = new DefaultPermissionManager();
	
	private static FolderManager instance = null;
	
	private FolderManager() {
	}
	
	public static FolderManager getInstance() {
		if (instance == null) {
			instance = new FolderManager();
		}
		return instance;
	}

	/**
	 * Returns the absolute paths of the file system roots.
	 * 
	 * @param request HttpServletRequest
	 */
	public String[] getRootNames(HttpServletRequest request) {
		File[] a = File.listRoots();
		String[] sa = new String[a.length];
		for (int i = 0; i < a.length; i++)
			sa[i] = a[i].getAbsolutePath();
		return sa;
	}
	
	public String[] getFolderNames(HttpServletRequest request, String path) {
		if (path == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return new String[] { "" };
		}
		
		/*
		 * If this file access is not "halaal" then return null.
		 */
		if (!this.permissionManager.isHalaal(request, path)) {
			return null;
		}

		List<String> list = null;
		File f = new File(path);
		if (f.exists()) {
			list = new ArrayList<String>();
			File[] fs = f.listFiles();
			if (fs != null) {
				for (File fx : fs) {
					if (fx.isDirectory()) {
						list.add(fx.getName());
					}
				}
				
				Collections.sort(list, new Comparator<String>() {
					public int compare(String o1, String o2) {
						return o1.compareToIgnoreCase(o2);
					}
				});
			}
		}
		return list != null ? (String[]) list.toArray(new String[0]) : null;
	}
	
	
	/**
	 * Returns the list of files in an array.
	 * @param request HttpServletRequest
	 * @param path String path
	 * @param filter String filter. Regular expression that the file names must
	 *            match; null or empty to list all files.
	 * @return String[]
	 */
	public String[] getFileNames(HttpServletRequest request, String path, String filter) {
		if (path == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return new String[] { "" };
		}
		
		/*
		 * If this file access is not "halaal" then return null.
		 */
		if (!this.permissionManager.isHalaal(request, path)) {
			return null;
		}

		List<String> list = null;
		File f = new File(path);
		if (f.exists()) {
			list = new ArrayList<String>();
			File[] fs = null;
			if (filter != null && filter.length() > 0) {
				FileSelector fsr = new FileSelector();
				fsr.addInclude(filter);
				fsr.setUseRegex(true);
				fs = f.listFiles(fsr);
			} else {
				fs = f.listFiles();
			}
			
			if (fs != null) {
				for (File fx : fs) {
					if (fx.isFile()) {
						list.add(fx.getName());
					}
				}
				
				Collections.sort(list, new Comparator<String>() {
					public int compare(String o1, String o2) {
						return o1.compareToIgnoreCase(o2);
					}
				});
			}
		}
		return list != null ? (String[]) list.toArray(new String[0]) : null;
	}
	
	/**
	 * Allows to install user-aware implementation of the permission manager.
	 * @param permissionManager PermissionManager
	 */
	public void setPermissionManager (PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}
}
