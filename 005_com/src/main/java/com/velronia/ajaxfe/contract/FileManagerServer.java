package com.velronia.ajaxfe.contract;

import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ActiveClientsHolder;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.FileVersionHolder;
import com.velronia.ajaxfe.client.FolderHolder;
import com.velronia.ajaxfe.client.LockFileStatus;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.PublicLinkMeta;
import com.velronia.ajaxfe.client.SpecialFileHolder;
import com.velronia.ajaxfe.client.UploadingFileStatus;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Server side contract of the file manager. Errors are reported back to the UI either as
 * result strings or wrapped in an {@link AFEException}.
 */
public interface FileManagerServer {

	/**
	 * Destroy/decommission the file manager instance
	 */
	public void decommission();
	
	/**
	 * Fetch the preferences held in {@link ConfigParamHolder}
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param response The reference to the {@link HttpServletResponse} object
	 * 
	 * @return Returns the {@link ConfigParamHolder} that contains config parameters
	 */
	public ConfigParamHolder getConfigParameters(HttpServletRequest request, HttpServletResponse response);

	/**
	 * Determine if the provided string is a valid path
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param path The path to verify
	 * @param id The client id
	 * @return Returns the verification result
	 * @throws AFEException Throws the {@link AFEException} if an error occurs
	 */
	public String verifyPath(HttpServletRequest request, String path, String id) throws AFEException;
	
	
	/**
	 * Fetch the files/folders in the provided path
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user ID
	 * @param path The path to fetch the files/folders for
	 * @param filter The filter to apply
	 * @return Returns the list of {@link FileHolder}
	 * @throws AFEException Throws the {@link AFEException} if an error occurs
	 */
	public FileHolder[] getFiles(HttpServletRequest request, String user, String path, String filter) throws AFEException;

	/**
	 * Fetch the folders in the provided path
	 *  
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user ID
	 * @param path The path to fetch the folders path for
	 * @return Returns the list of {@link FolderHolder}
	 * @throws AFEException Throws the {@link AFEException} if an error occurs
	 */
	public FolderHolder[] getFolders(HttpServletRequest request, String user, String path) throws AFEException;
	
	/**
	 * Fetch the file/folder notes in the provided path
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user ID
	 * @param path The path
	 * @param filter The file/folder in the passed path to fetch notes for
	 * @param recursive Whether to fetch recursively
	 * @return Returns the {@link FileNoteHolder} which contains list of file/folder notes fetched for the
	 * provided filter and path.
	 */
	public FileNoteHolder fetchFileNote(HttpServletRequest request, String user, String path, String filter, boolean recursive);

	/**
	 * Set the file note for the provided file at the specified path
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user ID
	 * @param path The path
	 * @param currentFile The file whose note is edited
	 * @param newFileNote The note to be set
	 * @return Returns the result report
	 */
	public String setFileNote(HttpServletRequest request, String user, String path, String currentFile, String newFileNote);

	/**
	 * Get previous versions of the file
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user ID
	 * @param path The path 
	 * @param currentFile Fetch the corresponding versions for the mentioned current file
	 * @return Returns the {@link FileVersionHolder} that contains details of file versions
	 */
	public FileVersionHolder fetchFileVersions(HttpServletRequest request, String user, String path, String currentFile);
	
	/**
	 * Abort upload if the upload was in progress
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user id 
	 * @param path The path
	 * @param id The name of the file for which upload being aborted/killed
	 */
	public void abortUpload(HttpServletRequest request, String user, String path, String id);

	/**
	 * Determine different clients/users who are currently logged in
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param id The client id
	 * @return Returns the {@link ActiveClientsHolder} which contains the clients logged in
	 * in the system
	 */
	public ActiveClientsHolder fetchActiveClients(HttpServletRequest request, String id);
	
	/**
	 * Verify the password provided for viewing encrypted file/folder(s).
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param path The path to fetch the files/folders for
	 * @param user The user ID
	 * @param password The password to verify
	 * @param filter The files/folder names filter
	 * @return Returns true if the password provided is correct
	 */
	public boolean verifyEncryptionPassword(HttpServletRequest request, String path, String user, String password, String filter);

	/**
	 * Zip the provided files
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user ID
	 * @param path The path where the files being zipped exist
	 * @param zipFileName The zip file name
	 * @param files The list of files to zip
	 * @return Returns the result report
	 * @throws AFEException Throws {@link AFEException} if an error occurs
	 */
	public String zipFiles(HttpServletRequest request, String user, String path, String zipFileName, String[] files) throws AFEException;

	/**
	 * Unzip the provided file
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user ID
	 * @param path The path where files under operation exist
	 * @param zipFileName The zip file name
	 * @return Returns the result report
	 * @throws AFEException Throws {@link AFEException} if an error occurs
	 */
	public String unzipFiles(HttpServletRequest request, String user, String path, String zipFileName) throws AFEException;

	/**
	 * Generate public links for the provided files
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user name
	 * @param path The path to fetch the files/folders for
	 * @param files The files to generate public links for
	 * @param expires Whether the link should expire
	 * @param days The number of days after which link expires
	 * @param notifyusers Notify the users via email
	 * @param recipients The recipients
	 * @param subject The subject
	 * @param message The message to be sent
	 * @param senderEmail The sender's email
	 * @param senderName The sender's name
	 * @param password The link password
	 * @param pwdProtected Whether links are password protected
	 * @return The report containing details of public link per file
	 * @throws AFEException Throws {@link AFEException} if an error occurs
	 */
	public String generatePublicLink(HttpServletRequest request, String user, String path, String[] files, 
			boolean expires, int days, boolean notifyusers, String recipients, String subject,  
			String message, String senderEmail, String senderName, String password, boolean pwdProtected) 
			throws AFEException;
	/**
	 * Generate public links for the provided files and return them with their meta data
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user name
	 * @param path The path to fetch the files/folders for
	 * @param files The files to generate public links for
	 * @param expires Whether the link should expire
	 * @param days The number of days after which link expires
	 * @param notifyusers Notify the users via email
	 * @param recipients The recipients
	 * @param subject The subject
	 * @param message The message to be sent
	 * @param senderEmail The sender's email
	 * @param senderName The sender's name
	 * @param password The link password
	 * @param pwdProtected Whether links are password protected
	 * @return The {@link PublicLinkMeta} describing the generated links
	 */
	public PublicLinkMeta generatePublicLinkWithMeta(HttpServletRequest request, String user, String path, String[] files, 
			boolean expires, int days, boolean notifyusers, String recipients, String subject,  
			String message, String senderEmail, String senderName, String password, boolean pwdProtected) 
			;
	
	/**
	 * Synchronize files between source and target
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param sourceFiles The source files
	 * @param sourcePath The source path 
	 * @param targetPath The target path
	 * @param targetFiles The target files
	 * @return Returns the information about the synchronized files
	 */
	public String synchronizeFiles(HttpServletRequest request, String[] sourceFiles, String sourcePath, 
			String targetPath, String[] targetFiles);
	
	/**
	 * Delete the provided file(s) at the specified path
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user ID
	 * @param path The path where files need to be deleted
	 * @param fileNames The file names
	 * @return Returns the success failure report
	 * @throws AFEException Throws the {@link AFEException} if an error occurs
	 */
	public String deleteFile(HttpServletRequest request, String user, String path, String[] fileNames) throws AFEException;

	/**
	 * Rename the file at the specified path
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user ID
	 * @param path The path where same exists
	 * @param currentFileName The name of the file to be renamed
	 * @param newNameProposed The new name to use
	 * @return Returns the success or failure report message
	 * @throws AFEException Throws {@link AFEException} if an error occurs
	 */
	public String rename(HttpServletRequest request, String user, String path, String currentFileName, String newNameProposed) throws AFEException;
	
	/**
	 * Cut or copy specified files 
	 * 
	 * @param forCopy Whether it is for copy
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user ID
	 * @param path The path for source files
	 * @param fileNames The list of source files
	 * @return Returns the success or failure report 
	 * @throws AFEException Throws {@link AFEException} if an error occurs
	 */
	public String cutOrCopy(boolean forCopy, HttpServletRequest request, String user, String path, String[] fileNames) throws AFEException;

	/**
	 * Paste the items in the folder
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user ID
	 * @param path The current folder to paste the files
	 * @param gpo The {@link PasteOptions} to be used
	 * @return Returns the resulting {@link PasteOptions}
	 * @throws AFEException Throws {@link AFEException} if an error occurs
	 */
	public PasteOptions paste(HttpServletRequest request, String user, String path, PasteOptions gpo) throws AFEException;
	
	/**
	 * Get the user name of the currently logged-in user
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @return The user name of the currently logged in user
	 * @throws AFEException Throws {@link AFEException} if an error occurs
	 */
	public String getLoggedInUserName(HttpServletRequest request) throws AFEException;
	
	/**
	 * Get the files to be uploaded or which are currently being uploaded
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object 
	 * @return Returns the {@link UploadingFileStatus} that contains details of the files being uploaded
	 */
	public UploadingFileStatus getUploadingFileStatus(HttpServletRequest request);
	
	/**
	 * Returns quota information
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user 
	 * @return Returns the information containing quota usage
	 * @throws AFEException Throws {@link AFEException} if an error occurs
	 */
	public String getQuotaValue(HttpServletRequest request, String user) throws AFEException;
	
	
	/**
	 * Lock files or release the locking
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param lock Whether to lock the file or release the lock
	 * @param user The user ID
	 * @param path The path of the file
	 * @param fileName The file name
	 * @return The status of locked file
	 */
	public LockFileStatus lockOrRelease(HttpServletRequest request, boolean lock, String user, String path, String fileName);

	/**
	 * Search for files starting from specified path 
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user ID
	 * @param path The path to fetch the file/folders for
	 * @param query The query to be used for searching
	 * @param filter The filter to be used in combination with query
	 * @param period The query start time in milliseconds
	 * @param toperiod The query end time in milliseconds
	 * @return The {@link SpecialFileHolder} holding the search result
	 */
	public SpecialFileHolder searchFiles(HttpServletRequest request, String user, String path, String query, String filter, long period, long toperiod);
	
	/**
	 * Returns the file object for the provided file path
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user ID
	 * @param filepath The file path
	 * @return Returns the {@link File} object for the path
	 */
	public File getFilePath(HttpServletRequest request, String user, String filepath);

	/**
	 * Create a new folder under the provided folder
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user ID
	 * @param path The path where the folder needs to be created
	 * @param newFolderName The name of the folder to create
	 * @return Returns the success or failure report 
	 * @throws AFEException Throws {@link AFEException} if an error occurs
	 */
	public String newFolder(HttpServletRequest request, String user, String path, String newFolderName) throws AFEException;

	/**
	 * Return the mounting points for the provided request
	 * 
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @return The {@link MountingPoint} array that holds the list of mounting points
	 * @throws AFEException Throws {@link AFEException} if an error occurs
	 */
	public MountingPoint[] getMountingPoints(HttpServletRequest request) throws AFEException;
	

	/**
	 * Get the pre-requisite question that user must answer successfully
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user ID
	 * @param path The path of the files
	 * @param filenames The files to download
	 * @return The question
	 * @throws AFEException Throws {@link AFEException} if an error occurs
	 */
	public String downloadPreReqQuestion(HttpServletRequest request, String user, String path, String[] filenames) throws AFEException; 

	/**
	 * Answer pre-requisite question
	 * @param request The reference to the {@link HttpServletRequest} object
	 * @param user The user ID
	 * @param indexOfItemInQueueToDownload The index of the next item in the download queue
	 * @return The answer result
	 * @throws AFEException Throws {@link AFEException} if an error occurs
	 */
	public String downloadPreReqAnswer(HttpServletRequest request, String user, int indexOfItemInQueueToDownload) throws AFEException; 
}
