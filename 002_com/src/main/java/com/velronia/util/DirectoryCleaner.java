/*
 * Deletes, below a start directory, every directory whose name matches a given name without regard
 * to case. It also deletes files of one fixed name, but only when the requested name equals a
 * fixed value. main fills two values from option pairs and passes them to deleteMatching, whose
 * first argument is the name to match and whose second is the start directory.
 * deleteNamedDirectories walks the tree and calls deleteRecursively on each match.
 */
package com.velronia.util;

import java.io.File;

import unnamed.StringDecoder;

public class DirectoryCleaner {

	/** 
	 * Given a folder, it deletes it recursively. Use this method with caution
	 */
	private boolean deleteRecursively(File file) {

		// Check if the file exists first
		if (!file.exists()) {
			return false;
		}
		// Children are removed first because File.delete fails on a non-empty directory. The walk
		// stops at the first failure and returns false.
		if (file.isDirectory()) {
			String[] fList = file.list();
			for (int i=0; i<fList.length; i++) {
				if (!deleteRecursively(new File(file, fList[i]))) {
					return false;
				}
			}
		} 
		return file.delete();
	}
	
	public void deleteMatching(String directoryName, String dir2look) {
		deleteNamedDirectories(directoryName, new File(dir2look));
	}
	
	public static void main(String[] args) {
		
		DirectoryCleaner dc = new DirectoryCleaner();
		String dir2Look = StringDecoder.decode("");
		String patternToLook = System.getProperty(StringDecoder.decode(""));
		
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals(StringDecoder.decode("")) && args.length > i+1) {
				patternToLook = args[i+1];
				i++;
			} else if (args[i].equals(StringDecoder.decode("")) && args.length > i+1) {
				dir2Look = args[i+1];
				i++;
			}
		}
		dc.deleteMatching(dir2Look, patternToLook);
	}
	
	/**
	 * Deletes every entry below dir whose name matches dirNameSpecifiedByUser.
	 * @return the number of deleted entries
	 */
	private int deleteNamedDirectories (String dirNameSpecifiedByUser, File dir) {
	
		File[] files = null;
		// listFiles returns null when dir is not a readable directory, which ends this branch with
		// a count of 0.
		if ((files = dir.listFiles()) == null) {
			return 0;
		}
		
		int countDeleted = 0;
		for (int i = 0; i < files.length; i++){
			if (files[i].isDirectory()){
				// A matching directory is deleted whole, so its contents are not searched for
				// further matches.
				if (files[i].getName().equalsIgnoreCase(dirNameSpecifiedByUser)){
					System.out.println(new StringBuilder(StringDecoder.decode(""))
							.append(files[i].getAbsolutePath())
							.toString());
					countDeleted++;
					deleteRecursively(files[i]);
				} else {
					// Directories that do not match are searched recursively, and their counts are
					// added to this one.
					countDeleted += deleteNamedDirectories (dirNameSpecifiedByUser, files[i]);
				}
			} else {	// This is a file
				if (files[i].getName().equalsIgnoreCase(StringDecoder.decode("")) 
						&& dirNameSpecifiedByUser.equalsIgnoreCase (StringDecoder.decode(""))) {
					System.out.println(new StringBuilder(StringDecoder.decode(""))
							.append(files[i].getAbsolutePath())
							.toString());
					countDeleted++;
					deleteRecursively(files[i]);
				} 
			}
		}	
		return countDeleted;
	}
	
}
