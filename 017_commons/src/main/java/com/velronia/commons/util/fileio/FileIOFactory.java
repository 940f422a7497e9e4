/*
 * Chooses a FileIO implementation for the running JRE and offers a command-line probe of it.
 * createFileIO asks SpecificFactory whether the JRE is version 7 or newer, and returns the JDK17
 * class if so or the JDK16 class if not. main builds one worker that way, runs ten file queries on
 * the path given as the first argument, and prints each answer and the three timestamps.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.jrespecific.SpecificFactory;

import java.io.File;
import java.util.Date;

/**
 * Creates FileIO object appropriate for given JRE.
 */
public class FileIOFactory {
	
	/**
	 * Test FileIO 
	 */
	public static void main(String[] args) {
		// Without a path there is nothing to probe, so it prints a notice and stops before any
		// FileIO is created.
		if (args.length == 0) {
			System.out.println("File path missing.");
			return;
		}
		String vmSpec = System.getProperty("java.specification.version");
		System.out.println("Java spec: "+vmSpec);
		
		String path = args[0];
		File candidate = new File (path);
		// A missing path only draws a warning, and the queries still run, so the output shows
		// their answers for a nonexistent file.
		if (!candidate.exists()) {
			System.out.println("WARNING: "+path+" does not exist.");
		}
		FileIO fileio = FileIOFactory.createFileIO();
		boolean isSymbolicLink = (fileio.isSymbolicLink(candidate));
		boolean isOther = (fileio.isOtherKind(candidate));
		boolean isRegularFile = (fileio.isRegularFile(candidate));
		boolean isFolder = (fileio.isDirectory(candidate));
		boolean isExecutable = (fileio.isExecutable(candidate));
		boolean isReadable = (fileio.isReadable(candidate));
		boolean isWritable = (fileio.isWritable(candidate));
		// With the JDK16 worker all three times come from File.lastModified, so they print the
		// same instant; for a missing file that is 0, the start of the epoch.
		long creationTime = (fileio.getCreationTime(candidate));
		long lastAccessTime = (fileio.getLastAccessTime(candidate));
		long lastModifiedTime = (fileio.getLastModifiedTime(candidate));
		
		if (isSymbolicLink) {
			System.out.println(path +" is a symbolic link");
		} else {
			System.out.println(path +" is a NOT a symbolic link");
		}
		
		if (isOther) {
			System.out.println(path +" is a OTHER");
		} else {
			System.out.println(path +" is a NOT OTHER");
		}
		
		if (isRegularFile) {
			System.out.println(path +" is a RegularFile");
		} else {
			System.out.println(path +" is a NOT RegularFile");
		}
		
		if (isFolder) {
			System.out.println(path +" is a Folder");
		} else {
			System.out.println(path +" is a NOT Folder");
		}
		
		if (isExecutable) {
			System.out.println(path +" is a executable");
		} else {
			System.out.println(path +" is a NOT executable");
		}
		
		if (isReadable) {
			System.out.println(path +" is a readable");
		} else {
			System.out.println(path +" is a NOT readable");
		}

		if (isWritable) {
			System.out.println(path +" is a writable");
		} else {
			System.out.println(path +" is a NOT writable");
		}
		
		System.out.println("creationTime = "+new Date(creationTime).toString());
		System.out.println("lastAccessTime = "+new Date(lastAccessTime).toString());
		System.out.println("lastModifiedTime = "+new Date(lastModifiedTime).toString());
			
	}

	/**
	 * Returns FileIO object specific for the running JRE
	 */
	public static FileIO createFileIO () {
		// Each call decides again and returns a new worker, so every caller holds its own
		// lastError state.
		if (SpecificFactory.UsingJdk7OrHigher()) {
			return new FileIOForJDK17();
		} else {
			return new FileIOForJDK16();
		}
	}
}
