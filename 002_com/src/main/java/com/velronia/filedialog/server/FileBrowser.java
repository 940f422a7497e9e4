/*
 * Lists the server filesystem for the RPC servlet through one lazily created, shared instance.
 * Both listing methods log a null path and return a one-element array. They then ask the access
 * checker and return null on denial or when the path does not exist. Otherwise they return the
 * names of plain files or of subdirectories, sorted without regard to case. listRoots returns the
 * absolute paths of the filesystem roots without consulting the checker.
 */
package com.velronia.filedialog.server;

import com.velronia.filedialog.access.AccessChecker;
import com.velronia.util.FileNameFilter;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class FileBrowser {
	/**
	 * Held by the single shared instance, so a replacement applies to every caller.
	 */
	private AccessChecker accessChecker = new AllowAllAccessChecker();
	
	public void setAccessChecker (AccessChecker a){
		this.accessChecker = a;
	}

	private FileBrowser(){}

	private static FileBrowser instance = null;

	public String[] listRoots (HttpServletRequest request){
		File[] list = File.listRoots();
		String[] a = new String[list.length];
		for (int i=0; i<list.length; i++)
			a[i] = list[i].getAbsolutePath ();
		return a;
	}

	/**
	 * Created on first use and returned to every later caller.
	 */
	public static FileBrowser getInstance(){
		if (instance == null)
			instance = new FileBrowser ();
		return instance;
	}

	public String[] listFiles (HttpServletRequest request, String path, String wildcard){
		if ( path == null ) {
			LoggingFW.log(30000, this ,StringDecoder.decode(""));
			// The result is a one-element array whose only entry is empty, not null, so the client
			// adds one item with an empty name.
			return new String[]{""};
		}
		if ( !this.accessChecker.canAccess(request, path)){
			return null;
		}
		File file = new File(path);
		if (file.exists()){
			List<String> list = new ArrayList<String>();
			File[] allFiles;
			// A non-empty wildcard becomes a regex include pattern; an empty or null one lists
			// every entry.
			if (wildcard != null && wildcard.length() > 0){
				FileNameFilter inclusionFilter = new FileNameFilter();
				inclusionFilter.addIncludePattern (wildcard);
				inclusionFilter.setUseRegex(true);
				allFiles = file.listFiles (inclusionFilter);
			} else {
				allFiles = file.listFiles ();
			}
			// File.listFiles yields null when the path is not a directory or cannot be read, and
			// an empty array is returned then.
			if (allFiles != null){
				for (int i=0; i<allFiles.length; i++){
					if (allFiles[i].isFile ())
						list.add(allFiles[i].getName ());
				}
				// Case-insensitive order: for example, "b.txt", "A.txt" and "c.txt" come back as
				// A.txt, b.txt, c.txt.
				Collections.sort(list, new Comparator<String> () {
					@Override
					public int compare(String arg0, String arg1) {
						return arg0.compareToIgnoreCase(arg1);
					}
				});
			}
			return list.toArray(new String[0]);
		}
		return null;
	}

	/**
	 * Mirrors listFiles but keeps only directories and applies no name filter.
	 */
	public String[] listSubdirectories (HttpServletRequest request, String path){
		if ( path == null ){
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return new String[]{""};
		}
		if ( !this.accessChecker.canAccess(request, path)){
			return null;
		}
		File file = new File(path);
		if (file.exists()){
			List<String> list = new ArrayList<String>();
			File[] allFiles = file.listFiles ();
			if (allFiles != null){
				for (int i=0; i<allFiles.length; i++){
					if (allFiles[i].isDirectory ())
						list.add(allFiles[i].getName ());
				}
				Collections.sort(list, new Comparator<String> () {
					@Override
					public int compare(String arg0, String arg1) {
						return arg0.compareToIgnoreCase(arg1);
					}
				});
			}
			return list.toArray(new String[0]);
		}
		return null;
	}
}
