/*
 * Picks a FileOperations implementation from a runtime check and, from the command line, prints
 * what that implementation reports about one file. createFileOperations returns NioFileOps when
 * ZipStreamFactories.isUnlistedRuntime() is true and FileOperations2 otherwise. main calls it
 * once, then reads seven yes/no flags and three timestamps for the file named by the first
 * argument. It prints one line per flag and one line per timestamp.
 */
package com.velronia.fileops;

import com.velronia.zip.ZipStreamFactories;

import java.io.File;
import java.util.Date;

public class FileInspector {

	public static FileOperations createFileOperations () {
		
		// The choice rests only on this runtime check, and callers see just the FileOperations
		// interface, so both branches must work behind it.
		if (ZipStreamFactories.isUnlistedRuntime()) {
			return new NioFileOps();
		}
		else {
			return new FileOperations2();
		}
	}
	
	public static void main(String[] args) {
		
		// With no argument, main prints a single message and returns before any query.
		if (args.length == 0) {
			System.out.println(unnamed.b.g(""));
			return;
		}
		
		String propertyValue = System.getProperty(unnamed.b.g("")); //$NON-NLS-1$
		System.out.println(unnamed.b.g("") + propertyValue);
		
		String fileName = args[0];
		File file = new File(fileName);
		
		// A missing file only prints a notice; execution goes on, so every query below runs on the
		// missing path and its results are still printed.
		if (!file.exists()) {
			System.out.println(unnamed.b.g("") + fileName + unnamed.b.g("")); //$NON-NLS-1$
		}


		FileOperations fileOps = createFileOperations();
		
		boolean isFile = fileOps.isFile(file);
		boolean isWritable = fileOps.isWritable(file);
		boolean isReadable = fileOps.isReadable(file);
		boolean isSystem = fileOps.isSystemFile(file);
		boolean isExecutable = fileOps.isExecutable(file);
		boolean isDirectory = fileOps.isDirectory(file);
		boolean isEmpty = fileOps.isEmpty(file);;
			
		// Each long is passed to new Date as milliseconds since the epoch, so a value of 0 prints
		// as the epoch itself.
		long 	creationTime = fileOps.getCreationTime(file);
		long 	lastModifiedTime = fileOps.getLastModified(file);
		long 	lastAccessTime = fileOps.getLastAccessTime(file);

		// Each flag picks one of two messages, so every flag yields exactly one line.
		if (isFile) {
			System.out.println(fileName + unnamed.b.g("")); //$NON-NLS-1$
		}
		else {
			System.out.println(fileName + unnamed.b.g("")); //$NON-NLS-1$
		}

		if (isWritable) {
			System.out.println(fileName + unnamed.b.g("")); //$NON-NLS-1$
		}
		else {
			System.out.println(fileName + unnamed.b.g("")); //$NON-NLS-1$
		}
		
		if (isReadable) {
			System.out.println(fileName + unnamed.b.g("")); //$NON-NLS-1$
		}
		else {
			System.out.println(fileName + unnamed.b.g("")); //$NON-NLS-1$
		}

		if (isSystem) {
			System.out.println(fileName + unnamed.b.g("")); //$NON-NLS-1$
		}
		else {
			System.out.println(fileName + unnamed.b.g("")); //$NON-NLS-1$
		}

		if (isExecutable) {
			System.out.println(fileName + unnamed.b.g("")); //$NON-NLS-1$
		}
		else {
			System.out.println(fileName + unnamed.b.g("")); //$NON-NLS-1$
		}

		if (isDirectory) {
			System.out.println(fileName + unnamed.b.g("")); //$NON-NLS-1$
		}
		else {
			System.out.println(fileName + unnamed.b.g("")); //$NON-NLS-1$
		}
		
		if (isEmpty) {
			System.out.println(fileName + unnamed.b.g("")); //$NON-NLS-1$
		}
		else {
			System.out.println(fileName + unnamed.b.g("")); //$NON-NLS-1$
		}

		System.out.println(unnamed.b.g("") + new Date(creationTime).toString()); //$NON-NLS-1$
		System.out.println(unnamed.b.g("") + new Date(lastModifiedTime).toString()); //$NON-NLS-1$
		System.out.println(unnamed.b.g("") + new Date(lastAccessTime).toString()); //$NON-NLS-1$
	}

}
