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
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class FileManager {
	private FileManagerServer server = new DefaultFileManagerServer();
	private static FileManager instance = null;
	
	private static final String EMPTY_STRING = "";
	
	private FileManager() {

	}
	

	/**
	 * @return FileVersionHolder
	 */
	public FileVersionHolder fetchFileVersions(HttpServletRequest request, String name, String path, String id) {
		logCall(request, StringDecoder.decode(""), StringDecoder.decode("") + name + StringDecoder.decode("") + path + StringDecoder.decode("") + id);
		return server.fetchFileVersions(request, name, path, id);
	}
	
	/** Uses the client address and the session ID to produce a key for keeping track of a particular session */
	private String buildSessionKey(HttpServletRequest request) {
		return StringDecoder.decode("") + ClientAddressResolver.getClientAddress(request) + StringDecoder.decode("") + request.getSession().getId() + StringDecoder.decode("");
		
	}
	

	public String downloadPreReqQuestion(HttpServletRequest request, String name, String path, String[] list) throws AFEException {
		return server.downloadPreReqQuestion(request, name, path, list);
	}
	
	public ActiveClientsHolder fetchActiveClients(HttpServletRequest request, String list) {
		return server.fetchActiveClients(request, list);
	}

	/**
	 * 
	 * @param request
	 * @param name
	 * @param path
	 * @param oldName
	 * @param newName
	 */
	public String rename(HttpServletRequest request, String name, String path, String oldName, String newName) throws AFEException {
		this.logCall(request, StringDecoder.decode(""), StringDecoder.decode("") + name + StringDecoder.decode("") + path + StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
		this.accessLog(request, name, path, oldName, newName, FileAccessEvent.faRename, 0);
		return server.rename(request, name, path, oldName, newName);
	}

	/**
	 * 
	 * @param request
	 * @param name
	 * @param path
	 * @param list
	 */
	public String deleteFile(HttpServletRequest request, String name, String path, String[] list) throws AFEException {
		this.logCall(request, StringDecoder.decode(""), StringDecoder.decode("") + name + StringDecoder.decode("") + path + StringDecoder.decode("") + FileUtil.join(list, StringDecoder.decode("")));
		if (list != null && list.length > 0) {
			for(String str : list) {
				this.accessLog(request, name, path, null, str, FileAccessEvent.faDelete, 2);
			}
		} else {
			this.accessLog(request, name, path, null, EMPTY_STRING, FileAccessEvent.faDelete, 2);
		}
		return server.deleteFile(request, name, path, list);
	}

	/**
	 * 
	 * @param request
	 * @param name
	 * @param path
	 * @param filter
	 */
	public FileHolder[] getFiles(HttpServletRequest request, String name, String path, String filter) throws AFEException {
		this.logCall(request, StringDecoder.decode(""), StringDecoder.decode("") + name + StringDecoder.decode("") + path + StringDecoder.decode("") + filter);
		return server.getFiles(request, name, path, filter);
	}


	/**
	 * Lets the consumer replace the default implementation of the file manager with an alternate
	 * version
	 * @param server
	 */
	public void setServer(FileManagerServer server) {
		if (this.server != null) {
			this.server.decommission();
		}
		this.server = server;
	}
	
	
	/**
	 * 
	 * @param request
	 * @param name
	 * @param path
	 * @param folderName
	 */
	public String newFolder(HttpServletRequest request, String name, String path, String folderName) throws AFEException {
		this.logCall(request, StringDecoder.decode(""), StringDecoder.decode("") + name + StringDecoder.decode("") + path + StringDecoder.decode("") + folderName);
		this.accessLog(request, name, path, null, folderName, FileAccessEvent.faNewFolder, 1);
		return server.newFolder(request, name, path, folderName);
	}

	/**
	 * 
	 * @param request
	 * @param items
	 * @param name
	 * @param path
	 * @param list
	 */
	public String synchronizeFiles(HttpServletRequest request, String[] items, String name, String path, String[] list) {
		this.logCall(request, StringDecoder.decode(""), StringDecoder.decode("") + name + StringDecoder.decode("") + path + StringDecoder.decode("") + FileUtil.join(list, StringDecoder.decode("")));
		return server.synchronizeFiles(request, items, name, path, list);
	}
	
	
	/**
	 * 
	 * @param request
	 * @param from The 'source' mounting point
	 * @param to
	 * @param options
	 */
	public PasteOptions paste(HttpServletRequest request, String from, String to, PasteOptions options) throws AFEException {
		this.logCall(request, StringDecoder.decode(""), StringDecoder.decode("") + from + StringDecoder.decode("") + to);
		this.accessLog(request, from, to, null, EMPTY_STRING, FileAccessEvent.faPaste, 2);
		return server.paste(request, from, to, options);
	}
	
	
	public MountingPoint[] getMountingPoints(HttpServletRequest request) throws AFEException {
 		return server.getMountingPoints(request);
	}
	
	/**
	 * 
	 * @param cut
	 * @param request 
	 * @param name
	 * @param path
	 * @param list
	 */
	public String cutOrCopy(boolean cut, HttpServletRequest request, String name, String path, String[] list) throws AFEException {
		this.logCall(request, StringDecoder.decode(""), StringDecoder.decode("") + name + StringDecoder.decode("") + path + StringDecoder.decode("") + FileUtil.join(list, StringDecoder.decode("")));
		if (list != null && list.length > 0) {
			for(String str : list) {
				this.accessLog(request, name, path, null, str, FileAccessEvent.faCopy, 2);
			}
		} else {
			this.accessLog(request, name, path, null, EMPTY_STRING, FileAccessEvent.faCopy, 2);
		}
		return server.cutOrCopy(cut, request, name, path, list);
	}
	
	public FolderHolder[] getFolders(HttpServletRequest request, String name, String path) throws AFEException {
		this.logCall(request, StringDecoder.decode(""), StringDecoder.decode("") + name + StringDecoder.decode("") + path);
		return server.getFolders(request, name, path);
	}
	
	/**
	 * Logs the access to the file or folder, passing the request's header value as extra information
	 * @param request
	 * @param fromAccessRoot Name of the access-root or mounting-point
	 * @param path The name of the folder within the access-root where the operation will execute
	 * @param folder Name of the parent folder OR 'old name' in case of a 'rename'
	 * @param name Name of the file or folder being acted upon
	 * @param event
	 * @param fileEvent
	 */
	protected void accessLog(HttpServletRequest request, String fromAccessRoot, String path, String folder, String name, FileAccessEvent event, int fileEvent) throws AFEException {
		this.accessLog(request, fromAccessRoot, path, folder, name, event, "" + request.getHeader(StringDecoder.decode("")), fileEvent);
	}
	
	/**
	 * Fires an access event when a user is logged in and the base path exists
	 * @param request
	 * @param fromAccessRoot Name of the access-root or mounting-point
	 * @param toAccessRoot Path within the access-root
	 * @param event
	 * @param clientName Extra information passed along with the event
	 */
	protected void accessLog(HttpServletRequest request, String fromAccessRoot, String toAccessRoot, String fileName, String folderName, FileAccessEvent event, String clientName, int fileEvent) throws AFEException {
		
		String userName = server.getLoggedInUserName(request);
		if (userName != null) {
			File base = server.getFilePath(request, fromAccessRoot, toAccessRoot);
			if (base != null && base.exists()) {
				File folder = null;
				File file = base;
						
				if (folderName != null && folderName.trim().length() != 0) {
					file = new File(base, folderName);
				}
				
				if (fileName != null && fileName.length() > 0) {
					folder = new File(base, fileName);
				}
				
				String dispName = FileUtil.replaceChar(fromAccessRoot, '$');
				FileAccessNotifier.getInstance().notifyListeners(folder, file, event, userName, ClientAddressResolver.getClientAddress(request), clientName, null, dispName, fileEvent);
			}
		}
	}

	
	/**
	 * @param request
	 * @param from
	 * @param path
	 * @param list
	 * @return PublicLinkMeta object containing the meta information needed to open the public link
	 */
	public PublicLinkMeta generatePublicLinkWithMeta(HttpServletRequest request, String from, String path, String[] list, boolean makeAvailable, int expDays, boolean requireRegistration,
			String name,
			String pass,
			String text,
			String subject,
			String body,
			String subFolder,
			boolean isEncrypt
			) {
		
		PublicLinkMeta meta = server.generatePublicLinkWithMeta(request, from, path, list, makeAvailable, expDays, requireRegistration, name, pass, text, subject, body, subFolder, isEncrypt);
		try {
			String url = "" + meta.getUrl();
			if (makeAvailable) {
				this.accessLog(request, from, path, null, EMPTY_STRING, FileAccessEvent.faPbUpload, url, 0);
				return meta;
			}
			for(String item : list) {
				this.accessLog(request, from, path, null, item, FileAccessEvent.faPbDownload, url, 0);
			}
			return meta;
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return meta;
		}
	}
	
	
	/**
	 * @param request
	 * @param from
	 * @param path
	 * @param list
	 */
	public String generatePublicLink(HttpServletRequest request, String from, String path, String[] list, boolean makeAvailable, int expDays, boolean requireRegistration,
			String name,
			String pass,
			String text,
			String subject,
			String body,
			String subFolder,
			boolean isEncrypt
			) throws AFEException {
		return server.generatePublicLink(request, from, path, list, makeAvailable, expDays, requireRegistration, name, pass, text, subject, body, subFolder, isEncrypt);
	}
	
	/**
	 * 
	 * @param request
	 * @param name
	 * @param choice
	 */
	public String downloadPreReqAnswer(HttpServletRequest request, String name, int choice) throws AFEException {
		this.logCall(request, StringDecoder.decode(""), StringDecoder.decode("") + name + StringDecoder.decode("") + choice);
		return server.downloadPreReqAnswer(request, name, choice);
	}
	
	/**
	 * 
	 * @param request
	 * @param name
	 * @param path
	 * @param zipFileName
	 * @param files
	 */
	public String zipFiles(HttpServletRequest request, String name, String path, String zipFileName, String[] files) throws AFEException {
		this.logCall(request, StringDecoder.decode(""), StringDecoder.decode("") + name + StringDecoder.decode("") + path + StringDecoder.decode("") + FileUtil.join(files, StringDecoder.decode("")));
		if (files != null) {
			for(String str : files) {
				this.accessLog(request, name, path, zipFileName, str, FileAccessEvent.faZip, 0);
			}
		}
		return server.zipFiles(request, name, path, zipFileName, files);
	}
	
	/**
	 * 
	 * @param request
	 * @param name
	 * @param path
	 * @param zipFileName
	 */
	public String unzipFiles(HttpServletRequest request, String name, String path, String zipFileName) throws AFEException {
		this.logCall(request, StringDecoder.decode(""), StringDecoder.decode("") + name + StringDecoder.decode("") + path + StringDecoder.decode("") + zipFileName);
		this.accessLog(request, name, path, null, zipFileName, FileAccessEvent.faUnzip, 0);
		return server.unzipFiles(request, name, path, zipFileName);
	}
	
	/**
	 * @param request
	 * @param fromLock
	 * @param name
	 * @param fromSubFolder
	 * @param list
	 * @return The status of the operation
	 */
	public LockFileStatus lockOrRelease(HttpServletRequest request, boolean fromLock, String name, String fromSubFolder, String list) {
		return server.lockOrRelease(request, fromLock, name, fromSubFolder, list);
	}
	

	/**
	 * 
	 * @param request
	 * @param name
	 * @param from
	 * @param to
	 * @param pwd
	 */
	public Boolean verifyEncryptionPassword(HttpServletRequest request, String name, String from, String to, String pwd) {
		return server.verifyEncryptionPassword(request, name, from, to, pwd);
	}
	
	/**
	 * 
	 * @param request
	 * @param serverName
	 * @param name
	 * @param from
	 * @param full
	 */
	public FileNoteHolder fetchFileNote(HttpServletRequest request, String serverName, String name, String from, boolean full) {
		this.logCall(request, StringDecoder.decode(""), StringDecoder.decode("") + serverName + StringDecoder.decode("") + name + StringDecoder.decode("") + from);
		return server.fetchFileNote(request, serverName, name, from, full);
	}
	
	/**
	 * 
	 * @param request
	 * @param number
	 * @param name
	 * @param from
	 * @param note
	 */
	public String setFileNote(HttpServletRequest request, String number, String name, String from, String note) {
		return server.setFileNote(request, number, name, from, note);
	}


	public String verifyPath(HttpServletRequest request, String name, String path) throws AFEException {
		return server.verifyPath(request, name, path);
	}
	
	/**
	 * Look for files matching the given search criteria
	 */
	public SpecialFileHolder searchFiles(HttpServletRequest request, String name, String from, String path, String userName, long minSize, long maxSize) {
		this.logCall(request, StringDecoder.decode(""), StringDecoder.decode("") + name + StringDecoder.decode("") + from + StringDecoder.decode("") + path);
		return server.searchFiles(request, name, from, path,
				userName,
				minSize,
				maxSize);
	}
	

	/**
	 * 
	 * @return Returns information regarding configuration parameters of the server
	 */
	public ConfigParamHolder getConfigParameters(HttpServletRequest request, HttpServletResponse response) {
		return server.getConfigParameters(request, response);
	}
	
	public UploadingFileStatus getUploadingFileStatus(HttpServletRequest request) {
		return this.server.getUploadingFileStatus(request);
	}
	
	/**
	 * Log the call received for the method
	 */
	private void logCall(HttpServletRequest request, String methodName, String message) {
		String sessionKey = buildSessionKey(request);
		LoggingFW.log(10000, "", sessionKey + StringDecoder.decode("") + methodName + StringDecoder.decode("") + message);
	}

	/**
	 * @return The shared instance, created on first use
	 */
	public static FileManager getInstance() {
		if (instance == null) {
			instance = new FileManager();
		}
		return instance;
	}
	
	/**
	 * Completely aborts the file upload.
	 * @param request
	 * @param number
	 * @param name
	 * @param from
	 */
	public void abortUpload(HttpServletRequest request, String number, String name, String from) throws AFEException {
		server.abortUpload(request, number, name, from);
	}

}
