package com.velronia.commons.util.fileio;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface FileSystemApi {

	/**
	 * Returns the last modification time of the file
	 * 
	 * @param source
	 * @return
	 */
	public long getLastModified(File source);

	/**
	 * List files in a directory that matches the specific pattern. The pattern
	 * can be *, *.*, or similar wildcard expressions.
	 * 
	 * @param source
	 *            The directory to look into looking for files matching the
	 *            pattern.
	 * @param string
	 *            The pattern to match. Can be *, *.*, etc.
	 * @return
	 *        The list of files/folders that match the specific pattern 
	 */
	public List<File> listFilesMatching(File source, String string);

	/**
	 * Locates the position of the first instance of the specified pattern in
	 * the file.
	 * @param file
	 *            The source file to lookup. (Cannot be a directory)
	 * @param pattern
	 *            The pattern to search for
	 * @return The character position in the file where the pattern is found
	 *         first, -1 in case the pattern is not found
	 */
	public int indexOfPattern(File file, String pattern);

	/**
	 * Returns the time when the specific file/folder was changed
	 * @param file
	 * @return
	 */
	public long getChangeTime(File file);

	/**
	 * Returns true if the specified resource is a directory, false otherwise
	 * @param file
	 * 		The resource to be tested
	 * @return
	 * 		true if the the resource is a folder, false otherwise
	 */
	public boolean isDirectory(File file);

	/**
	 * Copies a single file from a source to a destination.
	 * @param source
	 * 		The source file to copy
	 * @param target
	 * 		The destination of the file
	 * @return
	 * 		true on success, false otherwise
	 */
	public boolean copyFile(File source, File target);

	/**
	 * Returns true if the specified file/folder is accessible.
	 * @param file
	 *            The file to test
	 * @return true if it is accessible, false otherwise
	 */
	public boolean isAccessible(File file);

	/**
	 * Returns true if the specific file/folder is a symbolic link, false 
	 * otherwise
	 * @param file
	 * 		The file to test
	 * @return
	 * 		true if it is a symbolic link
	 * @throws IOException
	 */
	public boolean isSymlink(File file) throws IOException;

	/**
	 * Returns true if the given file/folder is a symbolic link, false otherwise
	 * @param file
	 * 		The file to test
	 * @return
	 * 		true if it is a symbolic link
	 * @throws IOException
	 */
	public boolean isSymbolicLink(File file) throws IOException;

	/**
	 * Returns true if the specified file matches the specified extension.
	 * @param file
	 * 		The file to test
	 * @param ext 
	 * 		The extension to test against
	 * @return
	 * 		true if it matches, false otherwise
	 * @throws IOException
	 */
	public boolean matchesExtension(File file, String ext) throws IOException;

	/**
	 * Returns true if the given file can be read otherwise returns false.
	 * @param file
	 * 		The file to check for accessibility
	 * @return
	 * 		true if the file is accessible, false otherwise
	 */
	public boolean canRead(File file);

	/**
	 * Returns true if the given file matches the pattern.
	 * @param file
	 * 		The file to be tested
	 * @param pattern
	 * 		The expression to test against
	 * @return
	 * 		true if it matches, false otherwise
	 */
	public boolean matchesWildcard(File file, String pattern);

	/**
	 * Copy sourceDir into targetDir
	 * @param sourceDir
	 * 		The source directory
	 * @param targetDir
	 * 		The target directory
	 * @throws IOException
	 */
	public boolean copyDirectory(File sourceDir, File targetDir)
			throws IOException;

	/**
	 * Returns the last error encountered during a File System
	 * operation.
	 * @return
	 * 		A string describing what happened. A null value is 
	 * 		returned in case an error message is not available.
	 */
	public String getLastError();

	/**
	 * Deletes the file/folder using the most secure method available
	 * @param file
	 * 			the file to be securely deleted
	 * @return
	 * 		true on success, false otherwise
	 * @throws IOException
	 */
	public boolean secureDelete(File file) throws IOException;

	/**
	 * Returns true if the given file/directory exists and can be accessed.
	 * @param file
	 * 		The file to test
	 * @return
	 * 		true if the resource exist and can be accessed, false otherwise
	 */
	public boolean exists2(File file);
	
	/**
	 * Returns true if the directory is empty
	 * @param target
	 * 		The directory to be tested
	 * @return
	 * 		true if it is empty, false otherwise
	 */
	public boolean isEmptyDirectory(File target);
	
	/**
	 * Deletes the given target using the most appropriate approach supported by the
	 * underlying operating system
	 * @param target
	 * 			the the file to be deleted
	 * @return
	 * 		true on success, false otherwise
	 * @throws IOException
	 */
	public boolean deleteViaShell(File target) throws IOException;

	/**
	 * Relocates a file from the source to the destination. If the destination
	 * exists, the source is appended to it and then deleted.
	 * @param source
	 * 		  The file/directory to be relocated.
	 * @param dest
	 * 		  The destination to which the file must be copied over to
	 * @return
	 * 		  true on success, false otherwise
	 */
	public boolean renameOrCopy(File source, File dest);

	/**
	 * Returns the last time when the given file was accessed.
	 * @param target
	 * 		The file in question
	 * @return
	 */
	public long getAccessTime(File target);

	/**
	 * Returns true if the source and the destination contain the same file.
	 * @param source
	 * 			The first file to test
	 * @param dest
	 * 			The second file to test
	 * @return
	 * 			true if the two files are same, false otherwise
	 */
	public boolean isSameFile(File source, File dest);

	/**
	 * Creates the parent folders of the given file/folder.
	 * @param f
	 * 		The file/folder which needs the parents to be created
	 */
	public void createDirectories(File f);

	/**
	 * Returns true if the given file is a file.
	 * @param target
	 * 		The resource to be tested
	 * @return
	 * 		Returns true if the resource corresponds to a file
	 */
	public boolean isFile(File target);

	/**
	 * Checks if the given target is writable.
	 * @param target
	 * 		 The file to be tested
	 * @return
	 * 		true if it is writable, false otherwise
	 */
	public boolean isWritable(File target);

	/**
	 * It sets the write flag to the file.
	 * @param f
	 *      The file whose write flag needs to be modified
	 * @param writable
	 *      Set to true if the write flag is to be set, false otherwise
	 */
	public boolean setWritable(File f, boolean writable) throws IOException;

	/**
	 * Returns a File representing the parent path
	 * @param file
	 * 		   The file whose parent information is required
	 * @return
	 * 		  The parent information
	 */
	public File resolveParent(File file);

	/**
	 * Moves the given file to the trash
	 * @param file
	 * 		The file to be moved to trash
	 * @return
	 * 		true on success, false otherwise
	 * @throws IOException
	 */
	public boolean moveToTrash(File file) throws IOException;

	/**
	 * Moves from the source to the target.
	 * @param source
	 * 		The source file
	 * @param dest
	 * 	    The destination file
	 * @param consumeSource
	 *       When set to true, the source file is consumed during the operation otherwise
	 *       it is left as is.
	 * @return
	 *      true on success, false otherwise
	 */
	public boolean moveFile(File source, File dest, boolean consumeSource);

	/**
	 * Returns true if the given file is a hidden
	 * @param target
	 * 		The file/directory to be tested
	 * @return
	 * 		true if it is hidden, false otherwise
	 */
	public boolean isHidden(File target);


	/**
	 * Returns true if the given file/folder can be executed
	 * @param target
	 * 		The file/folder to be tested
	 * @return
	 * 		true if it can be executed, false otherwise
	 */
	public boolean canExecute(File target);


	/**
	 * Moves the file from source to destination, retrying and falling back
	 * to a copy if needed.
	 * @param source
	 * 		   The file to be relocated
	 * @param target
	 * 		   The target location
	 * @return
	 * 		   true on success, false otherwise
	 */
	public boolean moveFileWithRetry(File source, File target);
}
