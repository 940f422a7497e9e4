/*
 * Declares the synchronous GWT RPC contract between the browser client and the server for
 * browsing, editing, sharing and uploading files. Most calls take a sessionId first, return
 * serializable holder types such as FolderHolder, FileHolder or PasteOptions, and report declared
 * failures as AFEException. GWT builds the client proxy from this interface paired with
 * FileManServiceAsync, so any method added or changed here needs the same parameters, plus a
 * trailing AsyncCallback, there.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * The servlet path is resolved relative to the GWT module base URL, so the server implementation
 * must be mapped at this same name.
 */
@RemoteServiceRelativePath("fileman")
public interface FileManService extends RemoteService {

  /** Returns all folders under the path given */
  public FolderHolder[] getFolders(String sessionId, String path) throws AFEException;
  /**
   * wildCard narrows the files returned for path, whereas getFolders takes no filter.
   */
  public FileHolder[] getFiles(String sessionId, String path, String wildCard) throws AFEException;

  /**
   * Takes no sessionId, so the result cannot depend on the caller's session.
   */
  public MountingPoint[] getMountingPoints() throws AFEException ;

  /**
   * Takes no arguments and declares no exception, so the status must come from state the server
   * already holds.
   */
  public UploadingFileStatus getUploadingFileStatus();

  /** Returns status of a lock-operation */
  public LockFileStatus lockOrRelease(boolean lock, String sessionId, String fullPath, String responseId) throws AFEException;

  /** File Operations (Copy/Move/Rename/Delete/New Folder) */
  public String verifyPath(String sessionId, String directory) throws AFEException;
  /**
   * These three each return a String rather than throwing on every outcome, so callers must check
   * both the string and AFEException.
   */
  public String rename(String sessionId, String directory, String oldName, String newName) throws AFEException;
  public String deleteFile(String sessionId, String directory, String[] filenames) throws AFEException;
  public String newFolder(String sessionId, String directory, String folderName) throws AFEException;

  /** Selects files for copying or moving */
  public String cutOrCopy(boolean copy, String sesisonId, String directory, String[] filenames) throws AFEException;

  /** Returns a list of active clients in this session */
  public ActiveClientsHolder fetchActiveClients(String sessionId);

  /** Initiates synchronization process */
  public String synchronizeFiles(String[] filterFileNames, String sessionId, String directory, String[] availableFolders);

  /**
   * Searches for files inside the directory, optionally limited by minimum and maximum file sizes.
   */
  public SpecialFileHolder searchFiles(String sessionId, String dir, String testToFind, String pattern, long minSize, long maxSize) throws AFEException;
  /**
   * includeHeader is passed through to the server, which decides what the returned FileNoteHolder
   * contains.
   */
  public FileNoteHolder fetchFileNote(String sessionId, String dir, String fileName, boolean includeHeader) throws AFEException;
  public FileVersionHolder fetchFileVersions(String sessionId, String dir, String fileName) throws AFEException;

  /**
   * The same PasteOptions type goes out and comes back. FileReplaceDialog lists the returned
   * entries whose action is 0 and can set them to 2 before handing the options to its handler.
   */
  public PasteOptions paste(String sessionId, String directory, PasteOptions options) throws AFEException;

  /** For downloading */
  public String downloadPreReqQuestion(String sessionId, String directory, String[] filenames) throws AFEException;

  /** For downloading */
  public String downloadPreReqAnswer(String sessionId, int downloadType) throws AFEException;

  /** Used for generating public link */
  public String generatePublicLink(String sessionId, String directory, String[] filenames, boolean includeHostAddress, int age, boolean canUpload, String password, String notifyEmails, String emailSubject, String emailBody, String senderName, String senderEmail, boolean addSenderToCC) throws AFEException;
  /**
   * Unlike generatePublicLink it declares no AFEException, so server failures cannot reach the
   * client as that type.
   */
  public PublicLinkMeta generatePublicLinkWithMeta(String sessionId, String directory, String[] filenames, boolean includeHostAddress, int age, boolean canUpload, String password, String notifyEmails, String emailSubject, String emailBody, String senderName, String senderEmail, boolean addSenderToCC);

  /**
   * Takes no sessionId, so the parameters returned are the same for every caller.
   */
  public ConfigParamHolder getConfigParameters();

  /**
   * The void result maps to AsyncCallback<Void> in the async interface.
   */
  public void abortUploads(String sessionId, String fullPath, String responseId) throws AFEException;

  public String setFileNote(String sessionId, String fullpath, String filename, String note) throws AFEException;

  public String zipFiles(String sessionId, String directory, String zipName, String[] filenames) throws AFEException;

  /**
   * Unlike zipFiles it takes no separate directory, so zipFileName and extractPath must locate the
   * archive and its target on their own.
   */
  public String unzipFiles(String sessionId, String zipFileName, String extractPath) throws AFEException;

  /** Verify password of encrypted file */
  public Boolean verifyEncryptionPassword(String sessionId, String directory, String filename, String password) throws AFEException;
}
