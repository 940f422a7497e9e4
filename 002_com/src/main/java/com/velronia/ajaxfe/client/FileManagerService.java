/*
 * Declares the GWT RPC contract for file-store work: listing, reading, searching, archiving,
 * deleting, metadata and staged transfers. Most calls take an access token and a store name before
 * their target paths. The client reaches it through FileManagerServiceAsync, which GWT pairs with
 * this interface by name, so each method added or changed here needs a matching method there.
 * Failures come back as ServiceException, which carries a retryable flag.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * Resolved against the GWT module base URL; the server-side servlet must be mapped to the same
 * path, or every call fails.
 */
@RemoteServiceRelativePath("fileman")
public interface FileManagerService extends RemoteService
{

    /**
     * Returns an array of entries for the folder; FileInfo and every other type passed here must
     * stay serializable for GWT RPC.
     */
    public FileInfo[] listFiles(String accessToken, String storeName, String parentFolder) throws ServiceException;

 	public String readFile(String accessToken, String storeName, String filePath) throws ServiceException;

 	/**
 	 * Unlike most methods here, it declares no ServiceException, so it cannot throw that checked
 	 * exception to the caller.
 	 */
 	public String executeBatch(String[] args, String accessToken, String storeName, String[] targetFolder);
 	
    public String startArchive(boolean createZipFile, String accessToken, String storeName, String[] paths) throws ServiceException;

    public void deleteFiles(String accessToken, String storeName, String filePath) throws ServiceException;
 	 	
 	public String runCommand(String accessToken, String storeName, String command, String[] items) throws ServiceException;
 	
    public String readText(String accessToken, String storeName, String filePath) throws ServiceException;
    
    /**
     * Takes up to four pattern strings, a criteria id and flags for subfolders, case sensitivity
     * and multiple stores; like executeBatch, it declares no ServiceException.
     */
    public FileItem startSearch(String accessToken, String storeName, String[] args, boolean searchInSubFolders, int searchCriteriaId, 
    		boolean isCaseSensitive, String pattern, String pattern2, String pattern3, String pattern4, String rootPath,
    		String accessKey, boolean isMultiStore);
 	
    public ItemSelection getUserSettings(String accessToken);

    public OperationStatus getFileMetadata(String accessToken, String storeName, String targetPath, boolean isDirectory) throws ServiceException;

    public String computeChecksum (String accessToken, String storeName, String[] filePathsArray) throws ServiceException;

    public String compressFiles(String accessToken, String storeName, String[] filePathsArray) throws ServiceException;
    
    public ItemBundle getFileProperties(String accessToken, String storeName, String path) throws ServiceException;
	
    public String resolvePath(String accessToken, String storeName, String targetPath, String mode) throws ServiceException;

    public String performPathOperation(String accessToken, String storeName, String sourcePath, String argument) throws ServiceException;
    
    public ViewSettings uploadFile(boolean bFinal, String accessToken, String storeName, String targetFolder) throws ServiceException; 

    public TaskBatch updateTask(String accessToken, String storeName, TaskBatch uploadInfo) throws ServiceException; 
    
    public UploadResult getTransferStatus(String accessToken, String uplProgrId, String targetPath, String storeName, long transferId, long lastRead) throws ServiceException;

    /**
     * Takes the connection fields (protocol, host, port, userid, password, timezone) as plain
     * strings next to the local flag and the part count.
     */
    public String startTransfer(String accessToken, String uplProgrId, String[] targetPath, boolean overwriteIfFileExists, int totalPartCount,
 			boolean isLocal, String protocol, String host, String port, String userid, String password, String timezone, boolean isMultiStore) throws ServiceException;

    public Boolean fileExists(String accessToken, String storeName, String filePathName, String fileName) throws ServiceException;
	
    public DocumentInfo getConfiguration();

    public NamedEntry[] searchFiles(String accessToken, String storeName) throws ServiceException;
    
    /**
     * Needs no access token, as do readChunk, getConfiguration and getServerInfo.
     */
    public Permissions[] listRoots() throws ServiceException;

    public String readChunk(String transferId, int size) throws ServiceException;

    public String getParentPath(String accessToken, String path) throws ServiceException;
    
    public UploaderOptions getServerInfo ();
}
