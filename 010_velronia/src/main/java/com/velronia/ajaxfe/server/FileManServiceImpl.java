/*
 * Exposes the file manager's operations as a GWT RPC servlet: each remote method takes the
 * client's arguments, fetches the shared FileManager instance and forwards the call together with
 * the HttpServletRequest that RemoteServiceServlet binds to the current thread for that call,
 * returning the manager's result unchanged. The class has no fields, so anything a call needs
 * beyond its arguments reaches the manager through that request, or for one method the response
 * too. It also overrides the serialization policy lookup so that, under a system-property
 * condition, the policy is resolved against the request URL rather than the module base URL.
 */
package com.velronia.ajaxfe.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ActiveClientsHolder;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileManService;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.FileVersionHolder;
import com.velronia.ajaxfe.client.FolderHolder;
import com.velronia.ajaxfe.client.LockFileStatus;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.PublicLinkMeta;
import com.velronia.ajaxfe.client.SpecialFileHolder;
import com.velronia.ajaxfe.client.UploadingFileStatus;
import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * The server side implementation of the RPC service.
 */

public class FileManServiceImpl extends RemoteServiceServlet implements FileManService {

	
	/**
	 * The only delegation where the request is not the first argument; it follows the isCut flag.
	 */
	public String cutOrCopy(boolean isCut, String fromFolder, String toFolder, String[] files) throws AFEException {
		return FileManager.getInstance().cutOrCopy(isCut, super.getThreadLocalRequest(), fromFolder, toFolder, files);
	}

	public FolderHolder[] getFolders(String broseFolder, String currPubId) throws AFEException {
		return FileManager.getInstance().getFolders(super.getThreadLocalRequest(), broseFolder, currPubId);
	}
	
	public String unzipFiles(String pubId, String fileName, String sourceFolder) throws AFEException {
		return FileManager.getInstance().unzipFiles(super.getThreadLocalRequest(), pubId, fileName, sourceFolder);
	}

	public String rename(String broseFolder, String oldName, String newName, String currPubId) throws AFEException {
		return FileManager.getInstance().rename(super.getThreadLocalRequest(), broseFolder, oldName, newName, currPubId);
	}

	/**
	 * Both search fragments and the size bounds pass straight through, so this method applies no
	 * validation or range checks of its own.
	 */
	public SpecialFileHolder searchFiles(String broseFolder, String fileNamePortion, String fileContentPortion, String currPubId,
			long minFileSize, long maxFileSize) throws AFEException {
		return FileManager.getInstance().searchFiles(super.getThreadLocalRequest(), broseFolder, fileNamePortion, fileContentPortion, 
				currPubId, minFileSize, maxFileSize);
	}

	public FileVersionHolder fetchFileVersions(String broseFolder, String fileName, String currPubId) throws AFEException {
		return FileManager.getInstance().fetchFileVersions(super.getThreadLocalRequest(), broseFolder, fileName, currPubId);
	}

	/**
	 * Like synchronizeFiles, getConfigParameters, getUploadingFileStatus and
	 * generatePublicLinkWithMeta, this declares no AFEException, unlike the other remote methods
	 * here.
	 */
	public ActiveClientsHolder fetchActiveClients(String path) {
		return FileManager.getInstance().fetchActiveClients(super.getThreadLocalRequest(), path);
	}

	public String deleteFile(String broseFolder, String fileName, String[] filesTobeDeleted) throws AFEException {
		return FileManager.getInstance().deleteFile(super.getThreadLocalRequest(), broseFolder, fileName, filesTobeDeleted);
	}

	public String verifyPath(String path, String currPubId) throws AFEException {
		return FileManager.getInstance().verifyPath(super.getThreadLocalRequest(), path, currPubId);
	}

	public String synchronizeFiles(String[] strongholds, String localFolder, String remoteFolder, String[] filesTobeSync) {
		return FileManager.getInstance().synchronizeFiles(super.getThreadLocalRequest(), strongholds, localFolder, remoteFolder, filesTobeSync);
	}

	/**
	 * The only delegation that also passes the thread-local response, which gives the manager
	 * access to the HTTP response as well as the request.
	 */
	public ConfigParamHolder getConfigParameters() {
		return FileManager.getInstance().getConfigParameters(super.getThreadLocalRequest(), super.getThreadLocalResponse());
	}

	public String setFileNote(String broseFolder, String fileName, String fileNoteText, String currPubId) throws AFEException {
		return FileManager.getInstance().setFileNote(super.getThreadLocalRequest(), broseFolder, fileName, fileNoteText, currPubId);
	}

	public FileNoteHolder fetchFileNote(String broseFolder, String fileName, String currPubId, boolean handleDuplicate) throws AFEException {
		return FileManager.getInstance().fetchFileNote(super.getThreadLocalRequest(), broseFolder, fileName, currPubId, handleDuplicate);
	}

	public UploadingFileStatus getUploadingFileStatus() {
		return FileManager.getInstance().getUploadingFileStatus(super.getThreadLocalRequest());
	}

	public String newFolder(String newFolderName, String currFolder, String currPubId) throws AFEException {
		return FileManager.getInstance().newFolder(super.getThreadLocalRequest(), newFolderName, currFolder, currPubId);
	}
	
	/**
	 * The boolean shares the method's name and chooses between locking and releasing; it is passed
	 * right after the request.
	 */
	public LockFileStatus lockOrRelease(boolean lockOrRelease, String broseFolder, String fileToWorkOn, String currPubId) throws AFEException {
		return FileManager.getInstance().lockOrRelease(super.getThreadLocalRequest(), lockOrRelease, broseFolder, fileToWorkOn, currPubId);
	}

	/**
	 * Delegates to the manager's abortUpload and returns nothing, so the client only sees
	 * completion or a thrown exception.
	 */
	public void abortUploads(String broseFolder, String idSpecificToUser, String currPubId) throws AFEException {
		FileManager.getInstance().abortUpload(super.getThreadLocalRequest(), broseFolder, idSpecificToUser, currPubId);
	}

	public FileHolder[] getFiles(String broseFolder, String broseFile, String currPubId) throws AFEException {
		return FileManager.getInstance().getFiles(super.getThreadLocalRequest(), broseFolder, broseFile, currPubId);
	}

	public String zipFiles(String zipFileName, String parentFolder, String extractHere, String[] expFileName) throws AFEException {
		return FileManager.getInstance().zipFiles(super.getThreadLocalRequest(), zipFileName, parentFolder, extractHere, expFileName);
	}

	public Boolean verifyEncryptionPassword(String fileName, String password, String publicId, String browseFolder) throws AFEException {
		return FileManager.getInstance().verifyEncryptionPassword(super.getThreadLocalRequest(), fileName, password, publicId, browseFolder);
	}

	public String downloadPreReqAnswer(String downloadFile, int answer) throws AFEException {
		return FileManager.getInstance().downloadPreReqAnswer(super.getThreadLocalRequest(), downloadFile, answer);
	}
	
	public MountingPoint[] getMountingPoints() throws AFEException {
		return FileManager.getInstance().getMountingPoints(super.getThreadLocalRequest());
	}
	
	/**
	 * Overrides how GWT finds the serialization policy, which the base class resolves from
	 * moduleBaseURL and the strong name. When the system property, read with an empty default,
	 * differs from the value StringDecoder returns, and the lowercased request URL does not start
	 * with moduleBaseURL, the lookup uses the request URL's own directory instead and logs the
	 * change. Otherwise the default lookup runs unchanged.
	 */
	protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, 
		String moduleBaseURL, String strongName) {
		String url = request.getRequestURL().toString();
		if (!System.getProperty(StringDecoder.decode(""),"").equals(StringDecoder.decode("")) && !url.toLowerCase().startsWith(moduleBaseURL)) {
			// Example: for a request URL ending in /app/rpc, lastIndexOf finds the final slash and
			// the substring keeps everything up to and including it, so the result ends in /app/.
			int incl = url.lastIndexOf('/');
			// If the URL has no slash, lastIndexOf gives -1 and the substring becomes empty.
			if (incl < url.length()) {
				url = url.substring(0, incl + 1);
			}
			// The base class is asked with the trimmed URL in place of moduleBaseURL, so the
			// policy file is resolved from the directory the request was sent to.
			SerializationPolicy sp = super.doGetSerializationPolicy(request, url, strongName);
			// Records the module base URL, the trimmed URL and the full request URL in one
			// message, so a policy redirected this way can be traced.
			LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(moduleBaseURL).append(StringDecoder.decode(""))
					.append(url).append(StringDecoder.decode(""))
					.append(request.getRequestURL().toString()).toString());
			return sp;
		}	
		// Default path: the policy is resolved from the module base URL the client supplied.
		return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
	}

	public String downloadPreReqQuestion(String downloadFile, String hint, String[] expFileName) throws AFEException {
		return FileManager.getInstance().downloadPreReqQuestion(super.getThreadLocalRequest(), downloadFile, hint, expFileName);
	}

	/**
	 * All thirteen client arguments are forwarded in the same order behind the request, so any
	 * change to this signature must also be made in FileManService and in
	 * FileManager.generatePublicLink.
	 */
	public String generatePublicLink(String fileName, String password, String[] notify,
			boolean expires, int expAfterDownloads, boolean overwriteTarget,
			String message, String publicId, String browseFolder, String bypassUserId,
			String filePermOctal, String remoteHost, boolean remote) throws AFEException {
		return FileManager.getInstance().generatePublicLink(super.getThreadLocalRequest(), fileName, password, notify, expires,
				expAfterDownloads, overwriteTarget, message, publicId, browseFolder, bypassUserId, filePermOctal, remoteHost, remote);
	}
	
	/**
	 * Returns a PublicLinkMeta rather than a string and declares no AFEException; its thirteen
	 * arguments keep their order behind the request.
	 */
	public PublicLinkMeta generatePublicLinkWithMeta(String broseFolder, String fileName, String[] recipients, boolean zipIt,
			int expAfterDownloads, boolean overwriteTarget, String message, String plid, String encKey, String preReqQ,
			String preReqA, String acl, boolean filterSensitiveData) {
		return FileManager.getInstance().generatePublicLinkWithMeta(super.getThreadLocalRequest(), broseFolder, fileName, recipients, 
				zipIt, expAfterDownloads, overwriteTarget, message, plid, encKey, preReqQ, preReqA, acl, filterSensitiveData);
	}

	/**
	 * The client's PasteOptions goes to the manager, and the PasteOptions it returns goes back to
	 * the client, so one type carries both the paste request and its outcome.
	 */
	public PasteOptions paste(String clipForName, String targetFolder, PasteOptions po) throws AFEException {
		return FileManager.getInstance().paste(super.getThreadLocalRequest(), clipForName, targetFolder, po);
	}
}
