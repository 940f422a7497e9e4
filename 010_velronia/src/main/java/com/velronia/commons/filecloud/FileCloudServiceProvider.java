package com.velronia.commons.filecloud;

import com.velronia.commons.util.config.ConfigParameter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface FileCloudServiceProvider {
 	/**
 	 * Returns the files and folders in the specified folder of the share.
 	 * 
 	 * @param shareName name of the shared folder
 	 * @param folderPath Relative path to the folder starting just below the share
 	 * @return List<RemoteFile> List of files and folders
 	 */
 	public List<RemoteFile> getFolderContent(String shareName, String folderPath) throws FileCloudException;
 	
	/**
	 * Uploads the specified file to a folder location that is specified using the folderPath.
	 * If the folderPath is null, the root folder is inferred
	 */
	public void uploadFile(String shareName, String folderPath, File fileToUpload) throws FileCloudException;
	
	/**
	 * Uploads the content of the stream as a file with the specified name.
	 */
	public void uploadFile(String shareName, String folderPath, String fileName, InputStream inputstream, long size) throws FileCloudException;

	/**
	 * Downloads the specified file to the given local file.
	 */
	public boolean downloadFile(String shareName, String folderPath, String fileName, File targetLocaltion) throws FileCloudException;

	public boolean downloadFile(String shareName, String folderPath, String fileName, OutputStream outputStream) throws FileCloudException;

	/**
	 * Returns the version of the client provider
	 */
	public String getVersion() ;
	
	/**
	 * Validates the connection and throws an exception if the validation fails
	 * @throws FileCloudException If validation fails
	 */
	public void validateConnection() throws FileCloudException ;

	/**
	 * @param shareName name of the shared folder in which the file resides
	 * @param folderPath Relative path to the folder  starting just below the that identified by shareName 
	 * @param oldName old name of the file
	 * @param newName new name of the file
	 * @throws FileCloudException
	 */
	public boolean renameFile(String shareName, String folderPath, String oldName, String newName) throws FileCloudException ;

	public void setConfiguration(List<com.velronia.commons.util.config.ConfigParameter> config) ;
	 
	/**
	 * Deletes the file using the arguments specified below.
	 * <p>
	 * @param shareName shared folder under which the file resides
	 * @param folderPath Relative path to the folder  starting just below the that identified by shareName 
	 * @param filePath name of the file
	 * @return true is file is deleted 
	 * @throws FileCloudException
	 */
	public boolean deleteFile(String shareName, String folderPath, String filePath) throws FileCloudException ;
	
	/**
	 * Delete the specified share.
	 * @param shareName name of the share to be deleted.
	 * @return true if the share is deleted
	 */
	public boolean deleteShare(String shareName) throws FileCloudException ;

	/**
	 * Creates the specified share.
	 * 
	 * @param share name of the share to be created
	 * @return true if the share was created or already exists; false otherwise
	 */
	public boolean createShare(String share) throws FileCloudException ;

	/**
	 * Returns true if there's a file with the specified name under the specified shared folder, 
	 * folder location relative to the specified folder.
	 */
	public boolean exists(String shareName, String folderPath, String fileName) throws FileCloudException ;
}
