/*
 * Declares the synchronous GWT RPC contract for the file manager's server calls. It covers
 * listing, file and folder edits, zipping, public links, locks, notes, clipboard paste, search,
 * versions, quota, configuration and uploads. Client code calls the GWT proxy for
 * FileManServiceAsync, whose methods must match these in name and parameter types plus a trailing
 * AsyncCallback. A declared AFEException is serialized back and reaches the callback's onFailure.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * Calls go to "fileman" relative to the module base URL, so the server's servlet mapping must use
 * that path.
 */
@RemoteServiceRelativePath("fileman")
public interface FileManService extends RemoteService {
    FolderHolder[] getFolders (String path, String csrfToken) throws AFEException;
    MountingPoint[] getMountingPoints() throws AFEException;
    FileHolder[] getFiles (String path, String csrfToken, String subFolder) throws AFEException;
    String newFolder (String path, String folderName, String csrfToken) throws AFEException;
    String deleteFile (String path, String csrfToken, String[] fileName) throws AFEException;
    String rename (String path, String _fileToRename, String _newName, String csrfToken) throws AFEException;
    String zipFiles (String zipFile, String path, String csrfToken, String[] filesToZip) throws AFEException;
    String unzipFiles (String zipFile, String path, String csrfToken) throws AFEException;
    /**
     * Its thirteen parameters are sent by position; the async version must list the same types in
     * the same order, or GWT cannot pair the two methods.
     */
    String generatePublicLink (String path, String _filePathArray, String[] email, boolean isEmail, int daysToExpire, boolean requirePassword, String password, String subject, String message, String titlePrompt, String pleaseEnterTitle, String csrfToken, boolean openInBrowser) throws AFEException;
    LockFileStatus lockOrRelease (boolean lock, String path, String mySessionId, String csrfToken) throws AFEException;
    FileNoteHolder fetchFileNote (String fileNotePath, String mySessionId, String dateFormat, boolean includeUserInfo) throws AFEException;
    String setFileNote (String filePath, String note, String csrfToken, String dateFormat) throws AFEException;
    /**
     * This method and getConfigParameters, generatePublicLinkWithMeta, synchronizeFiles and
     * getUploadingFileStatus declare no AFEException.
     */
    ActiveClientsHolder fetchActiveClients (String path);
    String cutOrCopy (boolean keepOriginal, String path, String csrfToken, String[] cutCopyArray) throws AFEException;
    /**
     * Takes and returns a PasteOptions, the type whose per-file actions FileReplaceDialog lists
     * and edits.
     */
    PasteOptions paste (String cutCopyFilesArray, String targetFolder, PasteOptions pasteOptions) throws AFEException;
    String downloadPreReqAnswer (String token, int answerIndex) throws AFEException;
    String downloadPreReqQuestion (String path, String csrfToken, String[] fileNames) throws AFEException;
    SpecialFileHolder searchFiles (String path, String keyword, String mySessionId, String csrfToken, long fromDate, long toDate) throws AFEException;
    FileVersionHolder fetchFileVersions (String path, String sessionDir, String dateFormat) throws AFEException;
    String getQuotaValue (String mySessionId) throws AFEException;
    ConfigParamHolder getConfigParameters();
    String verifyPath (String path, String csrfToken) throws AFEException;
    void abortUploads (String mySessionId, String csrfToken, String csrfParamForUpload) throws AFEException;
    PublicLinkMeta generatePublicLinkWithMeta (String path, String _filePathArray, String[] email, boolean isEmail, int daysToExpire, 
            boolean requirePassword, String password, String subject, String message, String titlePrompt, String pleaseEnterTitle, String csrfToken, 
            boolean openInBrowser);
    String synchronizeFiles (String[] paths, String filePathName, String syncInfo, String[] options);
    Boolean verifyEncryptionPassword (String password, String fileLink, String folderDir, String mySessionId) throws AFEException;
    UploadingFileStatus getUploadingFileStatus();
}
