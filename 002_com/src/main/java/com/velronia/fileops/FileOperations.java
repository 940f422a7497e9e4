package com.velronia.fileops;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The set of file operations an implementation provides.
 * 
 * Obtain an instance using {@link FileInspector#createFileOperations()}
 * 
 */
public interface FileOperations {

	boolean deleteFile(File target) throws IOException;

	boolean deleteDirectory(File target) throws IOException;

	boolean isExecutable(File file);

	boolean isDirectory(File directory);

	boolean copyFile(File pSource, File pDestination) throws IOException;
	
	/**
	 * Given a file or directory object, find and return the object that represents its root
	 * 
	 * @param file
	 * @return
	 */
	File getRoot (final File file);
	
	/**
	 * @return	the root path
	 */
	String getRootPath ();

	boolean moveFile(File pSource, File pTarget);
	
	/**
	 * Return all the files matching the given name pattern
	 * 
	 * @param source
	 * @param pattern
	 * @return
	 */
	List<File> findFiles(File source, String pattern);

	/**
	 * Check to see if the file is System
	 * 
	 * @param file
	 * @return
	 */
	boolean isSystemFile(File file);

	boolean isEmpty(File directory);

	/**
	 * Check to see if the given file is an Archive that is known to this implementation
	 * 
	 * @param file
	 * @return
	 */
	boolean isArchive(File file);

	boolean isSymlink(File file) throws IOException;

	boolean writeText(File file, String text) throws IOException;

	boolean isHidden(File systemFile);

	boolean isReadable(File file);

	boolean isWritable(File file);

	boolean isFile(File file);

	int countMatches(File file, String text);

	boolean copyTo(File toBeDeleted, File pTrash);

	boolean replaceFile(File oldFile, File newName);

	boolean copyFileOptionally(File org, File copy, boolean optional);
	
	long getLastModified(File file);

	boolean matchesName(File file, String path);

	long getCreationTime(File file);

	long getLastAccessTime(File file);

	boolean isSameFile(File left, File right);

	boolean createFile(File file) throws IOException;

	boolean createDirectory(File file, boolean dirs) throws IOException;

	boolean createNewFile(File file) throws IOException;

	void runCommandOn(File aFile);

}
