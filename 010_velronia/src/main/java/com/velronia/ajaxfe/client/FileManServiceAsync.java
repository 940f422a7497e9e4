/*
 * Asynchronous twin of FileManService that GWT client code calls. Each method returns void and
 * delivers the server's result, or its AFEException, through the trailing AsyncCallback once the
 * HTTP round trip ends. The methods and their parameter types must match FileManService one for
 * one; only the order of declaration differs, which GWT does not require to match.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * An instance comes from GWT.create on FileManService; calls return at once and their results
 * arrive later.
 */
public interface FileManServiceAsync {

  /**
   * Named directory here but path in FileManService; GWT matches parameters by position and type,
   * not by name.
   */
  public void getFolders(String sessionId, String directory, AsyncCallback<FolderHolder[]> callback);
  public void getFiles(String sessionId, String directory,  String wildCard, AsyncCallback<FileHolder[]> callback);
  public void getMountingPoints(AsyncCallback<MountingPoint[]> callback);

  public void newFolder(String sessionId, String directory, String folderName, AsyncCallback<String> callback);
  public void deleteFile(String sessionId, String directory, String[] filenames, AsyncCallback<String> callback);
  public void rename(String sessionId, String directory, String oldName, String newName, AsyncCallback<String> callback);

  /**
   * The sesisonId spelling matches the synchronous method and has no effect on the call.
   */
  public void cutOrCopy(boolean copy, String sesisonId, String directory, String[] filenames, AsyncCallback<String> callback);
  /**
   * Results reach the callback in whatever order the server answers, so a paste issued right after
   * cutOrCopy should wait for cutOrCopy's onSuccess.
   */
  public void paste(String sessionId, String directory, PasteOptions options, AsyncCallback<PasteOptions> callback);

  public void downloadPreReqQuestion(String sessionId, String directory, String[] filenames, AsyncCallback<String> callback);
  public void downloadPreReqAnswer(String sessionId, int downloadType, AsyncCallback<String> callback);

  /**
   * Takes only the callback and no session, so it can be polled repeatedly during an upload.
   */
  public void getUploadingFileStatus(AsyncCallback<UploadingFileStatus> callback);

  /**
   * lock chooses between locking and releasing fullPath; responseId is passed through unchanged.
   */
  public void lockOrRelease(boolean lock, String sessionId, String fullPath, String responseId, AsyncCallback<LockFileStatus> callback);

  public void verifyPath(String sessionId, String directory, AsyncCallback<String> callback);

  public void fetchActiveClients(String sessionId, AsyncCallback<ActiveClientsHolder> callback);

  /**
   * The boolean and sessionId are not first here, which differs from most methods, so argument
   * order needs care at call sites.
   */
  public void synchronizeFiles(String[] filterFileNames, String sessionId, String directory, String[] availableFolders, AsyncCallback<String> callback);

  /**
   * minSize and maxSize are longs, the same type FileHolder uses for sizeInBytes.
   */
  public void searchFiles(String sessionId, String dir, String testToFind, String pattern, long minSize, long maxSize, AsyncCallback<SpecialFileHolder> callback);
  public void fetchFileNote(String sessionId, String dir, String fileName, boolean includeHeader, AsyncCallback<FileNoteHolder> callback);
  public void fetchFileVersions(String sessionId, String dir, String fileName, AsyncCallback<FileVersionHolder> callback);

  public void generatePublicLink(String sessionId, String directory, String[] filenames, boolean includeHostAddress, int age, boolean canUpload, String password, String notifyEmails, String emailSubject, String emailBody, String senderName, String senderEmail, boolean addSenderToCC, AsyncCallback<String> callback);

  public void getConfigParameters(AsyncCallback<ConfigParamHolder> callback);

  /**
   * The callback is typed Void because the synchronous method returns void, so onSuccess receives
   * null.
   */
  public void abortUploads(String sessionId, String fullPath, String responseId, AsyncCallback<Void> callback);

  /**
   * The returned PublicLinkMeta is delivered in place of the plain String that generatePublicLink
   * yields.
   */
  public void generatePublicLinkWithMeta(String sessionId, String directory, String[] filenames, boolean includeHostAddress, int age, boolean canUpload, String password, String notifyEmails, String emailSubject, String emailBody, String senderName, String senderEmail, boolean addSenderToCC, AsyncCallback<PublicLinkMeta> callback);

  public void setFileNote(String sessionId, String fullpath, String filename, String note, AsyncCallback<String> callback);

  public void zipFiles(String sessionId, String directory, String zipName, String[] filenames, AsyncCallback<String> callback);

  public void unzipFiles(String sessionId, String zipFileName, String extractPath, AsyncCallback<String> callback);

  /** Verify password of encrypted file */
  public void verifyEncryptionPassword(String sessionId, String directory, String filename, String password, AsyncCallback<Boolean> callback);
}
