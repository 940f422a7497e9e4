/*
 * Declares the server-side file-manager operations, each taking the current HttpServletRequest,
 * and most also a folder path and a session id. Results come back as strings, a java.io.File, or
 * holder types from the client package. 15 of the 29 methods declare AFEException. The others,
 * decommission, getConfigParameters, generatePublicLinkWithMeta, lockOrRelease and every method
 * after the two downloadPreReq calls, declare no checked exception, so callers get no compile-time
 * prompt to handle failures there.
 */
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

public interface FileManagerServer {
	
	public void decommission();
	
	public String getLoggedInUserName(HttpServletRequest request) throws AFEException;
	
	/**
	 * The only method given the HttpServletResponse as well as the request.
	 */
	public ConfigParamHolder getConfigParameters(HttpServletRequest request, HttpServletResponse response);
	
	public String verifyPath(HttpServletRequest request, String pathWithSeparators, String sessionId) throws AFEException;
	
	public MountingPoint[] getMountingPoints(HttpServletRequest request) throws AFEException;
	
	public FolderHolder[] getFolders(HttpServletRequest request, String folderPath, String sessionId) throws AFEException;

	public FileHolder[] getFiles(HttpServletRequest request, String folderPath, String sortField, String sessionId) throws AFEException;

	/**
	 * File names come last here, after sessionId, whereas zipFiles puts the zip file name before
	 * sessionId.
	 */
	public String deleteFile(HttpServletRequest request,String folderPath, String sessionId, String[] fileNames) throws AFEException;

	public String newFolder(HttpServletRequest request,String parentFolderPath, String folderName, String sessionId) throws AFEException;

	public String zipFiles(HttpServletRequest request,String folderPath, String zipFileName, String sessionId,String [] fileNamesArray) throws AFEException;

	public String unzipFiles(HttpServletRequest request,String folderPath,String sessionId,String zipFileName) throws AFEException;
	
	public String rename(HttpServletRequest request,String folderPath,String sessionId,String oldName,String newName) throws AFEException;

	/**
	 * One method serves both operations: isCut true selects cut, false selects copy.
	 */
	public String cutOrCopy(boolean isCut, HttpServletRequest request,String folderPath, String sessionId,String[] fileNames) throws AFEException;

	/**
	 * Takes a PasteOptions and returns one, so the caller receives an options object rather than a
	 * status string.
	 */
	public PasteOptions paste(HttpServletRequest request,String sourceFolderPath, String sessionId,PasteOptions pasteOptions) throws AFEException;
	
	public String generatePublicLink(HttpServletRequest request,String folderPath,String sessionId,String[] fileNames,boolean allowExpiry,int expirationDays,boolean isPasswordLocked,String password,String addressee, String subject,String message,String fromAddress,String replyToAddress,boolean askSender) throws AFEException;

	/**
	 * Same parameters as generatePublicLink, but returns a PublicLinkMeta and declares no
	 * AFEException.
	 */
	public PublicLinkMeta generatePublicLinkWithMeta(HttpServletRequest request,String folderPath,String sessionId,String[] fileNames,boolean allowExpiry,int expirationDays,boolean isPasswordLocked,String password,String addressee, String subject,String message,String fromAddress,String replyToAddress,boolean askSender);

	/**
	 * lockAction chooses between locking and releasing the named file.
	 */
	public LockFileStatus lockOrRelease(HttpServletRequest request,boolean lockAction,String folderPath,String sessionId,String fileName);
	
	public String downloadPreReqQuestion(HttpServletRequest request,String folderPath,String sessionId,String[] fileNames) throws AFEException;
	
	/**
	 * Unlike the other calls, it identifies its target by downloadSessionId and an int answer, not
	 * by folder path and session id.
	 */
	public String downloadPreReqAnswer(HttpServletRequest request,String downloadSessionId, int answer) throws AFEException;

	public ActiveClientsHolder fetchActiveClients(HttpServletRequest request,String sessionId);
	
	/**
	 * Returns a java.io.File and takes no session id, unlike the folder operations above.
	 */
	public File getFilePath(HttpServletRequest request,String folderPath, String fileName);
	
	public UploadingFileStatus getUploadingFileStatus(HttpServletRequest request);
	
	/**
	 * File names arrive joined in one delimited string rather than as an array, so the
	 * implementation must split them.
	 */
	public void abortUpload(HttpServletRequest request,String folderPath, String uniqueUploadId, String filesNamesSeparatedByDelimiter);
	
	public String synchronizeFiles(HttpServletRequest request, String[] fileNames, String folderPath, String clientId, String[] paramTokens);
	
	/**
	 * Takes no session id; the two long bounds limit results by modification time, and the result
	 * is a SpecialFileHolder rather than a plain array.
	 */
	public SpecialFileHolder searchFiles(HttpServletRequest request,String path, String sortBy, String nameSnippet, String contentSnippet,long modifiedAfter,long modifiedBefore);
	
	public FileVersionHolder fetchFileVersions(HttpServletRequest request,String folderPath,String sessionId,String fileName);
	
	/**
	 * includeHistory selects whether history is included along with the note.
	 */
	public FileNoteHolder fetchFileNote(HttpServletRequest request,String folderPath, String sessionId, String fileName, boolean includeHistory);

	/**
	 * Argument order differs from fetchFileNote: fileName comes before sessionId here, so swapped
	 * string arguments compile without warning.
	 */
	public String setFileNote(HttpServletRequest request,String folderPath, String fileName, String sessionId, String note);

	public boolean verifyEncryptionPassword(HttpServletRequest request,String folderPath, String sessionId, String fileName,String encryptPassword);



}
