/*
 * Serves the file manager's GWT RPC calls. Each public service method takes the current HTTP
 * request from the servlet's thread-local and passes it first, before the client's arguments, to
 * the FileManager singleton, then returns that result unchanged. No fields are kept, and
 * FileManager.getInstance is looked up again on every call. The class also overrides the
 * serialization-policy lookup: when a system property is set to a particular value and the request
 * URL does not start with the client's module base URL, the policy is looked up from the request
 * URL's directory instead.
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

public class FileManServiceImpl extends RemoteServiceServlet  implements FileManService {

	/**
	 * getThreadLocalRequest returns the request that RemoteServiceServlet is handling on the
	 * current thread. This and the other forwarding methods therefore work as intended only when
	 * called during an RPC dispatch.
	 */
	public UploadingFileStatus getUploadingFileStatus() {
		return FileManager.getInstance().getUploadingFileStatus(getThreadLocalRequest());
	}

	public String  setFileNote(String folderPath, String fileName, String key, String noteText) throws AFEException {
		return FileManager.getInstance().setFileNote(getThreadLocalRequest(), folderPath, fileName, key, noteText);
 	}

	/**
	 * justCount is passed through unchanged, and the same FileNoteHolder type is returned whether
	 * a count or full notes are requested.
	 */
	public FileNoteHolder fetchFileNote(String folderPath, String fileName, String filter, boolean justCount) throws AFEException {
		return FileManager.getInstance().fetchFileNote(getThreadLocalRequest(), folderPath, fileName, filter, justCount);
 	}

	public String downloadPreReqQuestion (String folderPath, String fileName, String [] selectedFilePaths) throws AFEException{
		return FileManager.getInstance().downloadPreReqQuestion(getThreadLocalRequest(), folderPath, fileName, selectedFilePaths);
	}
	
	public void abortUploads(String folderPath, String fullTargetPath, String fileName) throws AFEException{
		FileManager.getInstance().abortUpload(getThreadLocalRequest(), folderPath, fullTargetPath, fileName);
	}
	
	/**
	 * One entry point serves both cut and copy, chosen by the cut flag. The flag is passed to
	 * FileManager ahead of the request, whereas lockOrRelease passes its flag after the request.
	 */
	public String cutOrCopy(boolean cut, String folderPath, String fileName, String [] selectedFilePaths) throws AFEException{
		return FileManager.getInstance().cutOrCopy(cut, getThreadLocalRequest(), folderPath, fileName, selectedFilePaths);
	}

	/**
	 * The thirteen client arguments are forwarded after the request in their declared order. Six
	 * of them, from password to from, are consecutive Strings, so a swapped position would still
	 * compile and would send the wrong values.
	 */
	public String generatePublicLink(String folderPath, String fileName, String [] selectedFilePaths, boolean uncensored,  int passwordType, boolean overwrite, String password, String emailTo, String emailFrom, String subject, String message, String from, boolean downloadable) throws AFEException{
		return FileManager.getInstance().generatePublicLink(getThreadLocalRequest(), folderPath, fileName, selectedFilePaths, uncensored, passwordType, overwrite, password, emailTo, emailFrom, subject, message, from, downloadable);
	}	
	
	public String downloadPreReqAnswer(String folderPath, int index) throws AFEException{
		return FileManager.getInstance().downloadPreReqAnswer(getThreadLocalRequest(), folderPath, index);
	}
	
	public PasteOptions paste(String folderPath, String fileName,  PasteOptions po) throws AFEException{
		return FileManager.getInstance().paste(getThreadLocalRequest(), folderPath, fileName, po);
	}
	public MountingPoint[] getMountingPoints() throws AFEException {
		return FileManager.getInstance().getMountingPoints(getThreadLocalRequest());
	}

	public String rename(String folderPath, String oldName, String newName, String type) throws AFEException {
		return FileManager.getInstance().rename(getThreadLocalRequest(), folderPath, oldName, newName, type);
	}
	
	public String newFolder(String folderPath, String newName, String type) throws AFEException {
		return FileManager.getInstance().newFolder(getThreadLocalRequest(), folderPath, newName, type);
	}

	public String zipFiles(String zipFilePath, String folderPath, String password, String [] filePaths) throws AFEException {
		return FileManager.getInstance().zipFiles(getThreadLocalRequest(), zipFilePath, folderPath, password, filePaths);
	}

	public FileVersionHolder fetchFileVersions(String folderPath, String fileName, String filter) throws AFEException {
		return FileManager.getInstance().fetchFileVersions(getThreadLocalRequest(), folderPath, fileName, filter);
 	}

	/**
	 * This is the only call that also passes the thread-local response to FileManager, together
	 * with the request.
	 */
	public ConfigParamHolder getConfigParameters() {
		return FileManager.getInstance().getConfigParameters(getThreadLocalRequest(), getThreadLocalResponse());
	}

	public String deleteFile(String folderPath, String fileName, String [] selectedFilePaths) throws AFEException {
		return FileManager.getInstance().deleteFile(getThreadLocalRequest(), folderPath, fileName, selectedFilePaths );
	}

	/**
	 * Takes the same arguments as generatePublicLink but returns a PublicLinkMeta. Because this
	 * method declares no checked exception, the FileManager method it calls cannot declare
	 * AFEException either.
	 */
	public PublicLinkMeta  generatePublicLinkWithMeta(String folderPath, String fileName, String [] selectedFilePaths, boolean uncensored,  int passwordType, boolean overwrite, String password, String emailTo, String emailFrom, String subject, String message, String from, boolean downloadable) {
		return FileManager.getInstance().generatePublicLinkWithMeta(getThreadLocalRequest(), folderPath, fileName, selectedFilePaths, uncensored, passwordType, overwrite, password, emailTo, emailFrom, subject, message, from, downloadable);
		
	}

	/**
	 * Declares no checked exception. Like generatePublicLinkWithMeta, this depends on the
	 * FileManager method it calls not declaring one.
	 */
	public String synchronizeFiles(String [] targetPaths, String sourcePath, String fileType, String [] selectedFilePaths) {
		return FileManager.getInstance().synchronizeFiles(getThreadLocalRequest(), targetPaths, sourcePath, fileType, selectedFilePaths);
	}

	public FileHolder[] getFiles(String folderPath, String attributes, String fileTypes) throws AFEException {
		return FileManager.getInstance().getFiles(getThreadLocalRequest(), folderPath, attributes, fileTypes);
	}
	
	public ActiveClientsHolder fetchActiveClients(String id) {
		return FileManager.getInstance().fetchActiveClients(getThreadLocalRequest(), id);
	}
	
	public String unzipFiles  (String filePath, String fileName, String password) throws AFEException {
		return FileManager.getInstance().unzipFiles(getThreadLocalRequest(), filePath, fileName, password);		
	}

	/**
	 * The lock flag chooses between locking and releasing, and it is passed to FileManager after
	 * the request.
	 */
	public LockFileStatus   lockOrRelease(boolean lock, String folderPath, String fileName, String filter) throws AFEException {
		return FileManager.getInstance().lockOrRelease(getThreadLocalRequest(), lock, folderPath, fileName, filter);
 	}

	
	@Override
	protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request,  String moduleBaseURL, String strongName) {
		// When the root system property is set and the module base URL does not
		// match the request URL, the policy is looked up relative to the request URL.
		String url = request.getRequestURL().toString();
		// With no such property set, the supplied default is returned, so System.getProperty never
		// yields null here.
		String root = System.getProperty(StringDecoder.decode(""), "");
		if (!root.equals(StringDecoder.decode("")) && !url.toLowerCase().startsWith(moduleBaseURL) ) {
			// Cuts the request URL just after its last slash to get a directory URL. For example,
			// a URL ending in /app/module/svc becomes one ending in /app/module/.
			int lio = url.lastIndexOf('/');
			if (lio < url.length()){
				url = url.substring(0, lio + 1);
			}
			  // The superclass looks up the policy using the trimmed request URL in place of the
			  // module base URL the client sent.
			  SerializationPolicy policy = super.doGetSerializationPolicy(request, url,  strongName);
			  // Logs the client's module base URL, the URL actually used for the lookup and the
			  // full request URL, so a lookup outside the client's base URL can be traced.
			  LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(moduleBaseURL).append(StringDecoder.decode("")).append(url).
					  append(StringDecoder.decode("")).append(request.getRequestURL().toString()).toString());
			  return policy;
		}
	    // In every other case the standard lookup runs with the module base URL supplied by the
	    // client.
	    return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
	  }

	public String getQuotaValue(String filter) throws AFEException {
		return FileManager.getInstance().getQuotaValue(getThreadLocalRequest(), filter);
 	}

	public String verifyPath(String folderPath, String fileName) throws AFEException {
		return FileManager.getInstance().verifyPath(getThreadLocalRequest(), folderPath, fileName);
	}

	public Boolean verifyEncryptionPassword(String folderPath, String fileName, String password, String filter) throws AFEException {  
		return FileManager.getInstance().verifyEncryptionPassword(getThreadLocalRequest(), folderPath, fileName, password, filter);
	}

	public FolderHolder[] getFolders(String folderPath, String filter) throws AFEException {  
		return FileManager.getInstance().getFolders(getThreadLocalRequest(), folderPath, filter);
	}

	/**
	 * Both dates arrive as epoch milliseconds and are forwarded unchanged. The parameter x is
	 * passed through in its position between the contains filter and the start date.
	 */
	public SpecialFileHolder searchFiles(	String folderPath, 
										 	String namePattern,
										 	String containsFilter, 								 					 	
										 	String x,
										 	long startDate, 
										 	long endData) throws AFEException {
		return FileManager.getInstance().searchFiles(getThreadLocalRequest(), folderPath, namePattern, containsFilter, x, startDate, endData);
	}

}
