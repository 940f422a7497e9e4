/*
 * Declares the file manager's server-side operations. Each one except decommission takes the
 * HttpServletRequest of the current call, so an implementation can read request and session
 * context. Most calls pair an ownerToken with paths or file names and return either a holder
 * object or a String. Calls that can fail in an expected way declare AFEException.
 * getConfigParameters is the only member that also receives the HttpServletResponse.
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

/**
 * Interface between FileManServiceImpl and the implenting class. 
 */
public interface FileManagerServer {
	/**
	 * Takes three separate tokens and returns nothing, so the caller gets no report of whether an
	 * upload was actually stopped.
	 */
	void abortUpload(HttpServletRequest httpServletRequest, String clientToken, String ownerToken, String paramUploadToken);
	ActiveClientsHolder fetchActiveClients(HttpServletRequest httpServletRequest, String uploadToken);
	/**
	 * Unlike setFileNote, which returns a String, this returns a FileNoteHolder and declares no
	 * checked exception; forceRefresh comes straight from the RPC caller.
	 */
	FileNoteHolder fetchFileNote(HttpServletRequest httpServletRequest, String ownerToken, String targetPath, String paramUserLoginName, boolean forceRefresh);
	FileVersionHolder fetchFileVersions(HttpServletRequest httpServletRequest, String ownerToken, String targetPath, String paramUserLoginName);
	/**
	 * This is the only member that returns a java.io.File, which is the implementation's
	 * resolution of paramTargetPath for the given owner.
	 */
	File getFilePath(HttpServletRequest httpServletRequest, String ownerToken, String paramTargetPath);
	/**
	 * The fourth argument, dirPath, is where the RPC servlet passes its fileType value.
	 */
	FileHolder[] getFiles(HttpServletRequest httpServletRequest, String ownerToken, String clientPath, String dirPath) throws AFEException;
	FolderHolder[] getFolders(HttpServletRequest httpServletRequest, String ownerToken, String clientPath) throws AFEException;
	/**
	 * The boolean chooses between locking and releasing the target path, and the servlet forwards
	 * its lock flag here.
	 */
	LockFileStatus lockOrRelease(HttpServletRequest httpServletRequest, boolean val, String ownerToken, String paramTargetPath, String paramUserLoginName);
	/**
	 * The date bounds are plain long values, which the servlet fills from its from and to
	 * arguments.
	 */
	SpecialFileHolder searchFiles(HttpServletRequest httpServletRequest, String ownerToken, String expr, String targetPath, String paramFileType, long paramMinDateLong, long paramMaxDateLong);
	String setFileNote(HttpServletRequest httpServletRequest, String ownerToken, String targetPath, String paramUserLoginName, String paramNote);
	String unzipFiles(HttpServletRequest httpServletRequest, String ownerToken, String paramTargetPath, String paramUserLoginName) throws AFEException;
	String getLoggedInUserName(HttpServletRequest httpServletRequest) throws AFEException;
	String verifyPath(HttpServletRequest httpServletRequest, String ownerToken, String userLoginName) throws AFEException;
	/**
	 * Several names in one directory are handled by a single call through the fileNames array.
	 */
	String deleteFile(HttpServletRequest httpServletRequest, String ownerToken, String userLoginName, String[] fileNames) throws AFEException;
	String newFolder(HttpServletRequest httpServletRequest, String ownerToken, String paramTargetPath, String userLoginName) throws AFEException;
	/**
	 * This is the only member whose request is not the first parameter, because the copy-or-cut
	 * boolean comes first.
	 */
	String cutOrCopy(boolean val, HttpServletRequest httpServletRequest, String ownerToken, String targetDirPath, String[] targetFileNames) throws AFEException;
	/**
	 * Takes the same thirteen values as generatePublicLink but returns a PublicLinkMeta and
	 * declares no checked exception.
	 */
	PublicLinkMeta generatePublicLinkWithMeta(HttpServletRequest httpServletRequest, String ownerToken, String targetPath, String[] targetFileNames, boolean relativeDownloadUrl, int expiryInHours,
			boolean multiTimeDownload, String paramToken, String challengeViaEmail, String senderEmail, String recipientEmail, String extraMessage, String additionalHtml, boolean useGoogleCharts);
	/**
	 * Has a parameter list identical to generatePublicLinkWithMeta, but returns a String and may
	 * throw AFEException.
	 */
	String generatePublicLink(HttpServletRequest httpServletRequest, String ownerToken, String targetPath, String[] targetFileNames, boolean relativeDownloadUrl, int expiryInHours, boolean multiTimeDownload,
			String paramToken, String challengeViaEmail, String senderEmail, String recipientEmail, String extraMessage, String additionalHtml, boolean useGoogleCharts) throws AFEException;
	String downloadPreReqQuestion(HttpServletRequest httpServletRequest, String ownerToken, String targetPath, String[] dragOutUrls) throws AFEException;
	/**
	 * The answer call carries only a token and an int besides the request, with no ownerToken or
	 * path, so those two values are all it has to work with.
	 */
	String downloadPreReqAnswer(HttpServletRequest httpServletRequest, String paramToken, int answer) throws AFEException;
	String zipFiles(HttpServletRequest httpServletRequest, String ownerToken, String targetPath, String userLoginName, String[] fileNames) throws AFEException;
	/**
	 * There is no ownerToken parameter and no checked exception, and target paths and drag-out
	 * URLs arrive as arrays.
	 */
	String synchronizeFiles(HttpServletRequest httpServletRequest, String[] targetPath, String src, String uploadToken, String[] dragOutUrls);
	String rename(HttpServletRequest httpServletRequest, String ownerToken, String srcPath, String targetDirName, String userLoginName) throws AFEException;
	UploadingFileStatus getUploadingFileStatus(HttpServletRequest httpServletRequest);
	/**
	 * The same PasteOptions type is both taken and returned, so the implementation can hand back
	 * updated options.
	 */
	PasteOptions paste(HttpServletRequest httpServletRequest, String ownerToken, String userLoginName, PasteOptions pasteOptions) throws AFEException;
	MountingPoint[] getMountingPoints(HttpServletRequest httpServletRequest) throws AFEException;
	ConfigParamHolder getConfigParameters(HttpServletRequest httpServletRequest, HttpServletResponse httpResponse);
	/**
	 * Returns a primitive boolean, and the RPC servlet widens it to Boolean.
	 */
	boolean verifyEncryptionPassword(HttpServletRequest httpServletRequest, String ownerToken, String targetPath, String userLoginName, String passphrase);
	/**
	 * This is the only member without a request, so it cannot rely on any per-call context.
	 */
	void decommission();
}
