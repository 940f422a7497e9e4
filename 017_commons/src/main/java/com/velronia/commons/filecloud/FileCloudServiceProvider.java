package com.velronia.commons.filecloud;

import com.velronia.commons.util.config.ConfigParameter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Operations a storage backend offers. Files are addressed by share name, a folder path within the
 * share, and a file name.
 */
public interface FileCloudServiceProvider {

	public boolean createShare(String fileShareName) throws FileCloudException;

	public boolean deleteFile(String fileShareName, String folderPath, String fileName) throws FileCloudException;
	
	public boolean deleteShare(String fileShareName) throws FileCloudException;
	
	public boolean downloadFile(String fileShareName, String folderPath, String fileName, OutputStream output) throws FileCloudException;
	
	public boolean downloadFile(String fileShareName, String folderPath, String fileName, File localFile) throws FileCloudException;
	
	public boolean exists(String fileShareName, String folderPath, String fileName) throws FileCloudException;

	public List<RemoteFile> getFolderContent(String fileShareName, String folderPath) throws FileCloudException;
	
	/**
	 * Returns a human readable version that can be displayed on the user interface
	 */
	public String getVersion();
	
	public boolean renameFile(String fileShareName, String folderPath,String existingFileName, String newFileName) throws FileCloudException;
	
	/**
	 * Sets the configuration parameters. It is optional to set the parameters on the implementation. No exceptions are
	 * thrown. If some expected parameters are missing, handle it, log it and keep going. Do not worry, if you are not
	 * going to use the parameters.
	 */
	public void setConfiguration(List<ConfigParameter> parameters);
	
	public void uploadFile(String fileShareName, String folderPath, String fileName, InputStream inputStream, long fileLength) throws FileCloudException;

	/**
	 * Uploads under the local file's own name, since no remote name is passed.
	 */
	public void uploadFile(String fileShareName, String folderPath, File localFile) throws FileCloudException;

	/*
	 * Attempts to validate the parameters, using the target file cloud system
	 */
	public void validateConnection() throws FileCloudException;

}
