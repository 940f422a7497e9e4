/*
 * Callback-based twin of FileManService that GWT client code calls; an instance comes from
 * GWT.create(FileManService.class). Each method keeps the name and leading parameters of its
 * synchronous counterpart, adds a final AsyncCallback typed with that counterpart's return type,
 * and returns immediately. The server's result arrives later in onSuccess, while an AFEException
 * or a transport failure arrives in onFailure, so any work that depends on the answer must live
 * inside the callback. GWT checks at compile time that the two interfaces match, so adding,
 * removing or changing a method here without the same change in FileManService fails the build.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface FileManServiceAsync {

	/**
	 * A void server method maps to AsyncCallback<Void>, and onSuccess then receives null.
	 */
	public void abortUploads(String clientId, String referer, String folderId, AsyncCallback<Void> asyncCallback);
	public void fetchActiveClients(String action, AsyncCallback<ActiveClientsHolder> asyncCallback);
	public void fetchFileNote(String clientId, String referer, String name, boolean startEditor, AsyncCallback<FileNoteHolder> asyncCallback);
	public void fetchFileVersions(String clientId, String referer, String name, AsyncCallback<FileVersionHolder> asyncCallback);
	public void cutOrCopy(boolean type, String clientId, String referer, String tobeMoved[], AsyncCallback<String> asyncCallback);
	public void deleteFile(String clientId, String referer, String toBeDeleted[], AsyncCallback<String> asyncCallback);
	public void downloadPreReqAnswer(String token, int answer, AsyncCallback<String> asyncCallback);
	public void downloadPreReqQuestion(String clientId, String referer, String name[], AsyncCallback<String> asyncCallback);
	public void generatePublicLink(String clientId, String referer, String file[], boolean expires, int daysOrHours, boolean byDays, String nickName, String firstName, String lastName, String email, String kw, String pwd, boolean requirePwd, AsyncCallback<String> asyncCallback);
	public void getQuotaValue(String clientId, AsyncCallback<String> asyncCallback);
	public void newFolder(String clientId, String referer, String name, AsyncCallback<String> asyncCallback);
	public void rename(String clientId, String referer, String oldName, String newFileName, AsyncCallback<String> asyncCallback);
	public void setFileNote(String clientId, String referer, String name, String note, AsyncCallback<String> asyncCallback);
	public void unzipFiles(String clientId, String referer, String file, AsyncCallback<String> asyncCallback);
	public void verifyPath(String clientId, String referer, AsyncCallback<String> asyncCallback);
	public void zipFiles(String clientId, String referer, String name, String file[], AsyncCallback<String> asyncCallback);
	public void getConfigParameters(AsyncCallback<ConfigParamHolder> asyncCallback);
	/**
	 * Array-returning methods such as this one deliver the entire array in a single onSuccess
	 * call.
	 */
	public void getFiles(String clientId, String referer, String criteria, AsyncCallback<FileHolder[]> asyncCallback);
	public void getFolders(String clientId, String referer, AsyncCallback<FolderHolder[]> asyncCallback);
	public void lockOrRelease(boolean shouldLock, String clientId, String referer, String fileName, AsyncCallback<LockFileStatus> asyncCallback);
	public void getMountingPoints(AsyncCallback<MountingPoint[]> asyncCallback);
	/**
	 * Typed Boolean to match the boxed return type of the synchronous method.
	 */
	public void verifyEncryptionPassword(String clientId, String referer, String fileName, String password, AsyncCallback<Boolean> asyncCallback);
	public void generatePublicLinkWithMeta(String clientId, String referer, String file[], boolean expires, int daysOrHours, boolean byDays, String nickName, String firstName, String lastName, String email, String kw, String pwd, boolean requirePwd, AsyncCallback<PublicLinkMeta> asyncCallback);
	public void paste(String clientId, String referer, PasteOptions po, AsyncCallback<PasteOptions> asyncCallback);
	public void searchFiles(String clientId, String referer, String pattern, String keywords, long dateFrom, long dateTo, AsyncCallback<SpecialFileHolder> asyncCallback);
	/**
	 * The parameter order follows FileManService.synchronizeFiles exactly, with the arrays around
	 * clientId and referer and the callback appended last.
	 */
	public void synchronizeFiles(String versionedFileNames[], String clientId, String referer, String remoteFolderPathId[], AsyncCallback<String> asyncCallback);
	public void getUploadingFileStatus(AsyncCallback<UploadingFileStatus> asyncCallback);
}
