package com.velronia.commons.util.fileio;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Common Interface to work with files and directories. 
 */
public interface FileOperations2 {
	
	/**
	 * The meaning of base path is two fold. If the path of a file is provided using only a string, then the base path is used to create a file. 
	 * Note: This is a bit redundant, if getRoot() is also implemented. 
	 */
	String getBasePath();
	
	/**
	 * Checks if an existing file has execute privileges. If it does not exists, error is thrown. 
	 */
	boolean isExecutable(File path);

	/**
	 * Checks if an existing file has read privileges. If it does not exists, error is thrown. 
	 */
	boolean isReadable(File path);

	/**
	 * Checks if an existing file has write privileges. If it does not exists, error is thrown. 
	 */
	boolean isWritable(File path);
	
	/**
	 * Returns if the path refers to a directory. If it does not exists, error is thrown. 
	 */
	boolean isDirectory(File path);
	
	/**
	 * Returns if the path refers to a file. If it does not exists, error is thrown. 
	 */
	boolean isFile(File path);
	
	/**
	 * Returns if the path refers to an empty directory It the path does not exists or it does not refer to a 
	 * directory then it returns false. 
	 */
	boolean isEmptyDirectory(File dir);
	
	/**
	 * Returns if the two path are resolved to a physical path and they map to the same physical object, a file or folder. 
	 * If either one these paths are virtual, this methods will throw an error. 
	 */
	boolean isSameFile(File path1, File path2);

	/**
	 * Rename the given location to the target specified.  
	 */
	boolean moveFile(File src, File target);

	/**
	 * Renames the given location to the target; when that fails and retry is set, retries once after a second,
	 * then copies and deletes the source.
	 */
	boolean moveFileWithFallback(File src, File target, boolean retry);
	
	/**
	 * Checks if the given file has the hidden attribute. If it does not exists, it returns false and will not generate error. 
	 * In Windows it will check the "hidden" property. In UNIX it will check if the file name begins with a "." 
	 */
	boolean isHidden(File path);	

	/**
	 * Checks if a path (file or folder) is actually a symbolic link, a 
	 * shortcut like file to a real file or directory. 
	 */
	boolean isLinkedFile(File path);
	
	File getRoot(File path);
	
	/**
	 * Create a directory in the given path. If the parent directory does not exists it shall create all the required 
	 * parent directories. 
	 * @param dir Path of the directory to be created. This path must not exists. 
	 */	
	boolean mkdirs2(File dir) throws IOException;
	
	/**
	 * Create an empty file in the given path. 
	 * @param file Path of the file to be created. This method shall create the parent directories structure. 
	 * @throws IOException 
	 */
	boolean createFile(File file) throws IOException;
	
	/**
	 * Create an empty directory at the given path. If a directory exists with the same name, then it does nothing. 
	 * @param dir Path to the directory to be created
	 * @return Returns if a fresh new directory was created
	 */
	boolean createDirectory(File dir) throws IOException;

	/**
	 * Return a collection of files in the given directory that match the specified search pattern. If the specified 
	 * path exists but it does not refer to a folder this method will return a null. If the specified path does not 
	 * exists at all it shall return a null too. If the search pattern is null, then all the files shall be returned. 
	 * The matching of the search pattern depends on the platform. 
	 */
	List<File> listFilesMatching(File dir, String pattern);
	
	/**
	 * Returns the time of file creation. If the file does not actually exists then it shall throw an error. 
	 */
	long getCreationTime(File path);
	
	/**
	 * Returns the last time the file was accessed, if the platform supports it. If the file does not exists it shall throw an error. 
	 */
	long getLastAccessTime(File path);
	
	/**
	 * Returns the last time the file was modified. 
	 */
	long getLastModified(File path);
	
	/**
	 * Sets the contents of a file to the text specified. Creates folders if required. 
	 * @param filePath Path of the file to which the contents are to be pushed to 
	 * @param text Contents to be written to the give file
	 * @return Returns if the file contects were saved successfully 
	 * @throws IOException
	 */
	boolean setContents(File filePath, String text) throws IOException;
	
	/**
	 * Sets the execution permission on a target file. If a wrong platform operation is attempted, it shall throw an error. 
	 */
	boolean setExecutable(File file, boolean bool) throws IOException;
	
	/**
	 * Checks if a given path is a symlink or a equivalent type, in the current platform, to a shortcut. 
	 * On Linux it would be a symbolic link. On Windows it would be a windows shortcut file. On Mac, it would be an alias. 
	 * @param path Path where the link file is located. 
	 */
	boolean isSymlink(File path);

	/**
	 * Delete a given file if it is either empty directory or a empty file.  
	 */
	boolean deleteIfEmpty(File path) throws IOException;

	/**
	 * Delete a directory and all files and directories that are children of it.  
	 */
	boolean deleteRecursively(File file) throws IOException;
	
	/**
	 * Checks to see if a given file contains a certain chunk of data string. This can be a very slow operation and shall be used 
	 * for small files only. 
	 */
	boolean containsText(File file, String searchString);
	
	/**
	 * Copies the data from the defined source file to the target file. If the target file exists and overwrite is not set to true
	 * then this operation shall terminate. The data is copied, existence of the file in the same location is not ensured. 
	 */
	boolean copyFile(File dir, File to, boolean overwriteFlag);

	/**
	 * Copies a file to the given target. If the target is a directory, the file is copied into the directory 
	 * with the same filename. 
	 */
	boolean copyTo(File source, File target);

	boolean compareFiles(File first, File second);

	/**
	 * Copy Source file to the target file. If the target exists then it overwrites. 
	 */
	boolean copy(File source, File target) throws IOException;

	/**
	 * Count the number of times a text occurs in a file. 
	 */
	int countMatches(File textFile, String searchText);
	
	/**
	 * Run the command given and wait for completion
	 */
	void runSystemCommand(File file);

	/**
	 * Rename the source file to the target; if the target exists, the source is appended to it. 
	 */
	boolean renameTo(File srcFile, File destFile);

	boolean createLink(File file) throws IOException;

	/**
	 * Copies the source file to the target file. 
	 */
	boolean copyFile(File src, File dest);
}
