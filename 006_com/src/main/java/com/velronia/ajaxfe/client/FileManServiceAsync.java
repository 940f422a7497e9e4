/*
 * Asynchronous twin of FileManService that GWT client code calls. Each method returns void and
 * takes the sync method's parameters in the same order, followed by an AsyncCallback typed with
 * the sync return type. A call therefore returns at once, and the result later reaches onSuccess.
 * An AFEException or a transport error reaches onFailure instead. Any change to a method here
 * needs the matching change in FileManService, or the GWT compiler reports the mismatch.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface FileManServiceAsync {

    void getFolders(String path, String csrfToken, AsyncCallback<FolderHolder[]> callback);
    void getMountingPoints (AsyncCallback<MountingPoint[]> callback);
    void getFiles (String path, String csrfToken, String subFolder, AsyncCallback<FileHolder[]> callback);
    void newFolder (String path, String folderName, String csrfToken, AsyncCallback<String> callback);
    void deleteFile (String path, String csrfToken, String[] fileName, AsyncCallback<String> callback);
    void rename (String path, String _fileToRename, String _newName, String csrfToken, AsyncCallback<String> callback);
    void zipFiles (String zipFile, String path, String csrfToken, String[] filesToZip, AsyncCallback<String> callback);    
    void unzipFiles (String zipFile, String path, String csrfToken, AsyncCallback<String> callback);
    void generatePublicLink (String path, String _filePathArray, String[] email, boolean isEmail, int daysToExpire, boolean requirePassword, String password, String subject, String message, String titlePrompt, String pleaseEnterTitle, String csrfToken, boolean openInBrowser, AsyncCallback<String> callback);
    void lockOrRelease (boolean lock, String path, String mySessionId, String csrfToken, AsyncCallback<LockFileStatus> callback);
    /**
     * The final boolean fills the same position as the sync method's fourth parameter; GWT pairs
     * methods by name and parameter types, not parameter names.
     */
    void fetchFileNote (String fileNotePath, String mySessionId, String dateFormat, boolean keepHTML, AsyncCallback<FileNoteHolder> callback);
    void setFileNote (String filePath, String note, String csrfToken, String dateFormat, AsyncCallback<String> callback);
    void fetchActiveClients (String path, AsyncCallback<ActiveClientsHolder> callback);
    void cutOrCopy (boolean keepOriginal, String path, String csrfToken, String[] cutCopyArray, AsyncCallback<String> callback);
    /**
     * The callback gets the PasteOptions the server returns, not the object passed in, because RPC
     * serializes the argument and sends back a separate object.
     */
    void paste (String cutCopyFilesArray, String targetFolder, PasteOptions pasteOptions, AsyncCallback<PasteOptions> callback);
    void downloadPreReqAnswer (String token, int answerIndex, AsyncCallback<String> callback);
    void downloadPreReqQuestion (String path, String csrfToken, String[] fileNames, AsyncCallback<String> callback);
    void searchFiles (String path, String keyword, String mySessionId, String csrfToken, long fromDate, long toDate, AsyncCallback<SpecialFileHolder> callback);
    void fetchFileVersions (String path, String sessionDir, String dateFormat, AsyncCallback<FileVersionHolder> callback);
    void getQuotaValue (String mySessionId, AsyncCallback<String> callback);
    /**
     * Delivers a ConfigParamHolder built on the server; its getUploadUrl then appends tokens from
     * the csrfToken it carries.
     */
    void getConfigParameters(AsyncCallback<ConfigParamHolder> callback);
    void verifyPath (String path, String csrfToken, AsyncCallback<String> callback);
    /**
     * A void sync method maps to AsyncCallback<Void>, whose onSuccess receives null.
     */
    void abortUploads (String mySessionId, String csrfToken, String csrfParamForUpload, AsyncCallback<Void> callback);
    void generatePublicLinkWithMeta (String path, String _filePathArray, String[] email, boolean isEmail, int daysToExpire, boolean requirePassword, String password, String subject, String message, String titlePrompt, String pleaseEnterTitle, String csrfToken, boolean openInBrowser, AsyncCallback<PublicLinkMeta> callback);
    void synchronizeFiles (String[] paths, String filePathName, String syncInfo, String[] options, AsyncCallback<String> callback);
    /**
     * The sync method already returns the boxed Boolean, so the callback type is the same.
     */
    void verifyEncryptionPassword (String password, String fileLink, String folderDir, String mySessionId, AsyncCallback<Boolean> callback);
    void getUploadingFileStatus (AsyncCallback<UploadingFileStatus> callback);
    
}
