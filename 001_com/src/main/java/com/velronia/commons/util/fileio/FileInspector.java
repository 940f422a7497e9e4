package com.velronia.commons.util.fileio;

import com.velronia.commons.util.zipstream.PlatformUtil;

import java.io.File;
import java.util.Date;

/**
 * Command line tool that prints what the file system API reports about a path.
 * 
 *
 */
public class FileInspector {

	/**
	 * Run from the command line and it will display the different properties
	 * the file system API reports about the given path.
	 * @param args
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println(unnamed.I.C(""));
			return;
		}
		String OS = System.getProperty(unnamed.I.C(""));
		System.out.println(unnamed.I.C("") + OS);
		// Assume the first parameter is a path
		String path = args[0];
		File file;
		if (!(file = new File(path)).exists()){
			System.out.println(unnamed.I.C("") + path + unnamed.I.C(""));
		};
		
		boolean canWrite, isEmpty, isFile, isDir, canExecute, canRead, exists;
		long lastModified, lastAccessed, lastChanged;
		FileSystemApi fio = createFileSystem();
		
		canWrite  		= fio.isWritable(file);
		isEmpty			= fio.isEmptyDirectory(file);
		isFile			= fio.isFile(file);
		isDir			= fio.isDirectory(file);
		canExecute		= fio.canExecute(file);
		canRead			= fio.canRead(file);
		exists			= fio.exists2(file);
		lastModified    = fio.getLastModified(file);
		lastAccessed    = fio.getAccessTime(file);
		lastChanged     = fio.getChangeTime(file);		
		
		if (canWrite) {
			System.out.println(path + unnamed.I.C(""));	
		} else {
			System.out.println(path + unnamed.I.C(""));
		}

		if (isEmpty) {
			System.out.println(path + unnamed.I.C(""));
		} else {
			System.out.println(path + unnamed.I.C(""));
		}
		
		if (isFile) {
			System.out.println(path + unnamed.I.C(""));
		} else {
			System.out.println(path + unnamed.I.C(""));
		}
				
		if (isDir) {
			System.out.println(path + unnamed.I.C(""));
		} else {
			System.out.println(path + unnamed.I.C(""));
		}
		
		if (canExecute) {
			System.out.println(path + unnamed.I.C(""));
		} else {
			System.out.println(path + unnamed.I.C(""));
		}
				
		if (canRead) {
			System.out.println(path + unnamed.I.C(""));
		} else {
			System.out.println(path + unnamed.I.C(""));
		}		
		
		if (exists) {
			System.out.println(path + unnamed.I.C(""));
		} else {
			System.out.println(path + unnamed.I.C(""));
		}
		
		System.out.println(unnamed.I.C("") + new Date(lastModified).toString());
		System.out.println(unnamed.I.C("") + new Date(lastAccessed).toString());
		System.out.println(unnamed.I.C("") + new Date(lastChanged).toString());
	}

	/**
	 * Creates the file system implementation suited to the current runtime.
	 * 
	 * @return
	 * 		An implementation of a FileSystemApi object.
	 */
	public static FileSystemApi createFileSystem(){
		if (PlatformUtil.isAlternatePlatform()){
			return new NioFileOperations();
		} else {
			return new LocalFileSystem();
		}
	}
}
