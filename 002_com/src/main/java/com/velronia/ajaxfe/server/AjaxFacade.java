/*
 * Passes each file-manager RPC call from the servlet to a ServiceApi delegate and returns its
 * result unchanged. Most calls first write a log line keyed by client address and hashed session
 * id. Those that change or read files also record a FileOperation event through OperationNotifier
 * before delegating. An event is only sent when the delegate gives a user name for the request and
 * an existing upload directory for the root and folder. One shared instance comes from
 * getInstance, and all callers use the same delegate.
 */
package com.velronia.ajaxfe.server;

import com.velronia.ajaxfe.client.DocumentInfo;
import com.velronia.ajaxfe.client.FileInfo;
import com.velronia.ajaxfe.client.FileItem;
import com.velronia.ajaxfe.client.ItemBundle;
import com.velronia.ajaxfe.client.ItemSelection;
import com.velronia.ajaxfe.client.NamedEntry;
import com.velronia.ajaxfe.client.OperationStatus;
import com.velronia.ajaxfe.client.Permissions;
import com.velronia.ajaxfe.client.ServiceException;
import com.velronia.ajaxfe.client.TaskBatch;
import com.velronia.ajaxfe.client.UploadResult;
import com.velronia.ajaxfe.client.UploaderOptions;
import com.velronia.ajaxfe.client.ViewSettings;
import com.velronia.ajaxfe.rpc.ServiceApi;
import com.velronia.filelog.FileOperation;
import com.velronia.filelog.OperationNotifier;
import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class AjaxFacade {
	
	private static final String EMPTY = "";

	/**
	 * Every public method forwards here. It starts as a FileBrowser and can be swapped with
	 * setDelegate, which affects all callers of the shared instance.
	 */
	private ServiceApi delegate = new FileBrowser();
	
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static AjaxFacade instance = null;
	
	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private AjaxFacade(){ }
	
	/**
	 * Logs the call and lists through performOperation. No file event is recorded.
	 */
	public OperationStatus listFiles( HttpServletRequest request, String rootId, String folderClientId, String suffix, boolean showHidden ){
		logCall( request, StringDecoder.g(""), StringDecoder.g("") + rootId + StringDecoder.g("") + folderClientId + StringDecoder.g("") + suffix );
		return delegate.performOperation(request, rootId, folderClientId, suffix, showHidden);
	}
	
	/**
	 * Runs the query first, then records events. Without subfolders it sends one LOGIN event per
	 * discriminator. With subfolders it sends a single UPLOAD event with an empty name. Any
	 * exception from the event step is logged and swallowed, so the search result is returned even
	 * when recording fails. This includes a null searchResult, or null discriminators when scope
	 * is 0.
	 */
	public FileItem startTask(HttpServletRequest request, String rootId, String folderClientId, String[] discriminators, boolean includeSubfolders, int maxDepth, boolean extractPosition, 
			String filenameRegExp, String mimetypeRegExp, String contentRegExp, String dateCreated, String lastModified, String minSize, boolean exactMatch){
    	
		// Scope 1 means subfolders were requested and selects the single UPLOAD event; scope 0
		// selects the per-discriminator LOGIN events.
		int scope = includeSubfolders?1:0;
		
		FileItem searchResult = delegate.runQuery(request, rootId, folderClientId, discriminators, includeSubfolders, maxDepth, extractPosition, filenameRegExp, mimetypeRegExp, contentRegExp, dateCreated, lastModified, minSize, exactMatch );
    	
		try{
			// The result's creator value, as text, becomes the event detail in place of the
			// request header that performAction uses.
			String sessionId = "" + searchResult.getCreatedBy();
			if( scope == 0 ){
				for( String via : discriminators ){
					// With a null fileOrFolderClientId the event has no source file, and its
					// target is baseDir/via.
					performFileAction( request, rootId, folderClientId, null, via, FileOperation.LOGIN, sessionId, 0 );
				}
			} else {
				performFileAction( request, rootId, folderClientId, null, "", FileOperation.UPLOAD, sessionId, 0 );
			}
		}catch( Exception e ){
			// Logged at level 40000 and not rethrown.
			LoggingFW.log( 40000, this, StringDecoder.g("") + e.getMessage() );
		}
		
		return searchResult;
    	
    }
	
	/**
	 * Whenever a delegate is currently set, reset() is called on the incoming api before it
	 * replaces the current one.
	 */
	public void setDelegate( ServiceApi api ){ 
		if( this.delegate != null ){
			api.reset();
		}
		this.delegate = api; 
	}

	public ItemBundle openArtifact(HttpServletRequest request, String token, String rootId, String folderClientId) {
		logCall( request, StringDecoder.g(""), StringDecoder.g("") + token + StringDecoder.g("") + rootId + StringDecoder.g("") + 
				folderClientId );
		return delegate.findUser(request, token, rootId, folderClientId);
	}

	/**
	 * Records a PASTE event with an empty name and flags 2 before merging. With the empty name,
	 * the event target stays the folder itself. If the event step throws, mergeSettings is never
	 * reached.
	 */
	public TaskBatch updateItem(HttpServletRequest request, String token, String rootId, TaskBatch batch) throws ServiceException {
		logCall( request, StringDecoder.g(""), StringDecoder.g("") + token + StringDecoder.g("") + rootId );
		performAction( request, token, rootId, null, EMPTY, FileOperation.PASTE, 2 );
		return delegate.mergeSettings(request, token, rootId, batch);
	}

	/**
	 * No log line and no event; straight delegation.
	 */
	public String getSummary(HttpServletRequest request, String token, String rootId) throws ServiceException {
		return delegate.getTemplate(request, token, rootId);
	}

	public NamedEntry[] listItems(HttpServletRequest request, String token, String rootId) throws ServiceException {
		logCall( request, StringDecoder.g(""), StringDecoder.g("") + token + StringDecoder.g("") + rootId );
		return delegate.listFolders(request, token, rootId);
	}

	/**
	 * Logs the token, root and joined folders, then delegates. No event is recorded.
	 */
	public String submitItems(HttpServletRequest request, String[] claims, String token, String rootUser, String[] folders) {
		logCall( request, StringDecoder.g(""), StringDecoder.g("") + token + StringDecoder.g("") + rootUser + StringDecoder.g("") + 
				FileUtils.join( folders, StringDecoder.g("") ) );
		return delegate.formatRecords(request, claims, token, rootUser, folders);
	}

	/**
	 * Only the trace, root and path are logged; offset and maxSize go to getChunk unlogged.
	 */
	public UploadResult openTransfer(HttpServletRequest request, String trace, String rootId, String absolutePath, String baseName,
			long offset, long maxSize) {
		logCall( request, StringDecoder.g(""), StringDecoder.g("") + trace + StringDecoder.g("") + rootId + StringDecoder.g("") + 
				absolutePath );
		return delegate.getChunk(request, trace, rootId, absolutePath, baseName, offset, maxSize);
	}

	public String readEntry(HttpServletRequest request, String token, int cursorId) throws ServiceException {
		logCall( request, StringDecoder.g(""), StringDecoder.g("") + token + StringDecoder.g("") + cursorId );
		return delegate.getEntryName(request, token, cursorId);
	}

	public FileInfo[] listFileEntries(HttpServletRequest request, String rootId, String folderClientId, String suffix ) throws ServiceException {
		logCall( request, StringDecoder.g(""), StringDecoder.g("") + rootId + StringDecoder.g("") + folderClientId + StringDecoder.g("") + 
				suffix );
		return delegate.listEntries(request, rootId, folderClientId, suffix);
	}

	public ViewSettings getArchive(HttpServletRequest request, boolean asContainer, String rootId, String folderClientId, String suffix) {
		return delegate.loadDocument(request, asContainer, rootId, folderClientId, suffix);
	}

	public DocumentInfo getClientState(HttpServletRequest request) {
		return delegate.getCurrentUser(request);
	}

	public Permissions[] listNodes(HttpServletRequest request) throws ServiceException {
		return delegate.listRoots(request);
	}

	/**
	 * Sends one KEY_STROKE event per folder with flags 0. base is the source file and each folder
	 * is the target, both resolved under the folder found from token and rootUser. A null folders
	 * array skips the events, but buildUrls is still called.
	 */
	public String processItems(HttpServletRequest request, String token, String rootUser, String base, String[] folders) throws ServiceException {
		logCall( request, StringDecoder.g(""), StringDecoder.g("") + token + StringDecoder.g("") + rootUser + StringDecoder.g("") + base + 
				StringDecoder.g("") + FileUtils.join( folders, StringDecoder.g("") ) );
		if( folders != null ){
			for( String f : folders ){
				performAction( request, token, rootUser, base, f, FileOperation.KEY_STROKE, 0 );
			}
		}
		return delegate.buildUrls(request, token, rootUser, base, folders);
	}

	/**
	 * Forwards to notifyClient with no log line and no event.
	 */
	public void deleteItem(HttpServletRequest request, String rootId, String folderClientId, String suffix) throws ServiceException {
		delegate.notifyClient(request, rootId, folderClientId, suffix );
	}

	public UploaderOptions getClientContext(HttpServletRequest request, HttpServletResponse response ) {
		return delegate.handleRequest(request, response);
	}

	public String fetchValue(HttpServletRequest request, String rootId, String currentFolderClientId, String suffix,
			String uploadId) {
		return delegate.renameItem(request, rootId, currentFolderClientId, suffix, uploadId);
	}
	
	/**
	 * Records a RENAME event before resolveLink. The source file is fileOrFolderClientId and the
	 * target is newNameOrLabel, both resolved under the current folder.
	 */
	public String createItem(HttpServletRequest request, String rootId, String currentFolderClientId, String fileOrFolderClientId,
			String newNameOrLabel) throws ServiceException {
		logCall( request, StringDecoder.g(""), StringDecoder.g("") + rootId + StringDecoder.g("") + currentFolderClientId + StringDecoder.g("") + fileOrFolderClientId + StringDecoder.g("") + newNameOrLabel );
		performAction( request, rootId, currentFolderClientId, fileOrFolderClientId, newNameOrLabel, FileOperation.RENAME, 0 );
		return delegate.resolveLink(request, rootId, currentFolderClientId, fileOrFolderClientId, newNameOrLabel);
	}

	/**
	 * Records COPY events with flags 2, one per folder. If folders is null or empty, it records a
	 * single event with an empty name instead, so at least one event is attempted.
	 */
	public String runBatch(boolean addTimestampToHash, HttpServletRequest request, String token, String rootUser, String[] folders) throws ServiceException {
		logCall( request, StringDecoder.g(""), StringDecoder.g("") + token + StringDecoder.g("") + rootUser + StringDecoder.g("") + 
				FileUtils.join( folders, StringDecoder.g("") ) );
		if( folders != null && folders.length > 0 ){
			for( String folder : folders ){
				performAction( request, token, rootUser, null, folder, FileOperation.COPY, 2 );
			}
		} else {
			performAction( request, token, rootUser, null, "", FileOperation.COPY, 2 );
		}
		return delegate.buildPath(addTimestampToHash, request, token, rootUser, folders);
	}

	/**
	 * Records a CUSTOM event with flags 1. fileOrFolderClientId is passed as the name, so it
	 * becomes the event target, not the source.
	 */
	public String runCommand(HttpServletRequest request, String rootId, String currentFolderClientId, String fileOrFolderClientId) throws ServiceException {
		logCall( request, StringDecoder.g(""), StringDecoder.g("") + rootId + StringDecoder.g("") +currentFolderClientId + StringDecoder.g("") +
				 fileOrFolderClientId );
		performAction( request, rootId, currentFolderClientId, null, fileOrFolderClientId, FileOperation.CUSTOM, 1);
		return delegate.getPathPrefix(request, rootId, currentFolderClientId, fileOrFolderClientId);
	}

	public ItemSelection findLink(HttpServletRequest request, String token) {
		return delegate.getAccountInfo(request, token);
	}
	
	
	public String fetchSummary(HttpServletRequest request, String rootId, String currentFolderId, String[] folders )
			throws ServiceException{
		return delegate.buildLinks( request, rootId, currentFolderId, folders );
	}
	
	/**
	 * Returns the same instance on every call after the first.
	 */
	public static AjaxFacade getInstance(){
		if( instance == null ){
			instance = new AjaxFacade();
		}
		return instance;
	}
	
	/**
	 * Uses a request header as the event detail. String concatenation turns a missing header into
	 * the text "null".
	 */
	protected void performAction( HttpServletRequest request, String rootId, String currentFolderClientId, String fileOrFolderClientId,
			String newNameOrLabel, FileOperation action, int flags ) throws ServiceException {
		performFileAction(request, rootId, currentFolderClientId, fileOrFolderClientId, newNameOrLabel, action, "" + request.getHeader(StringDecoder.g("")), flags );
	}
	
	/**
	 * Unlike startTask, this neither logs nor records events.
	 */
	public String executeJob(HttpServletRequest request, String token, String rootUser, String[] folders, boolean includeSubfolders, int maxDepth, boolean extractPosition, 
			String filenameRegExp, String mimetypeRegExp, String contentRegExp, String dateCreated, String lastModified, String minSize, boolean exactMatch ) throws ServiceException{
		return delegate.executeSearch(request, token, rootUser, folders, includeSubfolders, maxDepth, extractPosition, filenameRegExp, mimetypeRegExp, contentRegExp, dateCreated, lastModified, minSize, exactMatch );
    }

	/**
	 * Records an INITIAL event for folderClientId before the content is fetched.
	 */
	public String fetchContent(HttpServletRequest request, String trace, String rootId, String folderClientId) throws ServiceException {
		logCall( request, StringDecoder.g(""), StringDecoder.g("") + trace 
				+ StringDecoder.g("") + rootId + StringDecoder.g("") + folderClientId );
		performAction( request, trace, rootId, null, folderClientId, FileOperation.INITIAL, 0 );
		return delegate.fetchContent(request, trace, rootId, folderClientId);
	}

	public Boolean authorize(HttpServletRequest request, String rootId, String parentFolderId, String uploadId, String uploadName) {
		return delegate.checkAccess(request, rootId, parentFolderId, uploadId, uploadName);
	}

	/**
	 * Records an event in three steps. First, no user name from the delegate means nothing is
	 * recorded. Second, the base directory must exist. Third, the target f1 defaults to baseDir
	 * and the source f2 defaults to null. For example, with base /d, id "a.txt" and name "b.txt",
	 * f2 is /d/a.txt and f1 is /d/b.txt. A blank name is tested after trim, but a non-blank name
	 * is used untrimmed.
	 */
	protected void performFileAction( HttpServletRequest request, String rootId, String currentFolderClientId, String fileOrFolderClientId,
			String newNameOrLabel, FileOperation action, String detail, int flags ) throws ServiceException{
		String userName = null;
		if(( userName = delegate.getUserName( request )) != null ){
			File baseDir = null;
			if(( baseDir = delegate.getUploadFile( request, rootId, currentFolderClientId )) != null && baseDir.exists() ){
				File f2 = null;
				File f1 = baseDir;
				if( fileOrFolderClientId != null && fileOrFolderClientId.length() > 0 ){
					f2 = new File( baseDir, fileOrFolderClientId );
				}
				if( newNameOrLabel != null && newNameOrLabel.trim().length() != 0 ){
					f1 = new File( baseDir, newNameOrLabel );
				}
				// rootId is passed through FileUtil.replaceChar with '$' before dispatch. Only
				// this local copy changes.
				rootId = com.velronia.commons.util.FileUtil.replaceChar(rootId, '$');
				OperationNotifier.getInstance().dispatchEvent(f2, f1, action, userName, ClientAddressResolver.getClientAddress(request), detail, null, rootId, flags );
			}
		}
	}

	/**
	 * Writes a level 10000 log line prefixed with the session key.
	 */
	private void logCall( HttpServletRequest request, String f, String msg) {
		String id = buildSessionKey( request );
		LoggingFW.log( 10000, "", id + StringDecoder.g("") + f + StringDecoder.g("") + msg );
	}
	
	/**
	 * request.getSession() creates a session if none exists, so logging can start one.
	 */
	private String buildSessionKey( HttpServletRequest request ){
		// only a hash of the session id is written to the log
		return StringDecoder.g("") + ClientAddressResolver.getClientAddress(request) + StringDecoder.g("") + Integer.toHexString( request.getSession().getId().hashCode() ) + StringDecoder.g("");
	}

	/**
	 * Records DELETE events with flags 2, one per id. If the array is null or empty, it records a
	 * single event with an empty name. joinValues is called afterwards with the original array.
	 */
	public String applyToItems(HttpServletRequest request, String rootId, String currentFolderClientId, String[] fileOrFolderClientIds ) throws ServiceException {
		logCall( request, StringDecoder.g(""), StringDecoder.g("") + rootId + StringDecoder.g("") + currentFolderClientId + StringDecoder.g("") + 
				FileUtils.join( fileOrFolderClientIds, StringDecoder.g("") ) );
		if( fileOrFolderClientIds != null && fileOrFolderClientIds.length > 0 ){
			for( String id : fileOrFolderClientIds ){
				performAction( request, rootId, currentFolderClientId, null, id, FileOperation.DELETE, 2 );
			}
		} else {
			performAction( request, rootId, currentFolderClientId, null, "", FileOperation.DELETE, 2 );
		}
		return delegate.joinValues( request, rootId, currentFolderClientId, fileOrFolderClientIds );
	}
	
}
