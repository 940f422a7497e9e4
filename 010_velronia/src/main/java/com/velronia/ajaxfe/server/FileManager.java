/*
 * Sits in front of a FileManagerServer, forwarding each file-manager servlet request to it and
 * recording many of the calls on the way. Logging operations first write a request line built from
 * the client address, the session id and the arguments. Operations that change files, such as
 * delete, copy, rename, zip and paste, also raise FileAccessEvents through the shared
 * FileAccessNotifier before delegating. One instance is kept in a static field, created on demand
 * by getInstance with a default backend, and setServer can swap that backend. Because the
 * recording mostly runs before the delegate call, an event can be reported for an operation the
 * server then fails to carry out.
 */
package com.velronia.ajaxfe.server;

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
import com.velronia.ajaxfe.contract.FileManagerServer;
import com.velronia.commons.fileaccess.FileAccessEvent;
import com.velronia.commons.fileaccess.FileAccessNotifier;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class FileManager {
	
	/**
	 * Backend that every public method forwards to; it starts as the DefaultFileManagerServer
	 * built in the constructor and is replaced through setServer.
	 */
	private FileManagerServer server;
	/**
	 * Shared instance, set on the first getInstance call.
	 */
	private static FileManager instance = null;

	public FileNoteHolder fetchFileNote(HttpServletRequest hsr,
			String root, String currentDir, String filename, boolean bAllHistory) {
		logRequest(hsr, StringDecoder.decode(""), StringDecoder.decode("") + root + StringDecoder.decode("") + currentDir + StringDecoder.decode("") + filename);
		return this.server.fetchFileNote(hsr, root, currentDir, filename, bAllHistory);
	}

	/**
	 * The old backend gets its decommission call before the field is overwritten. Passing null
	 * leaves no backend, so the next forwarded call would throw a NullPointerException.
	 */
	public void setServer(FileManagerServer ln) {
		if (this.server != null) {
			this.server.decommission();
		}
		this.server = ln;
	}
	
	/**
	 * Resolves the files named by an event and hands them to the FileAccessNotifier. It returns
	 * silently when no user is logged in, or when the directory is null or does not exist, so such
	 * requests raise no event. A blank source makes the event refer to the directory itself; for
	 * example, source "a.txt" under directory /data/x gives /data/x/a.txt.
	 */
	protected void accessLog(HttpServletRequest hsr, String currentDirectory, String root, String destination, String source, FileAccessEvent e, String description, int priority) throws AFEException{
		String userName = server.getLoggedInUserName(hsr);
		if( userName == null ) {
			return;
		}
		File dir = server.getFilePath(hsr, currentDirectory, root);
		if( dir == null || !dir.exists() ) {
			return;
		}
		
		File sourceFile = null;
		// A source made only of whitespace counts as blank here, while the destination below is
		// checked only for length, so a destination of spaces still yields a File.
		if( source != null && source.trim().length() != 0 ) {
			sourceFile = new File(dir, source);
		} else {
			sourceFile = dir;
		}
		
		File destinationFile = null;
		if( destination != null && destination.length() > 0 ) {
			destinationFile = new File(dir, destination);
		}
				
		// The directory string given to listeners goes through FileUtil.trimChar with '$'. This
		// happens after the File objects above were built from the untrimmed value.
		currentDirectory = FileUtil.trimChar(currentDirectory, '$');
		String ip = ClientIpResolver.getClientAddress(hsr);
		FileAccessNotifier.getInstance().notifyListeners( destinationFile, sourceFile, e, userName, ip, description, null, currentDirectory, priority);
	}

	public FileHolder[] getFiles(HttpServletRequest hsr, String root,
			String currentDir, String orderBy) throws AFEException {
		logRequest(hsr, StringDecoder.decode(""), StringDecoder.decode("") + root + StringDecoder.decode("") + currentDir + StringDecoder.decode("") + orderBy);
		return this.server.getFiles(hsr, root, currentDir, orderBy);
	}

	/**
	 * Every request line starts with the session description, so lines from one client session can
	 * be grouped.
	 */
	private void logRequest(HttpServletRequest hsr, String subject, String info) {
		String sessionInfo = describeSession(hsr);
		LoggingFW.log(10000, "", sessionInfo + StringDecoder.decode("") + subject + StringDecoder.decode("") + info);
	}

	public String verifyPath(HttpServletRequest hsr, String currentDir,	String path) throws AFEException {
		return this.server.verifyPath(hsr, currentDir, path);
	}

	public String generatePublicLink(HttpServletRequest hsr, String root,
			String currentDir, String[] fileList, boolean bUpload,
			int totalDownloadAllowed, boolean bEmailNotif, String weblink,
			String password, String notifiedUserEmailAdd,
			String senderName, String senderEmail, String message,
			boolean shouldExpire) throws AFEException {
		return this.server.generatePublicLink(hsr, root, currentDir, fileList, bUpload, totalDownloadAllowed, bEmailNotif, weblink, password, notifiedUserEmailAdd, senderName, senderEmail, message, shouldExpire);
	}

	public void abortUpload(HttpServletRequest hsr, String fileBeingUploaded, String path, String destFile) throws AFEException{
		server.abortUpload(hsr, fileBeingUploaded, path, destFile);
	}

	public Boolean verifyEncryptionPassword(HttpServletRequest hsr,
			String currentDir, String fileName, String password, String rootName) {
		return server.verifyEncryptionPassword(hsr, currentDir, fileName, password, rootName);
	}

	public String cutOrCopy(boolean isCut, HttpServletRequest hsr, String currentDir,
			String root, String[] filesTobeCopied) throws AFEException {
		// Cut and copy are both reported as faCopy. A null or empty list still raises one event,
		// which refers to the current directory because its source is blank.
		logRequest(hsr, StringDecoder.decode(""), StringDecoder.decode("") + currentDir + StringDecoder.decode("") + root + StringDecoder.decode("") + FileUtil.join(filesTobeCopied, StringDecoder.decode("")));
		
		if( filesTobeCopied != null && filesTobeCopied.length > 0 ) {
			for(String file: filesTobeCopied) {
				accessLog(hsr, currentDir, root, null, file, FileAccessEvent.faCopy, 2);
			}
		} else {
			accessLog(hsr, currentDir, root, null, "", FileAccessEvent.faCopy, 2);
		}
		
		return this.server.cutOrCopy(isCut, hsr, currentDir, root, filesTobeCopied);
	}	
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private FileManager () {
		this.server = new DefaultFileManagerServer();
	}

	/**
	 * The first call builds the instance; later calls return that same object.
	 */
	public static FileManager getInstance() {
		if ( instance == null ) {
			instance = new FileManager();
		}
		return instance;
	}

	public String deleteFile(HttpServletRequest hsr, String currentDir,	String root, String[] filesToDelete) throws AFEException {
		logRequest(hsr, StringDecoder.decode(""), StringDecoder.decode("") + currentDir + StringDecoder.decode("") + root + StringDecoder.decode("") + FileUtil.join(	filesToDelete, StringDecoder.decode("")));

		// Raises one faDelete event per named file, or a single directory-level event when no
		// names are given. The events go out before the server deletes anything.
		if( filesToDelete != null && filesToDelete.length > 0 ) {		
			for(String file: filesToDelete) {
				accessLog(hsr, currentDir, root, null, file, FileAccessEvent.faDelete, 2);
			}
		} else {
			accessLog(hsr, currentDir, root, null, "", FileAccessEvent.faDelete, 2);
		}

		return this.server.deleteFile(hsr, currentDir, root, filesToDelete);
	}

	public FileVersionHolder fetchFileVersions(HttpServletRequest hsr, String root, String currentDir, String filename) {
		logRequest(hsr, StringDecoder.decode(""), StringDecoder.decode("") + root + StringDecoder.decode("") + currentDir + StringDecoder.decode("") + filename);
		return this.server.fetchFileVersions(hsr, root, currentDir, filename);
	}
	
	public UploadingFileStatus getUploadingFileStatus(HttpServletRequest hsr) {
		return this.server.getUploadingFileStatus(hsr);
	}

	private String describeSession(HttpServletRequest hsr) {
		// getSession() creates a session when the request has none, so logging a call can itself
		// start a new session.
		return StringDecoder.decode("") + ClientIpResolver.getClientAddress(hsr) + StringDecoder.decode("") + hsr.getSession().getId() + StringDecoder.decode("");
	}

	public MountingPoint[] getMountingPoints(HttpServletRequest hsr) throws AFEException {
		return this.server.getMountingPoints(hsr);
	}

	public String synchronizeFiles(HttpServletRequest hsr, String[] mappingDirText, String currentDir, String root, String[] filesToEncrypt) {
		logRequest(hsr, StringDecoder.decode(""), StringDecoder.decode("") + currentDir + StringDecoder.decode("") + root + StringDecoder.decode("") + FileUtil.join(filesToEncrypt, StringDecoder.decode("")));
		return this.server.synchronizeFiles(hsr, mappingDirText, currentDir, root, filesToEncrypt);
	}

	public String rename(HttpServletRequest hsr, String currentDir,
			String root, String oldName, String newName) throws AFEException {
		logRequest(hsr, StringDecoder.decode(""), StringDecoder.decode("") + currentDir + StringDecoder.decode("") + root + StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName); 

		// Raises one faRename event with oldName as the destination and newName as the source,
		// both resolved under the current directory.
		accessLog(hsr, currentDir, root, oldName, newName, FileAccessEvent.faRename, 0);
		
		return this.server.rename(hsr, currentDir, root, oldName, newName);
	}

	public PublicLinkMeta generatePublicLinkWithMeta(HttpServletRequest hsr,
			String root, String currentDir, String[] fileList, boolean bUpload,
			int totalDownloadAllowed, boolean bEmailNotif, String weblink,
			String password, String notifiedUserEmailAdd, String senderName, String senderEmail,
			String message, boolean shouldExpire) {
		
		boolean uploadLink = bUpload ? true:false;
		PublicLinkMeta linkMeta =  this.server.generatePublicLinkWithMeta(hsr, root, currentDir, fileList, uploadLink, totalDownloadAllowed, bEmailNotif, weblink, password, notifiedUserEmailAdd, senderName, senderEmail, message, shouldExpire);
		// Event reporting is wrapped so that any failure is logged and the link meta is still
		// returned. This covers a null result from the server or a null fileList on a download
		// link.
		try {
			// The concatenation turns a null URL into the text "null" rather than failing. A null
			// linkMeta throws here and lands in the catch below.
			String link = "" + linkMeta.getUrl();
			// An upload link is reported once, for the directory. A download link raises one event
			// per listed file. In both cases the link text is the event description.
			if( bUpload ) {
				accessLog(hsr, currentDir, root, null, "", FileAccessEvent.faPbUpload, link, 0);
			} else {
				for( String fileName: fileList ) {
					accessLog(hsr, currentDir, root, null, fileName, FileAccessEvent.faPbDownload, link, 0);
				}
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return linkMeta;
	}	

	public String setFileNote(HttpServletRequest hsr, String currentDir,
			String root, String oldName, String newName) {

		return this.server.setFileNote(hsr, currentDir, root, oldName, newName);
	}

	public String zipFiles(HttpServletRequest hsr, String root,
			String currentDir, String namingScheme, String[] filesToZip) throws AFEException {
		logRequest(hsr, StringDecoder.decode(""), StringDecoder.decode("") + root + StringDecoder.decode("") + currentDir + StringDecoder.decode("") + FileUtil.join(filesToZip, StringDecoder.decode(""))); 

		// Unlike delete and copy, a null or empty list raises no event at all here. The naming
		// scheme is passed as the destination of each event.
		if( filesToZip != null ) {
			for( String fileName: filesToZip ) {
				accessLog(hsr, root, currentDir, namingScheme, fileName, FileAccessEvent.faZip, 0);
			}		
		}
		
		return this.server.zipFiles(hsr, root, currentDir, namingScheme, filesToZip);
	}	
	
	
	/**
	 * Uses the value of a request header as the event description. A missing header becomes the
	 * text "null" through the concatenation.
	 */
	protected void accessLog(HttpServletRequest hsr, String currentDirectory, String root, String destination, String source, FileAccessEvent e, int priority) throws AFEException{
		accessLog(hsr, currentDirectory, root, destination, source, e, "" + hsr.getHeader(StringDecoder.decode("")), priority);
	}	

	public ActiveClientsHolder fetchActiveClients(HttpServletRequest hsr, String root) {		
		return this.server.fetchActiveClients(hsr, root);
	}

	public String unzipFiles(HttpServletRequest hsr, String root,
			String currentDir, String zipFileName) throws AFEException {
		logRequest(hsr, StringDecoder.decode(""), StringDecoder.decode("") + root + StringDecoder.decode("") + currentDir + StringDecoder.decode("") + zipFileName); 
		// Raises a single event whose source is the archive name.
		accessLog(hsr, root, currentDir, null, zipFileName, FileAccessEvent.faUnzip, 0);
		return this.server.unzipFiles(hsr, root, currentDir, zipFileName);
	}

	public SpecialFileHolder searchFiles(HttpServletRequest hsr, String root,
			String currentDir, String path, String filter, long searchDate,	long searchSize) {
		logRequest(hsr, StringDecoder.decode(""), StringDecoder.decode("") + root + StringDecoder.decode("") + currentDir + StringDecoder.decode("") + path); 
		return this.server.searchFiles(hsr, root, currentDir, path, filter, searchDate, searchSize);
	}

	public FolderHolder[] getFolders(HttpServletRequest hsr, String root, String currentDir) throws AFEException {
		logRequest(hsr, StringDecoder.decode(""), StringDecoder.decode("") + root + StringDecoder.decode("") + currentDir); 
		return this.server.getFolders(hsr, root, currentDir);
	}

	public String downloadPreReqQuestion(HttpServletRequest hsr, String root,
			String lastTimeStamp, String[] fileList) throws AFEException {
		return this.server.downloadPreReqQuestion(hsr, root, lastTimeStamp, fileList);
	}

	public ConfigParamHolder getConfigParameters(HttpServletRequest hsr,
			HttpServletResponse hsr2) {
		return this.server.getConfigParameters(hsr, hsr2);
	}

	public PasteOptions paste(HttpServletRequest hsr, String root,
			String currentDir, PasteOptions pasteOptions) throws AFEException {
		logRequest(hsr, StringDecoder.decode(""), StringDecoder.decode("") + root + StringDecoder.decode("") + currentDir);
		// Raises a single event with a blank source, so it refers to the resolved directory rather
		// than to the pasted items.
		accessLog(hsr, root, currentDir, null, "", FileAccessEvent.faPaste, 2);
		return this.server.paste(hsr, root, currentDir, pasteOptions);
	}

	public LockFileStatus lockOrRelease(HttpServletRequest hsr, boolean bLock,
			String root, String currentDir, String fileName) {
		return this.server.lockOrRelease(hsr, bLock, root, currentDir, fileName);
	}

	public String newFolder(HttpServletRequest hsr, String currentDir, String root,	String newFolderName) throws AFEException {
		logRequest(hsr, StringDecoder.decode(""), StringDecoder.decode("") + currentDir + StringDecoder.decode("") + root + StringDecoder.decode("") + newFolderName); 
		// Reported before the folder exists. accessLog checks only that the parent directory
		// exists, so the missing new folder does not suppress the event.
		accessLog(hsr, currentDir, root, null, newFolderName, FileAccessEvent.faNewFolder, 1);		
		return this.server.newFolder(hsr, currentDir, root, newFolderName);
	}

	public String downloadPreReqAnswer(HttpServletRequest hsr, String root, int nWhat2Download) throws AFEException {
		logRequest(hsr, StringDecoder.decode(""), StringDecoder.decode("") + root + StringDecoder.decode("") + nWhat2Download); 
		return this.server.downloadPreReqAnswer(hsr, root, nWhat2Download);
	}
}
