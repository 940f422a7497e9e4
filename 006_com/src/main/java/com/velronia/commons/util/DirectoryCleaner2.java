package com.velronia.commons.util;

import java.io.File;

/**
 * Finds all subdirectories below a root folder having the name passed and deletes them, including all files in them.
 */
public class DirectoryCleaner2 {

	/**
	 * Recursively walk the directory tree and delete all folders that are named targetFolderName
	 * @param targetFolderName
	 * @param beginingFolderName
	 */
	public void deleteFoldersNamed( String targetFolderName, String beginingFolderName) {
		File rootFolder = new File( beginingFolderName);
		this.deleteMatchingFolders( targetFolderName, rootFolder);
	}
	
	/**
	 * Reads the root folder and the folder name from the command line options and deletes the matching folders
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		DirectoryCleaner2 slic = new DirectoryCleaner2();

		String name = unnamed.I.d("");
		String rootPath = System.getProperty( unnamed.I.d(""));
		for( int i = 0; i < args.length; i = i + 1) {
			if( args[i].equals( unnamed.I.d("")) && args.length > i + 1) {
				rootPath = args[ ++i];
			} else if( args[i].equals( unnamed.I.d("")) && args.length > i + 1) {
				name = args[ ++i];
			}
			
		}
		slic.deleteFoldersNamed( name, rootPath);
	}
	

	/**
	 * Recursively search for matching folders and delete them
	 * @param targetFolderName
	 * @param rootFolder
	 * @return number of deleted entries
	 */
	private int deleteMatchingFolders( String targetFolderName, File rootFolder) {
		final File[] listFiles = rootFolder.listFiles();
		if( listFiles == null) {
			return 0;
		}
		
		int deletions = 0;
		for( int i = 0; i < listFiles.length; i = i + 1) {
			if( listFiles[i].isDirectory()) {
				
				// Does the folder name match, if so then delete all files and folders under the current folder
				if( listFiles[i].getName().equalsIgnoreCase( targetFolderName)) {
					System.out.println(unnamed.I.d("")+listFiles[i].getAbsolutePath());
					deletions++;
					deleteRecursively( listFiles[i]);
				} else {
					// Go deeper into the structure
					deletions += deleteMatchingFolders( targetFolderName, listFiles[i]);
				}
			} else if( listFiles[i].getName().equalsIgnoreCase( unnamed.I.d("")) && targetFolderName.equalsIgnoreCase( unnamed.I.d(""))) {
				System.out.println(unnamed.I.d("")+listFiles[i].getAbsolutePath());
				deletions++;
				deleteRecursively( listFiles[i]);
			}
		}
		return deletions;
	}
	
	private boolean deleteRecursively(File dir) {
		if( !dir.exists()) {
			return false;
		}
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i < children.length; i++) {
	            boolean success = deleteRecursively(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    return dir.delete();
	}
}
