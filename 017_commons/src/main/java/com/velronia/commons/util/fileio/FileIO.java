package com.velronia.commons.util.fileio;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * File operations abstracted per platform. FileIOBase has methods with the same signatures for
 * getRootFile and grantExecutionPermission.
 */
public interface FileIO {

	public boolean createSymbolicLink(File source, File target);

	public int checkIfFullPermissionIsAvailable(File fileToScan, String userName);

	public void grantExecutionPermission(File file);

	public boolean isExecutable(File file);

	public boolean isSymbolicLink(File file);

	public long getCreationTime(File file);

	public long getLastAccessTime(File file);

	/**
	 * Get {@link java.lang.System#currentTimeMillis()} of the last modified time
	 * in a file
	 * 
	 * @return System time when file was last modified
	 */
	public long getLastModifiedTime(File file);

	/**
	 * Returns the root of the path of the given file.
	 * 
	 * @param file
	 * @return
	 */

	public File getRootFile(File file);

	/**
	 * The is* checks take a File and return only a boolean, without a reason for a false result.
	 */
	public boolean isDirectory(File file);

	public boolean isHidden(File file);

	public boolean isOtherKind(File file);

	public boolean isReadable(File file);

	public boolean isRegularFile(File file);

	public boolean isWritable(File file);

	/**
	 * We would like to be able to create/rename a file directly in the source
	 * folder (as opposed to writing it in a temp folder and copying to where it
	 * belongs). This method acts as guard to ensure that we do not destroy the
	 * right to create/rename a folder in the source location
	 * 
	 * @param fileOrFolderToCheck
	 *            File or folder that needs to be checked.
	 * @return true if destination path is writable
	 */
	public boolean isWritableAbsolute(File fileOrFolderToCheck);

	/**
	 * Lists the files in a folder.
	 * 
	 * @param path4Directory
	 *            Folder to start
	 * @param pattern4Filter
	 *            Only include files whos filenames match pattern
	 * @return files list
	 */
	public List<File> listFiles(File path4Directory, String pattern4Filter);

	public boolean readOwnerInfo(File sourceFilePath) throws IOException;

	public boolean renameOrAppend(File existingFileName, File newFileName);

	public boolean renameFile(File existingFileName, File newFileName);

	public boolean renameFile(File from, File to, boolean failIfFileIsOpen);

	/**
	 * Read the owner of the file and save it in the mapping file
	 * in the root folder of the space
	 * 
	 * @param sourceFile
	 *            File being copied or moved
	 * @return
	 * @throws IOException
	 */
	public boolean saveOwnerInfo(File sourceFile) throws IOException;

	public boolean saveOwnerInfo(File sourceFile, String srcUserName) throws IOException;

	public boolean saveOwnerInfo(File srcFullName, File targetFullFile) throws IOException;

	public boolean setHidden(File file) throws IOException;

	/**
	 * Set File permissions for one file
	 * 
	 * @param fileOrDir
	 *            The full path to file/folder which needs permissions changed
	 * @param accountName
	 *            Account Name whom the Modify permissions need to be granted
	 */
	public boolean setPermissionsToReadWriteOnWindows(File fileOrDir, String accountName);

	public boolean setReadOnly(File file, boolean readOrNot) throws IOException;

	public boolean setSystem(File file) throws IOException;

	public boolean setSystemAndHidden(File file) throws IOException;

	public boolean copyFile(File srcFile, File dstFile);
	
	/**
	 * Returns a text message rather than an exception, so callers of boolean-returning methods
	 * that failed can find out why.
	 */
	public String getLastError();

}
