/*
 * Front layer over a FileManagerServer backend: every public method forwards to the held server,
 * and many first write a request log line and send file-access events. A single lazily created
 * instance holds the server, which starts as a DefaultFileManagerServer and can be swapped through
 * setServer. Log lines go through logRequest, which prefixes the client address and session id.
 * Access events go through accessLog, which resolves the folder via the server and notifies
 * FileAccessMonitor only when a user is logged in and the folder exists. Events are sent before
 * forwarding, so an AFEException from accessLog stops the operation before the server sees it.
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
import com.velronia.commons.fileaccess.FileAccessMonitor;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class FileManager
{
    /**
     * Backend that every public method delegates to; none of them checks it for null, so it must
     * stay set.
     */
    private FileManagerServer server = new DefaultFileManagerServer();
    private static FileManager instance = null;
    private static final String EMPTY_STRING = "";
    
    public String synchronizeFiles(final HttpServletRequest request, final String[] files, final String baseDir, final String restrictedPath, final String[] restrictedFileList) {
        logRequest(request, StringDecoder.decode(""), StringDecoder.decode("") + baseDir + StringDecoder.decode("") + restrictedPath + StringDecoder.decode("") + FileUtils.join(restrictedFileList, StringDecoder.decode("")));
        return this.server.synchronizeFiles(request, files, baseDir, restrictedPath, restrictedFileList);
    }
    
    /**
     * Decommissions the outgoing server before replacing it; a null argument is stored as is,
     * after which any delegating call would throw NullPointerException.
     */
    public void setServer(final FileManagerServer server) {
        if (this.server != null) {
            this.server.decommission();
        }
        this.server = server;
    }
    
    public String zipFiles(final HttpServletRequest request, final String dir, final String baseDir, final String prefix, final String[] fileNames) throws AFEException {
        logRequest(request, StringDecoder.decode(""), StringDecoder.decode("") + dir + StringDecoder.decode("") + baseDir + StringDecoder.decode("") + FileUtils.join(fileNames, StringDecoder.decode("")));
        // A null array skips the events but is still passed to the server; unlike deleteFile, a
        // null or empty list sends no event for the folder itself.
        if (fileNames != null) {
            for (final String name : fileNames) {
                // The prefix goes into the new-name slot, so when it is non-empty the event's new
                // file is the prefix resolved against the base folder.
                this.accessLog(request, dir, baseDir, prefix, name, FileAccessEvent.faZip, 0);
            }
        }
        return this.server.zipFiles(request, dir, baseDir, prefix, fileNames);
    }
    
    public String verifyPath(final HttpServletRequest request, final String dirnm, final String path) throws AFEException {
        return this.server.verifyPath(request, dirnm, path);
    }
    
    public ConfigParamHolder getConfigParameters(final HttpServletRequest request, final HttpServletResponse response) {
        return this.server.getConfigParameters(request, response);
    }
    
    public String generatePublicLink(final HttpServletRequest request, final String dir, final String baseDir, final String[] names, final boolean allowUplaod, final int maxDuration, final boolean encrypt, final String password, final String tempDir, final String srcDir, final String publicUrl, final String servletContenxt, final String title, final boolean html) throws AFEException {
        return this.server.generatePublicLink(request, dir, baseDir, names, allowUplaod, maxDuration, encrypt, password, tempDir, srcDir, publicUrl, servletContenxt, title, html);
    }
    
    /**
     * getSession() creates a session when the request has none, so writing a log line for a
     * request can start a session.
     */
    private String describeSession(final HttpServletRequest request) {
        return StringDecoder.decode("") + ClientIpResolver.getClientAddress(request) + StringDecoder.decode("") + request.getSession().getId() + StringDecoder.decode("");
    }
    
    /**
     * Resolves the base folder through the server, builds the affected File objects from it and
     * hands them with user, client address, ref and parameter to FileAccessMonitor listeners.
     */
    protected void accessLog(final HttpServletRequest request, String dir, final String baseDir, final String newName, final String relativePath, final FileAccessEvent type, final String ref, final int parameter) throws AFEException {
        String userName = this.server.getLoggedInUserName(request);
        // Events are sent only for logged-in users; anonymous requests return quietly with nothing
        // recorded.
        if (userName == null) {
            return;
        }
        final File baseDirF = this.server.getFilePath(request, dir, baseDir);
        // A null or nonexistent base folder also skips the event without error.
        if (baseDirF != null && baseDirF.exists()) {
            File relF = null;
            File newF = null;
            // A null, empty or whitespace-only path such as "  " makes the event point at the base
            // folder itself, which is how deleteFile and paste report folder-level actions.
            if (relativePath != null && relativePath.trim().length() != 0) {
                relF = new File(baseDirF, relativePath);
            }
            else {
                relF = baseDirF;
            }
            // newF stays null when newName is null or empty; among the callers here only rename
            // and zipFiles can fill it.
            if (newName != null && newName.length() > 0) {
                newF = new File(baseDirF, newName);
            }
            // Only the reported folder name loses its '$' characters; the files above were already
            // resolved with the unmodified dir.
            dir = FileUtils.stripChar(dir, '$');
            FileAccessMonitor.getInstance().notifyListeners(newF, relF, type, userName, ClientIpResolver.getClientAddress(request), ref, null, dir, parameter);
        }
    }
    
    /**
     * Creates the instance on the first call when none is held and returns the held one on later
     * calls.
     */
    public static FileManager getInstance() {
        if (FileManager.instance == null) {
            FileManager.instance = new FileManager();
        }
        return FileManager.instance;
    }
    
    public String downloadPreReqQuestion(final HttpServletRequest request, final String dir, final String baseDir, final String[] fileNames) throws AFEException {
        return this.server.downloadPreReqQuestion(request, dir, baseDir, fileNames);
    }
    
    public String deleteFile(final HttpServletRequest request, final String dir, final String baseDir, final String[] names) throws AFEException {
        logRequest(request, StringDecoder.decode(""), StringDecoder.decode("") + dir + StringDecoder.decode("") + baseDir + StringDecoder.decode("") + FileUtils.join(names, StringDecoder.decode("")));
        // Each name gets its own faDelete event before the server deletes anything.
        if (names != null && names.length > 0) {
            for (final String name : names) {
                this.accessLog(request, dir, baseDir, null, name, FileAccessEvent.faDelete, 2);
            }
        }
        else {
            // With no names one event is still sent, with an empty path so it refers to the base
            // folder.
            this.accessLog(request, dir, baseDir, null, "", FileAccessEvent.faDelete, 2);
        }
        return this.server.deleteFile(request, dir, baseDir, names);
    }
    
    public FileHolder[] getFiles(final HttpServletRequest request, final String dir, final String folderName, final String filterString) throws AFEException {
        logRequest(request, StringDecoder.decode(""), StringDecoder.decode("") + dir + StringDecoder.decode("") + folderName + StringDecoder.decode("") + filterString);
        return this.server.getFiles(request, dir, folderName, filterString);
    }
    
    public UploadingFileStatus getUploadingFileStatus(final HttpServletRequest request) {
        return this.server.getUploadingFileStatus(request);
    }
    
    /**
     * Maps positionally onto the longer overload: name fills baseDir, oldName fills newName and
     * ref fills relativePath; the event's ref is a request header, and appending a missing header
     * to a StringBuilder gives the text "null" rather than null.
     */
    protected void accessLog(final HttpServletRequest request, final String dir, final String name, final String oldName, final String ref, final FileAccessEvent type, final int parameter) throws AFEException {
        this.accessLog(request, dir, name, oldName, ref, type, new StringBuilder().append(request.getHeader(StringDecoder.decode(""))).toString(), parameter);
    }
    
    public PublicLinkMeta generatePublicLinkWithMeta(final HttpServletRequest request, final String dir, final String baseDir, final String[] names, final boolean uploadOnlyMode, final int maxDuration, final boolean enableEncryption, final String password, final String tempStorage, final String physicalDir, final String otpUrl, final String servletContenxt, final String title, final boolean sendEmailNotification) {
        final boolean isUploadMode = uploadOnlyMode;
        // Unlike most methods here, the server call comes first and events follow, so the link
        // already exists before anything is recorded.
        final PublicLinkMeta meta = this.server.generatePublicLinkWithMeta(request, dir, baseDir, names, isUploadMode, maxDuration, enableEncryption, password, tempStorage, physicalDir, otpUrl, servletContenxt, title, sendEmailNotification);
        // Any failure while sending events, including a null meta, null names in download mode or
        // an AFEException from accessLog, is logged at level 40000 and swallowed so the caller
        // still receives meta.
        try {
            final String url = new StringBuilder().append(meta.getUrl()).toString();
            // Upload links send one faPbUpload event for the base folder; download links send one
            // faPbDownload event per name, each carrying the link URL as ref.
            if (isUploadMode) {
                this.accessLog(request, dir, baseDir, null, "", FileAccessEvent.faPbUpload, url, 0);
            }
            else {
                for (final String name : names) {
                    this.accessLog(request, dir, baseDir, null, name, FileAccessEvent.faPbDownload, url, 0);
                }
            }
        }
        catch (Exception e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        }
        return meta;
    }
    
    private FileManager() {
    }
    
    public void abortUpload(final HttpServletRequest request, final String dir, final String baseDir, final String name) throws AFEException {
        this.server.abortUpload(request, dir, baseDir, name);
    }
    
    private void logRequest(final HttpServletRequest request, final String operationName, final String params) {
        final String sessionDesc = this.describeSession(request);
        // Writes one line at level 10000 made of the session description, the operation label and
        // the parameter text.
        LoggingFW.log(10000, "", String.valueOf(sessionDesc) + StringDecoder.decode("") + operationName + StringDecoder.decode("") + params);
    }
    
    public LockFileStatus lockOrRelease(final HttpServletRequest request, final boolean acquire, final String folder, final String baseDir, final String fileName) {
        return this.server.lockOrRelease(request, acquire, folder, baseDir, fileName);
    }
    
    public SpecialFileHolder searchFiles(final HttpServletRequest request, final String folder, final String baseDir, final String pattern, final String filter, final long fromDate, final long toDate) {
        // Only folder, base and pattern are logged; the filter and the date range reach the server
        // unlogged.
        logRequest(request, StringDecoder.decode(""), StringDecoder.decode("") + folder + StringDecoder.decode("") + baseDir + StringDecoder.decode("") + pattern);
        return this.server.searchFiles(request, folder, baseDir, pattern, filter, fromDate, toDate);
    }
    
    public String downloadPreReqAnswer(final HttpServletRequest request, final String encryptedData, final int choice) throws AFEException {
        // The encrypted payload is written to the log in full together with the chosen option.
        logRequest(request, StringDecoder.decode(""), StringDecoder.decode("") + encryptedData + StringDecoder.decode("") + choice);
        return this.server.downloadPreReqAnswer(request, encryptedData, choice);
    }
    
    public MountingPoint[] getMountingPoints(final HttpServletRequest request) throws AFEException {
        return this.server.getMountingPoints(request);
    }
    
    public FolderHolder[] getFolders(final HttpServletRequest request, final String dir, final String baseDir) throws AFEException {
        logRequest(request, StringDecoder.decode(""), StringDecoder.decode("") + dir + StringDecoder.decode("") + baseDir);
        return this.server.getFolders(request, dir, baseDir);
    }
    
    public String getQuotaValue(final HttpServletRequest request, final String dir) throws AFEException {
        return this.server.getQuotaValue(request, dir);
    }
    
    public String setFileNote(final HttpServletRequest request, final String folder, final String baseDir, final String fileName, final String note) {
        return this.server.setFileNote(request, folder, baseDir, fileName, note);
    }
    
    public PasteOptions paste(final HttpServletRequest request, final String baseDir, final String relFolder, final PasteOptions options) throws AFEException {
        logRequest(request, StringDecoder.decode(""), StringDecoder.decode("") + baseDir + StringDecoder.decode("") + relFolder);
        // Uses the short accessLog, so baseDir lands in the dir slot and relFolder in the base
        // slot, and the empty path reports that destination folder itself.
        this.accessLog(request, baseDir, relFolder, null, "", FileAccessEvent.faPaste, 2);
        return this.server.paste(request, baseDir, relFolder, options);
    }
    
    public FileNoteHolder fetchFileNote(final HttpServletRequest request, final String baseDir, final String relFolder, final String fileName, final boolean includeOlder) {
        logRequest(request, StringDecoder.decode(""), StringDecoder.decode("") + baseDir + StringDecoder.decode("") + relFolder + StringDecoder.decode("") + fileName);
        return this.server.fetchFileNote(request, baseDir, relFolder, fileName, includeOlder);
    }
    
    public ActiveClientsHolder fetchActiveClients(final HttpServletRequest request, final String rootPath) {
        return this.server.fetchActiveClients(request, rootPath);
    }
    
    public Boolean verifyEncryptionPassword(final HttpServletRequest request, final String folder, final String baseDir, final String fileName, final String password) {
        return this.server.verifyEncryptionPassword(request, folder, baseDir, fileName, password);
    }
    
    public String cutOrCopy(final boolean cut, final HttpServletRequest request, final String dir, final String baseDir, final String[] names) throws AFEException {
        logRequest(request, StringDecoder.decode(""), StringDecoder.decode("") + dir + StringDecoder.decode("") + baseDir + StringDecoder.decode("") + FileUtils.join(names, StringDecoder.decode("")));
        // Cut and copy are both reported as faCopy; the cut flag only reaches the server.
        if (names != null && names.length > 0) {
            for (final String name : names) {
                this.accessLog(request, dir, baseDir, null, name, FileAccessEvent.faCopy, 2);
            }
        }
        else {
            this.accessLog(request, dir, baseDir, null, "", FileAccessEvent.faCopy, 2);
        }
        return this.server.cutOrCopy(cut, request, dir, baseDir, names);
    }
    
    public FileVersionHolder fetchFileVersions(final HttpServletRequest request, final String dir, final String baseDir, final String fileName) {
        logRequest(request, StringDecoder.decode(""), StringDecoder.decode("") + dir + StringDecoder.decode("") + baseDir + StringDecoder.decode("") + fileName);
        return this.server.fetchFileVersions(request, dir, baseDir, fileName);
    }
    
    public String rename(final HttpServletRequest request, final String dir, final String baseDir, final String oldRelPath, final String newRelPath) throws AFEException {
        logRequest(request, StringDecoder.decode(""), StringDecoder.decode("") + dir + StringDecoder.decode("") + baseDir + StringDecoder.decode("") + oldRelPath + StringDecoder.decode("") + newRelPath);
        // oldRelPath fills the new-name slot and newRelPath the path slot, so the event's first
        // file is the old path and its second the new one.
        this.accessLog(request, dir, baseDir, oldRelPath, newRelPath, FileAccessEvent.faRename, 0);
        return this.server.rename(request, dir, baseDir, oldRelPath, newRelPath);
    }
    
    public String newFolder(final HttpServletRequest request, final String dir, final String baseDir, final String folderName) throws AFEException {
        logRequest(request, StringDecoder.decode(""), StringDecoder.decode("") + dir + StringDecoder.decode("") + baseDir + StringDecoder.decode("") + folderName);
        // The event names the folder before it is created; accessLog only needs the enclosing base
        // folder to exist.
        this.accessLog(request, dir, baseDir, null, folderName, FileAccessEvent.faNewFolder, 1);
        return this.server.newFolder(request, dir, baseDir, folderName);
    }
    
    public String unzipFiles(final HttpServletRequest request, final String dir, final String baseDir, final String fileName) throws AFEException {
        logRequest(request, StringDecoder.decode(""), StringDecoder.decode("") + dir + StringDecoder.decode("") + baseDir + StringDecoder.decode("") + fileName);
        // The event refers to the archive being unpacked, not to the files it will produce.
        this.accessLog(request, dir, baseDir, null, fileName, FileAccessEvent.faUnzip, 0);
        return this.server.unzipFiles(request, dir, baseDir, fileName);
    }
}
