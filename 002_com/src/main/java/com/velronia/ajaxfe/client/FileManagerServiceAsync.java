/*
 * Client-side counterpart of FileManagerService. Each method keeps the same name and parameters
 * and adds an AsyncCallback, typed with the synchronous return type, as its last argument. Each
 * returns void because the result arrives later through onSuccess or onFailure. A ServiceException
 * thrown on the server reaches onFailure. GWT matches the two interfaces by method name and
 * parameter types, not by order, so the differing order here is harmless, but any added, removed
 * or retyped parameter must change in both.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface FileManagerServiceAsync
{
    /**
     * Declares no exception on the synchronous side, so onFailure only sees transport or
     * unexpected server errors.
     */
    public void getUserSettings(String accessToken, AsyncCallback<ItemSelection> async);
    public void getFileMetadata(String accessToken, String storeName, String targetPath, boolean isDirectory, AsyncCallback<OperationStatus> async);
    public void getConfiguration(AsyncCallback<DocumentInfo> async);
	/**
	 * The array result arrives in onSuccess; the caller must not read it until then.
	 */
	public void listFiles(String accessToken, String storeName, String parentFolder, AsyncCallback<FileInfo[]> async);
	public void readFile(String accessToken, String storeName, String filePath, AsyncCallback<String> async);
 	public void executeBatch(String[] args, String accessToken, String storeName, String[] targetFolder, AsyncCallback<String> async);
 	public void searchFiles(String accessToken, String storeName, AsyncCallback<NamedEntry[]> async);
 	/**
 	 * The only call with no argument besides the callback.
 	 */
 	public void listRoots(AsyncCallback<Permissions[]>  async);
 	public void runCommand(String accessToken, String storeName, String command, String[] items, AsyncCallback<String> async);
    public void readText(String accessToken, String storeName, String filePath, AsyncCallback<String> async);
    public void startSearch(String accessToken, String storeName, String[] args, boolean searchInSubFolders, int searchCriteriaId, 
    		boolean isCaseSensitive, String pattern, String pattern2, String pattern3, String pattern4, String rootPath,
    		String accessKey, boolean isMultiStore, AsyncCallback<FileItem> async);
    public void getFileProperties(String accessToken, String storeName, String filePath, AsyncCallback<ItemBundle> async);
    public void computeChecksum (String accessToken, String storeName, String[] filePathsArray, AsyncCallback<String> async);
    public void compressFiles(String accessToken, String storeName, String[] filePathsArray, AsyncCallback<String> async);
    public void resolvePath(String accessToken, String storeName, String targetPath, String mode, AsyncCallback<String> async);
    public void performPathOperation(String accessToken, String storeName, String sourcePath, String argument, AsyncCallback<String> async);
    public void uploadFile(boolean bFinal, String accessToken, String storeName, String targetFolder, AsyncCallback<ViewSettings> async); 
    public void updateTask(String accessToken, String storeName, TaskBatch uploadInfo, AsyncCallback<TaskBatch> async); 
    public void getTransferStatus(String accessToken, String uplProgrId, String targetPath, String storeName, long transferId, long lastRead, AsyncCallback<UploadResult> async);
    public void startTransfer(String accessToken, String uplProgrId, String[] targetPath, boolean overwriteIfFileExists, int totalPartCount,
    		boolean isLocal, String protocol, String host, String port, String userid, String password, String timezone, boolean isMultiStore, AsyncCallback<String> async);
    public void getParentPath(String accessToken, String path, AsyncCallback<String> async);
    /**
     * The first parameter is named path here and transferId in FileManagerService; GWT matches by
     * type, so both still pair.
     */
    public void readChunk(String path, int size, AsyncCallback<String> async);
    public void getServerInfo (AsyncCallback<UploaderOptions> async);
    public void startArchive(boolean createZipFile, String accessToken, String storeName, String[] paths, AsyncCallback<String> async);
    /**
     * Already boxed as Boolean in the synchronous interface, so the callback type is unchanged.
     */
    public void fileExists(String accessToken, String storeName, String filePathName, String fileName, AsyncCallback<Boolean> async);
    /**
     * A void method maps to AsyncCallback<Void>, so onSuccess receives null.
     */
    public void deleteFiles(String accessToken, String storeName, String filePath, AsyncCallback<Void> async);
}
