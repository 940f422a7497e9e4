/*
 * Exposes FileManagerService over GWT RPC. Each method takes the current thread's request from
 * RemoteServiceServlet and forwards to the shared AjaxFacade, mapping its arguments by position.
 * Interface parameter names often differ from the facade names they land in, so a value may take
 * on another role, such as rootId becoming a token. getServerInfo also passes the response. The
 * serialization policy lookup is overridden so a request whose URL does not start with the module
 * base URL can still find its policy.
 */
package com.velronia.ajaxfe.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxfe.client.DocumentInfo;
import com.velronia.ajaxfe.client.FileInfo;
import com.velronia.ajaxfe.client.FileItem;
import com.velronia.ajaxfe.client.FileManagerService;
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
import com.velronia.commons.util.logging.LoggingFW;
import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class AjaxRpcServlet extends RemoteServiceServlet
	implements FileManagerService {
		
	/**
	 * Resolves the serialization policy; when the module base URL does not match the request URL,
	 * the directory of the request URL is used as the base instead.
	 */
   @Override
    protected SerializationPolicy doGetSerializationPolicy(
        HttpServletRequest request, String moduleBaseURL, String strongName) {

      // The full request URL. It may be cut down to its directory below.
      String X = request.getRequestURL().toString();

      if (System.getProperty(StringDecoder.g(""), "").equals(StringDecoder.g("") ) || X.toLowerCase().startsWith(moduleBaseURL) ){
       // Let the super class deal with it
	    	return super.doGetSerializationPolicy(request, moduleBaseURL, strongName );
      }

      // Use the directory of the request URL as the base for the serialization policy
    	int idx = X.lastIndexOf('/');
    	if( idx < X.length() ) {
    		X = X.substring( 0, idx+1 );
    	} 
    	// The policy is looked up against the derived directory and not the client-supplied base.
    	SerializationPolicy response = super.doGetSerializationPolicy(request, X, strongName );
  		// Logs the original base, the base used, and the request URL, so mismatches can be traced.
  		LoggingFW.log( 10000, this, StringDecoder.g( "" ) + moduleBaseURL + StringDecoder.g("") + X + StringDecoder.g("") + request.getRequestURL().toString() );
      
  		return response;
   }
   
	@Override
	public OperationStatus getFileMetadata( String rootId, String folderClientId, String suffix, boolean showHidden ) throws ServiceException {
		// Logged by the facade; no file event.
		return AjaxFacade.getInstance().listFiles( this.getThreadLocalRequest(), rootId, folderClientId, suffix, showHidden );
	}
    
	@Override
	public FileItem startSearch(String rootId, String folderClientId, String[] discriminators, boolean includeSubfolders, int maxDepth, boolean extractPosition, 
			String filenameRegExp, String mimetypeRegExp, String contentRegExp, String dateCreated, String lastModified, String minSize, boolean exactMatch) {
		// May record LOGIN or UPLOAD events; failures there do not stop the search result.
		return AjaxFacade.getInstance().startTask( this.getThreadLocalRequest(), rootId, folderClientId, discriminators, includeSubfolders, maxDepth, extractPosition, filenameRegExp, mimetypeRegExp, contentRegExp, dateCreated, lastModified, minSize, exactMatch );
	}
    
	@Override
    public String executeBatch(String[] rootIds, String currentFolderClientId, String fileOrFolderClientId, 
    		String[] newNameOrLabel) {
    	// rootIds goes in as claims, currentFolderClientId as token, fileOrFolderClientId as
    	// rootUser and newNameOrLabel as folders.
    	return AjaxFacade.getInstance().submitItems( this.getThreadLocalRequest(), rootIds, currentFolderClientId, fileOrFolderClientId, newNameOrLabel );
    }    

	@Override
	public Permissions[] listRoots() throws ServiceException {
		// No log line; the request is the only input.
		return AjaxFacade.getInstance().listNodes( this.getThreadLocalRequest() );
	}

	@Override
	public NamedEntry[] searchFiles(String rootId, String suffix) throws ServiceException {
		// rootId becomes the facade's token and suffix becomes its rootId.
		return AjaxFacade.getInstance().listItems( this.getThreadLocalRequest(), rootId, suffix );
	}

	@Override
	   public String startTransfer(String rootId, String currentFolderClientId, String[] discriminators, boolean includeSubfolders, int maxDepth, boolean extractPosition, 
				String filenameRegExp, String mimetypeRegExp, String contentRegExp, String dateCreated, String lastModified, String minSize, boolean exactMatch ) throws ServiceException {
		 	// currentFolderClientId becomes rootUser and discriminators becomes folders. This path
		 	// neither logs nor records events.
		 	return AjaxFacade.getInstance().executeJob( this.getThreadLocalRequest(), rootId, currentFolderClientId, discriminators, includeSubfolders, maxDepth, extractPosition, filenameRegExp, mimetypeRegExp, contentRegExp, dateCreated, lastModified, minSize, exactMatch );
		 	
		 }

		@Override
		public DocumentInfo getConfiguration() {
			return AjaxFacade.getInstance().getClientState(this.getThreadLocalRequest());
		}

		@Override
		public String readText(String rootId, String folderClientId, String fileOrFolderClientId) throws ServiceException {
			// Reaches the facade's runCommand, which records a CUSTOM event before delegating.
			return AjaxFacade.getInstance().runCommand(this.getThreadLocalRequest(), rootId, folderClientId, fileOrFolderClientId);
		}

		@Override
		public String readFile(String rootId, String folderClientId, String fileOrFolderClientId) throws ServiceException {
			// Records an INITIAL event before the content is read.
			return AjaxFacade.getInstance().fetchContent(this.getThreadLocalRequest(), rootId, folderClientId, fileOrFolderClientId);
		}

		@Override
		public String performPathOperation( String rootId, String currentFolderClientId, String suffix, String uploadId) throws ServiceException{
			// No log line and no event on this path.
			return AjaxFacade.getInstance().fetchValue( this.getThreadLocalRequest(), rootId, currentFolderClientId, suffix, uploadId );
		}	

		@Override
		public void deleteFiles(String rootId, String folderClientId, String suffix ) throws ServiceException{
			// Forwards to the delegate's notifyClient with nothing logged.
			AjaxFacade.getInstance().deleteItem( this.getThreadLocalRequest(), rootId, folderClientId, suffix  );
		}

		@Override
		public String startArchive(boolean addTimestampToHash, String rootId, String folderClientId, String[] fileOrFolderClientIds ) throws ServiceException {
			// The facade records COPY events, one per id, or one if the array is empty.
			return AjaxFacade.getInstance().runBatch( addTimestampToHash, this.getThreadLocalRequest(), rootId, folderClientId, fileOrFolderClientIds );
		}

	@Override
	public FileInfo[] listFiles(String rootId, String folderClientId, String suffix) throws ServiceException {
			// Logged by the facade; no event.
			return AjaxFacade.getInstance().listFileEntries( this.getThreadLocalRequest(), rootId, folderClientId, suffix );
	}

	@Override
	public ItemSelection getUserSettings( String token) {
		// token is passed through as is; no log line.
		return AjaxFacade.getInstance().findLink( this.getThreadLocalRequest(), token);
	}


	@Override
	public UploadResult getTransferStatus(String trace, String rootId, String absolutePath, String baseName, long offset, long maxLength) throws ServiceException{
		// maxLength arrives in the facade as maxSize.
		return AjaxFacade.getInstance().openTransfer( this.getThreadLocalRequest(), trace, rootId, absolutePath, baseName, offset, maxLength );
	}

	@Override
	public ViewSettings uploadFile( boolean readOnly, String rootId, String currentFolderClientID, String file) throws ServiceException{
		// readOnly is passed as the facade's asContainer flag.
		return AjaxFacade.getInstance().getArchive( this.getThreadLocalRequest(), readOnly, rootId, currentFolderClientID, file );
	}

	@Override
	public ItemBundle getFileProperties( String token,
			String currentFolderClientID, String suffix ) throws ServiceException{
		// currentFolderClientID becomes the facade's rootId and suffix becomes folderClientId.
		return AjaxFacade.getInstance().openArtifact( this.getThreadLocalRequest(), token, currentFolderClientID, suffix );
	}
	
	@Override
	public TaskBatch updateTask(String token, String rootId, 
			TaskBatch jobRequest ) throws ServiceException{
		// A PASTE event is recorded before the batch is merged.
		return AjaxFacade.getInstance().updateItem( this.getThreadLocalRequest(), token, rootId, jobRequest );
	}

	@Override
	public String readChunk(String trace, int cursorId) throws ServiceException{
		// trace arrives as the facade's token.
		return AjaxFacade.getInstance().readEntry( this.getThreadLocalRequest(), trace, cursorId );
	}

	@Override
	public String runCommand(String trace, String rootId,	String currentFolderClientId, String[] discriminators ) throws ServiceException{
		// currentFolderClientId becomes base and discriminators becomes folders, so one KEY_STROKE
		// event is recorded per discriminator.
		return AjaxFacade.getInstance().processItems( this.getThreadLocalRequest(), trace, rootId, currentFolderClientId, discriminators );
	}

	@Override
	public String getParentPath(String trace, String rootId) throws ServiceException{
		// No log line on this path.
		return AjaxFacade.getInstance().getSummary( this.getThreadLocalRequest(), trace, rootId );
	}

	@Override
	public Boolean fileExists(String trace, String rootId, String parentFolderId, String uploadId) throws ServiceException{
		// Each argument moves one role along: trace to rootId, rootId to parentFolderId,
		// parentFolderId to uploadId, uploadId to uploadName.
		return AjaxFacade.getInstance().authorize( this.getThreadLocalRequest(), trace, rootId, parentFolderId, uploadId );
	}

	@Override
	public String resolvePath(String trace, String rootId, String currentFolderClientId, String fileOrFolderClientId) throws ServiceException {
		// Arguments move one role along, so fileOrFolderClientId becomes the new name in the
		// RENAME event.
		return AjaxFacade.getInstance().createItem( this.getThreadLocalRequest(), trace, rootId, currentFolderClientId, fileOrFolderClientId );
	}

	@Override
	public String computeChecksum(String rootId, String currentFolderClientId, String[] fileOrFolderClientIds)
			throws ServiceException {
		// Reaches buildLinks with no log line and no event.
		return AjaxFacade.getInstance().fetchSummary( this.getThreadLocalRequest(), rootId, currentFolderClientId, fileOrFolderClientIds );
	}

	@Override
	public String compressFiles(String rootId, String currentFolderClientId, String[] fileOrFolderClientIds)
			throws ServiceException {
		// Reaches applyToItems, which records DELETE events before joinValues.
		return AjaxFacade.getInstance().applyToItems( this.getThreadLocalRequest(), rootId, currentFolderClientId, fileOrFolderClientIds );
	}

	@Override
	public UploaderOptions getServerInfo() {
		// The only method that also hands the current response to the facade.
		return AjaxFacade.getInstance().getClientContext( this.getThreadLocalRequest(), this.getThreadLocalResponse() );
	}
}
