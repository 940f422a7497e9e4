/*
 * Acts as a single shared front for file-manager requests, handing each call to a replaceable
 * FileManagerServer backend and returning its answer unchanged. Many calls first write a request
 * trace through logRequest, keyed by the client IP and the servlet session id. Calls that change
 * or expose files (zip, unzip, new folder, cut/copy, paste, delete, rename, public links) also
 * write file access entries through accessLog, which resolves paths with the same backend. All of
 * these steps read the server field, which setServer can replace after decommissioning the old
 * backend.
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
import com.velronia.commons.fileaccess.FileAccessLogger;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Manages file operations
 * 
 */
public class FileManager
{
	/**
	 * Backend used by every delegating method and by accessLog for user and path lookup; it starts
	 * as a DefaultFileManagerServer and can be swapped through setServer.
	 */
	private FileManagerServer server = new DefaultFileManagerServer ();
	/**
	 * Created on the first getInstance call; with the private constructor, callers reach
	 * FileManager only through this one object and so share one backend.
	 */
	private static FileManager instance = null;
	private static final String EMPTY = "";
	
	private FileManager ()
	{
	}
	
	public String downloadPreReqAnswer (HttpServletRequest request, String sessionKey, int confirm) throws AFEException 
	{
		logRequest (request, StringDecoder.decode(""), StringDecoder.decode("") + sessionKey + StringDecoder.decode("") + confirm);
		return server.downloadPreReqAnswer (request, sessionKey, confirm);
	}
	
	/**
	 * Fetches previous versions of the file
	 * 
	 * @param baseFolder
	 * @param subFolder
	 * @param fileName
	 * @return
	 */
	public FileVersionHolder fetchFileVersions (HttpServletRequest request, String baseFolder, String subFolder, String fileName)
	{
		// The trace is written before delegating, so it appears even when the backend call fails.
		logRequest (request, StringDecoder.decode(""), StringDecoder.decode("") + baseFolder + StringDecoder.decode("") + subFolder + StringDecoder.decode("") + fileName);
		return server.fetchFileVersions (request, baseFolder, subFolder, fileName);
	}
	
	/**
	 * Create a file access log entry
	 * 
	 * @param request
	 * @param baseFolder
	 * @param subFolder
	 * @param fileName
	 * @param event
	 * @param description
	 * @throws AFEException 
	 */
	protected void accessLog (HttpServletRequest request, String baseFolder, String subFolder, String destFolderIfApplicable, String fileName, FileAccessEvent event, String description, int mode) throws AFEException 
	{
		// A request with no logged-in user produces no access entry and no error.
		String userName = server.getLoggedInUserName(request);
		if (userName != null)
		{
			// If the base and sub folder cannot be resolved, or the resolved folder does not exist
			// on disk, the entry is skipped silently.
			File baseFolderFile = server.getFilePath (request, baseFolder, subFolder);
			if (baseFolderFile != null && baseFolderFile.exists())
			{
				File fileNameFile = null;
				
				// A null, empty or whitespace-only name makes the entry point at the folder
				// itself; paste and public upload links rely on this by passing "".
				if (fileName != null && fileName.trim().length() != 0)
					fileNameFile = new File (baseFolderFile, fileName);
				else
					fileNameFile = baseFolderFile;
				
				File destFolderFile = null;
				// The destination is resolved under the base folder, not as an absolute path. For
				// example, rename passes oldName here, so with a base resolving to /data/u and
				// oldName "a.txt" the destination becomes /data/u/a.txt.
				if (destFolderIfApplicable != null && destFolderIfApplicable.length() > 0)
					destFolderFile = new File (baseFolderFile, destFolderIfApplicable);
				
				// This runs after both paths are resolved, so passing the name through
				// CommonUtil.stripTrailing with '$' changes only the folder label written to the
				// log, not the files located above.
				baseFolder = CommonUtil.stripTrailing(baseFolder, '$');
				
				// Each entry records the destination, the target file, the event, the user, the
				// client IP, the description and the mode.
				FileAccessLogger.getInstance().log (destFolderFile, fileNameFile, event, userName, ClientIpResolver.getClientIp(request), description, null, baseFolder, mode);
			}
		}
	}
	
	
	
	public SpecialFileHolder searchFiles (HttpServletRequest request, String criteria, String folderName, String subName, String fromDate, long fileSizeFrom, long fileSizeTo) 
	{
		// Only the criteria and folder names are traced; the date and size bounds reach the
		// backend without being logged.
		logRequest (request, StringDecoder.decode(""), StringDecoder.decode("") + criteria + StringDecoder.decode("") + folderName + StringDecoder.decode("") + subName);
		return server.searchFiles (request, criteria, folderName, subName, fromDate, fileSizeFrom, fileSizeTo);
	}
	
	public String zipFiles (HttpServletRequest request, String baseFolder, String subFolder,
			String zipFileName, String[] files) throws AFEException
	{
		// Every file gets its own faZip entry, with the zip name in the destination slot, resolved
		// under the base folder.
		logRequest (request, StringDecoder.decode(""), StringDecoder.decode("") + baseFolder + StringDecoder.decode("") + subFolder + StringDecoder.decode("") + CommonUtil.join(files, StringDecoder.decode("")));
		// Log this 
		if (files != null)
		{
			// A null file array writes the trace but no access entries, and the backend is still
			// called.
			for (String fileName : files)
				accessLog (request, baseFolder, subFolder, zipFileName, fileName, FileAccessEvent.faZip, 0);
		}
		return server.zipFiles (request, baseFolder, subFolder, zipFileName, files);
	}
	
	public String downloadPreReqQuestion (HttpServletRequest request, String baseFolder, String subFolder, String[] files) throws AFEException 
	{
		// Passed straight to the backend with no trace or access entry.
		return server.downloadPreReqQuestion (request, baseFolder, subFolder, files);
	}
	
	public String synchronizeFiles (HttpServletRequest request, String[] files, String type, String baseFolder, String[] destFolders)
	{
		// The trace records the type, base folder and destination folders, not the list of files.
		logRequest (request, StringDecoder.decode(""), StringDecoder.decode("") + type + StringDecoder.decode("") + baseFolder + StringDecoder.decode("") + CommonUtil.join(destFolders, StringDecoder.decode("")));
		return server.synchronizeFiles (request, files, type, baseFolder, destFolders);
	}

	public String unzipFiles (HttpServletRequest request, String baseFolder, String subFolder, String zipPath) throws AFEException
	{
		logRequest (request, StringDecoder.decode(""), StringDecoder.decode("") + baseFolder + StringDecoder.decode("") + subFolder + StringDecoder.decode("") + zipPath);
		// Log this 
		accessLog (request, baseFolder, subFolder, null, zipPath, FileAccessEvent.faUnzip, 0);
		return server.unzipFiles (request, baseFolder, subFolder, zipPath);
	}
	
	public Boolean verifyEncryptionPassword (HttpServletRequest request, String baseFolder, String subFolder, String fileName, String password) 
	{
		// Forwarded without any trace, so the password never reaches the request log.
		return server.verifyEncryptionPassword (request, baseFolder, subFolder, fileName, password);
	}
	
	private String buildSessionKey (HttpServletRequest request)
	{
		// The key joins the client IP and the servlet session id; request.getSession() creates a
		// session if the request has none.
		return StringDecoder.decode("") + ClientIpResolver.getClientIp(request) + StringDecoder.decode("") + request.getSession().getId() + StringDecoder.decode("");
	}

	/**
	 * Fetches the current status of uploaded files
	 * 
	 * @param request
	 * @return
	 */
	public UploadingFileStatus getUploadingFileStatus (HttpServletRequest request) 
	{
		return server.getUploadingFileStatus (request);
	}
	
	protected void accessLog (HttpServletRequest request, String baseFolder, String subFolder, String destFolderIfApplicable, String fileName, FileAccessEvent event, int mode) throws AFEException 
	{
		// The description comes from a request header; the "" + prefix turns a missing header into
		// the text "null" instead of a null reference.
		accessLog (request, baseFolder, subFolder, destFolderIfApplicable, fileName, event, "" + request.getHeader(StringDecoder.decode("")), mode);
	}


	/**
	 * Assigns the passed note as the description of the given file name
	 * 
	 * @param request
	 * @param baseFolder
	 * @param subFolder
	 * @param fileName
	 * @param note
	 * @return
	 */
	public String setFileNote (HttpServletRequest request, String baseFolder, String subFolder, String fileName, String note)
	{
		return server.setFileNote (request, baseFolder, subFolder, fileName, note);
	}
	
	public String newFolder (HttpServletRequest request, String baseFolder, String subFolder, String folderName) throws AFEException
	{
		// The faNewFolder entry is written before the backend creates the folder, so it records
		// the attempt whether or not creation succeeds.
		logRequest (request, StringDecoder.decode(""), StringDecoder.decode("") + baseFolder + StringDecoder.decode("") + subFolder + StringDecoder.decode("") + folderName);
		// Log this 
		accessLog (request, baseFolder, subFolder, null, folderName, FileAccessEvent.faNewFolder, 1);
		return server.newFolder (request, baseFolder, subFolder, folderName);
	}
	
	public PublicLinkMeta generatePublicLinkWithMeta (HttpServletRequest request, String baseFolder, String subFolder, String[] items, boolean isUpload, 
			int expiryDays, boolean isAudit, String notifyDownload, String notifyUpload, String maxFileSize, String emailTo, String emailCc, String emailSubject, boolean zipAllFiles)
	{
		// Logging follows the backend call here, because the entries need the URL of the generated
		// link.
		PublicLinkMeta data = server.generatePublicLinkWithMeta (request, baseFolder, subFolder, items, isUpload, 
				expiryDays, isAudit, notifyDownload, notifyUpload, maxFileSize, emailTo, emailCc, emailSubject, zipAllFiles);
		
		// Any exception thrown while logging, including one from a null result or a null items
		// array, is caught and reported at level 40000, so the link metadata is still returned.
		try	
		{
			String url = "" + data.getUrl();
			// An upload link writes one faPbUpload entry for the folder; a download link writes
			// one faPbDownload entry per item, each carrying the URL as its description.
			if (isUpload)
				accessLog (request, baseFolder, subFolder, null, "", FileAccessEvent.faPbUpload, url, 0);
			else 
			{	// Download
				for (String st : items)
					accessLog (request, baseFolder, subFolder, null, st, FileAccessEvent.faPbDownload, url, 0);
			}
		}
		catch (Exception e) 
		{
			LoggingFW.log (40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return data;
	}
	
	public ConfigParamHolder getConfigParameters (HttpServletRequest request, HttpServletResponse response) 
	{
		// Passes both the request and the response to the backend.
		return server.getConfigParameters(request, response);
	}

	public String generatePublicLink (HttpServletRequest request, String baseFolder, String subFolder, String[] items, boolean isUpload, 
			int expiryDays, boolean isAudit, String notifyDownload, String notifyUpload, String maxFileSize, String emailTo, String emailCc, String emailSubject, boolean zipAllFiles) throws AFEException 
	{
		// Unlike generatePublicLinkWithMeta, this variant writes neither a trace nor access
		// entries.
		String s =  server.generatePublicLink (request, baseFolder, subFolder, items, isUpload, 
				expiryDays, isAudit, notifyDownload, notifyUpload, maxFileSize, emailTo, emailCc, emailSubject, zipAllFiles);
		
		return s;
	}
	
	public static FileManager getInstance ()
	{
		if (instance == null)
			instance = new FileManager ();
		return instance;
	}
	
	public String verifyPath (HttpServletRequest request, String baseFolder, String subFolder) throws AFEException 
	{
		return server.verifyPath (request, baseFolder, subFolder);
	}
	
	
	public String cutOrCopy (boolean isCutAction, HttpServletRequest request, String baseFolder, String subFolder, String[] items) throws AFEException 
	{
		logRequest (request, StringDecoder.decode(""), StringDecoder.decode("") + baseFolder + StringDecoder.decode("") + subFolder + StringDecoder.decode("") + CommonUtil.join(items, StringDecoder.decode("")));
		// Cut and copy are both recorded as faCopy; isCutAction only reaches the backend. A null
		// or empty item list writes one entry for the folder itself.
		if (items != null && items.length > 0)
		{
			for (String item : items)
				accessLog (request, baseFolder, subFolder, null, item, FileAccessEvent.faCopy, 2);
		}
		else
			this.accessLog (request, baseFolder, subFolder, null, "", FileAccessEvent.faCopy, 2);
		return server.cutOrCopy (isCutAction, request, baseFolder, subFolder, items);
	}
	
	public void setServer (FileManagerServer server)
	{
		// Release the previous server before replacing it
		if (this.server != null)
			this.server.decommission();
		this.server = server;
	}

	private void logRequest (HttpServletRequest request, String methodName, String paramPreview)
	{
		String sessionId = buildSessionKey (request);
		// Traces are written at level 10000, prefixed with the session key so entries from one
		// browser session can be grouped.
		LoggingFW.log(10000, "", sessionId + StringDecoder.decode("") + methodName + StringDecoder.decode("") + paramPreview);
	}

	public void abortUpload(HttpServletRequest request, String fieldName, String fileName, String sessionKey) throws AFEException 
	{
		// Forwarded without a trace.
		server.abortUpload (request, fieldName, fileName, sessionKey);
	}
	
	public ActiveClientsHolder fetchActiveClients (HttpServletRequest request, String fileName) 
	{
		return server.fetchActiveClients (request, fileName);
	}
	
	public FolderHolder[] getFolders(HttpServletRequest request, String baseFolder, String subFolder) throws AFEException
	{
		// Only the folder path is traced before the listing is fetched.
		logRequest (request, StringDecoder.decode(""), StringDecoder.decode("") + baseFolder + StringDecoder.decode("") + subFolder);
		return server.getFolders (request, baseFolder, subFolder);
	}
	
	public FileHolder[] getFiles(HttpServletRequest request, String baseFolder, String subFolder, String pageNo) throws AFEException 
	{
		// The page number is traced as given, as a string.
		logRequest (request, StringDecoder.decode(""), StringDecoder.decode("") + baseFolder + StringDecoder.decode("") + subFolder + StringDecoder.decode("") + pageNo);
		return server.getFiles (request, baseFolder, subFolder, pageNo);
	}

	public FileNoteHolder fetchFileNote (HttpServletRequest request, String baseFolder, String subFolder, String fileName, boolean isNoteEditable)
	{
		logRequest (request, StringDecoder.decode(""), StringDecoder.decode("") + baseFolder + StringDecoder.decode("") + subFolder + StringDecoder.decode("") + fileName);
		return server.fetchFileNote (request, baseFolder, subFolder, fileName, isNoteEditable);
	}

	public PasteOptions paste (HttpServletRequest request, String baseFolder, String subFolder, PasteOptions whatToDo) throws AFEException
	{ 
		// Pasted items travel inside whatToDo, so a single faPaste entry is written for the target
		// folder rather than one per item.
		logRequest (request, StringDecoder.decode(""), StringDecoder.decode("") + baseFolder + StringDecoder.decode("") + subFolder);		
		// Log this 
		accessLog (request, baseFolder, subFolder, null, "", FileAccessEvent.faPaste, 2);
		return server.paste (request, baseFolder, subFolder, whatToDo);
	}
	
	public String deleteFile (HttpServletRequest request, String baseFolder, String subFolder, String[] files) throws AFEException
	{ 
		logRequest (request, StringDecoder.decode(""), StringDecoder.decode("") + baseFolder + StringDecoder.decode("") + subFolder + StringDecoder.decode("") + CommonUtil.join(files, StringDecoder.decode("")));
		// Log this 
		if (files != null && files.length > 0)
		{
			// Each file gets an faDelete entry before the backend deletes it; a null or empty
			// array writes one entry for the folder.
			for (String item : files)
				accessLog (request, baseFolder, subFolder, null, item, FileAccessEvent.faDelete, 2);
		}
		else
			this.accessLog (request, baseFolder, subFolder, null, "", FileAccessEvent.faDelete, 2);
		return server.deleteFile (request, baseFolder, subFolder, files);
	}
	
	public String rename (HttpServletRequest request, String baseFolder, String subFolder, String oldName, String newName) throws AFEException
	{
		logRequest (request, StringDecoder.decode(""), StringDecoder.decode("") + baseFolder + StringDecoder.decode("") + subFolder + StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
		// Log this 
		accessLog (request, baseFolder, subFolder, oldName, newName, FileAccessEvent.faRename, 0);
		return server.rename (request, baseFolder, subFolder, oldName, newName);
	}

	public String getQuotaValue (HttpServletRequest request, String baseFolder) throws AFEException 
	{
		// Quota lookups are forwarded without a trace.
		return server.getQuotaValue (request, baseFolder);
	}

	public MountingPoint[] getMountingPoints (HttpServletRequest request) throws AFEException 
	{
		return server.getMountingPoints (request);
	}

	public LockFileStatus lockOrRelease (HttpServletRequest request, boolean isLock, String baseFolder, String subFolder, String fileName)
	{ 
		// Locking and releasing go through one backend call chosen by isLock, with no trace or
		// access entry.
		return server.lockOrRelease (request, isLock, baseFolder, subFolder, fileName);
	}

}
