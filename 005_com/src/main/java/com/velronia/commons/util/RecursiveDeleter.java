package com.velronia.commons.util;

import java.io.File;

import unnamed.StringCodeFW;

/**
 * Deletes files and directories with a given name below a folder, recursively.
 * 
 *
 */
public class RecursiveDeleter { 


	/**
	 * Scans the source folder recursively and deletes every directory whose name
	 * matches the given name, together with its content.
	 * 
	 * @param file
	 * @param source
	 */
	public void deleteNamed(String file, String source) {
		deleteMatching(file, new File(source));
	}
	
	/**
	 * @param file - Start deleting files from this file or directory. In this method, we delete everything under the
	 *              directory and the directory itself. 
	 * @return true if everything was deleted
	 */
	private boolean deleteRecursive(File file) {
		if(!file.exists()) 
			return false;
		if(file.isDirectory()) {
			String [] children = file.list();
			for(int i=0; i<children.length; i++) {
				if(!deleteRecursive(new File(file, children[i]))){
					return false;
				}
			}
		}
		return file.delete();
	}

	private int deleteMatching(String file, File source) {
		int out = 0;
		File[] array = source.listFiles();
		if(array==null) return 0;

		for(int i=0; i< array.length; i++) {
			if(array[i].isDirectory() ) {
				// If the name matches, delete entire directory
				if(array[i].getName().equalsIgnoreCase(file)) {
					System.out.println(StringCodeFW.getAsciiString("") + array[i].getAbsolutePath());
					out++;
					deleteRecursive(array[i]);
				} else {
					out += deleteMatching(file, array[i]);
				}
			} else {
				if(array[i].getName().equalsIgnoreCase(StringCodeFW.getAsciiString(""))) {					
					if(file.equalsIgnoreCase(StringCodeFW.getAsciiString(""))) {
						System.out.println(StringCodeFW.getAsciiString("") + array[i].getAbsolutePath());
						out++;
						deleteRecursive(array[i]);
					}
				}
			}

		}

		return out;
	}

	/**
	 * Command-line entry point: takes the folder to scan and the name to delete
	 * from the arguments.
	 * @param args
	 */
	public static void main(String[] args) {
		RecursiveDeleter sr = new RecursiveDeleter();
		// Default values 
		String fileToDelete = StringCodeFW.getAsciiString("");
		String folderToScan = System.getProperty(StringCodeFW.getAsciiString(""));
		// Get the arguments values over-riding defaults if user specified them
		for(int i=0; i<args.length; i++) {
			if(args[i].equals(StringCodeFW.getAsciiString("")) && args.length > (i+1)) {
				folderToScan = args[i+1];
				i++;
			} else if(args[i].equals(StringCodeFW.getAsciiString("")) && args.length > (i+1)) {
				fileToDelete = args[i+1];
				i++;
			}
		}

		sr.deleteNamed(fileToDelete, folderToScan);
	}

}
