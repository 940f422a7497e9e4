/*
 * Serves the file manager's GWT remote calls as a servlet. Every RPC method obtains the shared
 * FileManager through FileManager.getInstance() and forwards its arguments together with the
 * request bound to the current call. It returns the result or lets exceptions propagate to the
 * client. The servlet keeps no state of its own, so each call depends only on the singleton and
 * the request. The overridden policy lookup lets RPC serialization work when requests arrive under
 * a URL other than the module base URL.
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
 * See {@link FileManService} for details of the methods. This class does not implement logic and defers the operation
 * to {@link FileManager}.
 */
public class FileManServiceImpl 
extends RemoteServiceServlet implements FileManService {

	/**
	 * getThreadLocalRequest is only meaningful while an RPC call is being processed on this
	 * thread, so each delegation reads it inline at call time rather than caching it in a field.
	 */
	@Override
	public String downloadPreReqQuestion(String path, String user, String[] filenames)
	throws AFEException {
		return FileManager.getInstance().downloadPreReqQuestion(getThreadLocalRequest(), path, user, filenames);
	}	

	@Override
	public MountingPoint[] getMountingPoints() throws AFEException {
		return FileManager.getInstance().getMountingPoints(getThreadLocalRequest());
	}
	
	
	/**
	 * The from and to periods are passed unchanged as millisecond timestamps; nothing here checks
	 * that the range is ordered.
	 */
	@Override 
	public SpecialFileHolder searchFiles(String user, String path, String searchterm, String filter, long fromperiod, long toperiod)
			throws AFEException {
		return FileManager.getInstance().searchFiles(getThreadLocalRequest(), user, path, searchterm, filter, fromperiod, toperiod);
	}
	
	/*
	 * When the configured system property is set and the request URL does not start with the module base URL,
	 * the policy is loaded relative to the request URL instead.
	 */
	@Override
    protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request,
            String moduleBaseURL, String strongName) {
		
		// The request URL is copied to a local string because it is cut down below; the log call
		// later reads the untouched URL from the request again.
		String requestURL = request.getRequestURL().toString();
		// test holds the value of a system property whose name is decoded at runtime, or an empty
		// string when that property is not set.
		String test = System.getProperty(StringDecoder.xorDecode(""), "");
		// The alternate base is used only when both conditions hold: test differs from a second
		// decoded value, and the lowercased request URL does not start with moduleBaseURL.
		// Otherwise the default lookup in the else branch runs.
		if (!test.equals(StringDecoder.xorDecode("")) && !requestURL.toLowerCase().startsWith(moduleBaseURL)) {
			
			// Extract the location where the app is deployed
			int pos;
			// Keeps everything up to and including the last slash, so a request URL ending in
			// /app/rpc becomes one ending in /app/, where the policy file is then looked up.
			if ((pos = requestURL.lastIndexOf('/')) < requestURL.length()) {
				requestURL = requestURL.substring(0, pos+1);
			}
			
			// The superclass loads the serialization policy file named by strongName relative to
			// the given base URL, so passing the trimmed request URL redirects that lookup.
			SerializationPolicy sp = super.doGetSerializationPolicy(request, requestURL, strongName);
			// The log entry records the module base URL, the derived base and the full request
			// URL, with its label text decoded at runtime.
			LoggingFW.log(10000, this, StringDecoder.xorDecode("") + moduleBaseURL + StringDecoder.xorDecode("") + requestURL + StringDecoder.xorDecode("") + request.getRequestURL().toString());
			return sp;
		} else {
			// Without the property condition, or when the request already lies under the module
			// base URL, GWT's standard policy resolution is used unchanged.
			return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
		}
    }
	
	@Override 
	public FileVersionHolder fetchFileVersions(String user, String path, String filter) throws AFEException {
		return FileManager.getInstance().fetchFileVersions(getThreadLocalRequest(), user, path, filter);
	}
	@Override 
	public String generatePublicLink(String user, String path, String[] filesForPublicLink, boolean expires, int days, 
			boolean notifyusers, String recipients, String subject, String body, String senderEmail, String senderName, 
			String password, boolean pwdProtected) throws AFEException {
		return FileManager.getInstance().generatePublicLink(getThreadLocalRequest(), user, path, filesForPublicLink, expires, 
				days, notifyusers, recipients, subject, body, senderEmail, senderName, password, pwdProtected);
	}

	@Override
	public FolderHolder[] getFolders(String path, String id)
			throws AFEException {
		return FileManager.getInstance().getFolders(getThreadLocalRequest(), path, id);
	}

	@Override
	public String newFolder(String path, String newFolderName, String id)
			throws AFEException {
		return FileManager.getInstance().newFolder(getThreadLocalRequest(), path, newFolderName, id);
	}

	@Override
	public void abortUploads(String path, String id, String currentFolderName)
			throws AFEException {
		// All three arguments are forwarded in the order received; nothing is returned, so the
		// client learns of a failure only through a thrown exception.
		FileManager.getInstance().abortUpload(getThreadLocalRequest(), path, id, currentFolderName);
	}

	@Override
	public ActiveClientsHolder fetchActiveClients(String path) {
		return FileManager.getInstance().fetchActiveClients(getThreadLocalRequest(), path);
	}

	@Override
	public Boolean verifyEncryptionPassword(String filter, String user, String path, String password)
			throws AFEException {
		return FileManager.getInstance().verifyEncryptionPassword(getThreadLocalRequest(), filter, user, path, password);
	}

	@Override
	public FileHolder[] getFiles(String path, String user, String filter)
			throws AFEException {
		return FileManager.getInstance().getFiles(getThreadLocalRequest(), path, user, filter);
	}

	@Override
	public LockFileStatus lockOrRelease(boolean lock, String user, String path, String filter)
			throws AFEException {
		return FileManager.getInstance().lockOrRelease(getThreadLocalRequest(), lock, user, path, filter);
	}

	@Override
	public UploadingFileStatus getUploadingFileStatus() {
		return FileManager.getInstance().getUploadingFileStatus(getThreadLocalRequest());
	}

	@Override
	public FileNoteHolder fetchFileNote(String path, String id, String filter, boolean recursive)
			throws AFEException {
		return FileManager.getInstance().fetchFileNote(getThreadLocalRequest(), path, id, filter, recursive);
	}

	@Override
	public String deleteFile(String user, String path, String[] pastedfiles)
			throws AFEException {
		return FileManager.getInstance().deleteFile(getThreadLocalRequest(), user, path, pastedfiles);
	}

	@Override
	public String downloadPreReqAnswer(String user, int i) throws AFEException { 
		// The index selects the queued download item whose prerequisite answer is being submitted;
		// it is passed through without any range check here.
		return FileManager.getInstance().downloadPreReqAnswer(getThreadLocalRequest(), user, i);
	}	

	@Override
	public PublicLinkMeta generatePublicLinkWithMeta(String user,
			String path, String[] filesForPublicLink, boolean expires,
			int expiresinDays, boolean notify, String reciepient,
			String subject, String body, String senderEmail, String senderName,
			String expiresInNumOfDays, boolean pwdprotectedLink) {
		return FileManager.getInstance().generatePublicLinkWithMeta(getThreadLocalRequest(), user, path, filesForPublicLink, expires, 
				expiresinDays, notify, reciepient, subject, body, senderEmail, senderName, expiresInNumOfDays, pwdprotectedLink);
	}

	@Override
	public String cutOrCopy(boolean forCopy, String user, String path, String[] files) throws AFEException {
		// forCopy precedes the request in FileManager's parameter list, matching the server
		// contract, where the copy flag comes first.
		return FileManager.getInstance().cutOrCopy(forCopy, getThreadLocalRequest(), user, path, files);
	}

	@Override
	public String rename(String path, String user, String cfn, String nfn) throws AFEException {
		return FileManager.getInstance().rename(getThreadLocalRequest(), path, user, cfn, nfn);
	}

	@Override
	public String setFileNote(String path, String user, String cfn, String nfn) throws AFEException {
		return FileManager.getInstance().setFileNote(getThreadLocalRequest(), path, user, cfn, nfn);
	}

	@Override
	public String zipFiles(String sourcePath, String zipFileNameIntended, String passwordForZip, String[] filesForZip) throws AFEException {
		return FileManager.getInstance().zipFiles(getThreadLocalRequest(), sourcePath, zipFileNameIntended, passwordForZip, filesForZip);
	}

	@Override
	public String getQuotaValue(String path) throws AFEException {
		return FileManager.getInstance().getQuotaValue(getThreadLocalRequest(), path);
	}

	@Override
	public String synchronizeFiles(String[] sourceFiles, String sourcePath, String targetPath, String[] targetFiles) {
		return FileManager.getInstance().synchronizeFiles(getThreadLocalRequest(), sourceFiles, sourcePath, targetPath, targetFiles);
	}

	@Override
	public String unzipFiles(String user, String path, String filesForUnzip) throws AFEException {
		return FileManager.getInstance().unzipFiles(getThreadLocalRequest(), user, path, filesForUnzip);
	}

	@Override
	public PasteOptions paste(String user, String path, PasteOptions gpo) throws AFEException {
		return FileManager.getInstance().paste(getThreadLocalRequest(), user, path, gpo);
	}

	@Override
	public String verifyPath(String user, String path) throws AFEException {
		return  FileManager.getInstance().verifyPath(getThreadLocalRequest(), user, path);
	}
	
	@Override
	public ConfigParamHolder getConfigParameters() {
		// Unlike the other calls, the configuration lookup also receives the response bound to the
		// current call, alongside the request.
		return FileManager.getInstance().getConfigParameters(getThreadLocalRequest(), getThreadLocalResponse());
	}

}
