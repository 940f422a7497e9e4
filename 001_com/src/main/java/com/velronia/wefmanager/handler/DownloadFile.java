/*
 * Serves a file download request: it resolves the requested path, checks read rights and location,
 * maps the path to a shared folder's file, then streams it, optionally as a rebuilt HTML preview.
 * handle drives the flow, and most early exits forward to error pages through send401 or send404.
 * Around the stream it decrypts files of encrypted folders in place, records audit and file-access
 * events, updates a per-session byte counter held in the session, and dispatches the file to
 * UploadHub. After a non-preview download, sendDownloadNotifications emails the folder's download
 * subscribers and any public-link creator, using a template loaded from the config folder or
 * fetched from the patches URL.
 */
package com.velronia.wefmanager.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileaccess.FileAccessEvent;
import com.velronia.commons.fileaccess.FileAccessNotifier;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.HtmlDocument;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.MimeTypeMap;
import com.velronia.commons.util.TempFiles;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.Base64Util;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.FileDownload;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.files.WefFileManagerServer;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.auth.FileStore;
import com.velronia.wefmanager.util.AlertNotifier;
import com.velronia.wefmanager.util.EmailSender;
import com.velronia.wefmanager.util.ConfigStore;
import com.velronia.wefmanager.upload2.UploadHub;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * Extends FileDownload, relying on its request, response, worker and serveFile; handle always
 * returns true, so every outcome is settled here, either by serving the file or by forwarding to
 * an error page.
 */
public class DownloadFile extends FileDownload {
    /**
     * Name of the request attribute handle reads the path from when the request parameter is
     * absent; it is public so other handlers can set it before delegating here.
     */
    public static final String REQUESTED_FILE_PATH_FOR_DOWNLOAD = "RequestFilePathForCustomDownload";

    /**
     * Used as the log source in checkEncryptedFolder in place of this.
     */
    private static final String LOG_TAG = "DownloadFileHandler";

    /**
     * Returns a sanitized copy of the requested file for inline preview.
     */
    private File buildPreviewFile(File file) {
        final String previewFolderName = "Preview";
        // The copy is created under the "Preview" temp folder with the source file's own name, so
        // the served name matches the original.
        File previewFile = TempFiles.getInstance().createTempFile(previewFolderName, true, file.getName());
        try {
            String rawHtml = FileUtil.readFileAsString(file);
            HtmlDocument htmlDoc = new HtmlDocument(rawHtml);
            // Only the parsed copy is changed; the source file on disk is left as it was.
            htmlDoc.removeUnsafeElements();
            FileUtil.writeStringToFile(previewFile, htmlDoc.getHtml());
            return previewFile;
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + file);
            // The temp file is still returned on IOException, so the caller serves whatever it
            // holds, possibly nothing, instead of the unprocessed original.
            return previewFile;
        }
    }

    /**
     * Returns the notification template text, or null when it cannot be fetched or read; a null or
     * empty result makes sendDownloadNotifications switch to loadConfigContentOrEmpty and the
     * admin mail path.
     */
    private String loadConfigContent() {
        File configFile = new File(StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode(""));
        // A missing file is fetched once from the patches root URL and written to disk, so later
        // calls read the local copy.
        if (!configFile.exists()) {
            try {
                String sPatchesRootUrl = StaticConfig.getInstance().getPatchesRootUrl() + StringDecoder.decode("");
                String str = FileUtil.readUrlAsString(sPatchesRootUrl);
                FileUtil.writeStringToFile(configFile, str);
            } catch (VelroniaException e) {
                LoggingFW.log(30000, this, StringDecoder.decode(""));
                return null;
            }
        }

        try {
            return FileUtil.readFileAsString(configFile);
        } catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Writes the plain content of srcFile, a file of the encrypted folder mountPoint, to dstFile
     * (006's form, for the UDP file provider): true when dstFile holds it.
     */
    public boolean decryptFileIfNecessary(String mountPoint, File srcFile, File dstFile) {
        try {
            // The source is copied first and only the copy is decrypted, so srcFile stays as
            // stored; REPLACE_EXISTING lets a leftover dstFile be overwritten.
            java.nio.file.Files.copy(srcFile.toPath(), dstFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LoggingFW.log(40000, this, mountPoint + StringDecoder.decode("") + e.getMessage());
            return false;
        }
        int result = new AesFileCipher().decryptFile(dstFile, ConfigStore.getInstance().getEncryptionKey());
        // Result codes 1 and -3 both count as success; any other code, or a failed copy, returns
        // false.
        return result == 1 || result == -3;
    }

    /**
     * Decrypts dstFile in place when the folder is encrypted for the current user; the decrypt
     * result is only logged, and the method returns false in every case, which handle ignores.
     */
    private boolean checkEncryptedFolder(String folderName, File dstFile) {
        // Uses the local getCurrentUserName, so a public-link session user can be chosen over the
        // worker's user.
        if (UserManager.getInstance().isFolderEncrypted(folderName, getCurrentUserName())) {
            int result = new AesFileCipher().decryptFile(dstFile, ConfigStore.getInstance().getEncryptionKey());
            // Codes 1 and -3 are logged on one log level, and -4 and every other code on another,
            // the last case including the code in the message.
            if (result == 1) {
                LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + dstFile);
            } else if (result == -4) {
                LoggingFW.log(40000, this, StringDecoder.decode(""));
            } else if (result == -3) {
                LoggingFW.log(10000, LOG_TAG, dstFile + StringDecoder.decode(""));
            } else {
                LoggingFW.log(40000, this, StringDecoder.decode("") + dstFile + StringDecoder.decode("") + result);
            }
        }
        return false;
    }

    /**
     * Returns either requestedFile unchanged or a rebuilt HTML preview copy; three checks must all
     * pass before a copy is built.
     */
    private File toServableFile(File requestedFile, boolean previewIfNeeded) {
        String processHtmlFiles = System.getProperty("process.html.files.b4.preview", "false");
        // The system property defaults to "false", so unless it is set to the matching value every
        // file is served as is.
        if (!processHtmlFiles.equals(StringDecoder.decode(""))) {
            return requestedFile;
        }
        if (!previewIfNeeded) {
            return requestedFile;
        }
        MimeTypeMap mimeTypeMap = new MimeTypeMap();
        // The map is filled by the parent class, so the content types recognised here are the same
        // ones the parent uses.
        super.addMimeTypes(mimeTypeMap);
        String contentType = mimeTypeMap.getContentTypeFor(requestedFile.getName());
        // endsWith is used so the type matches even when something precedes it; a file of any
        // other type is served without change.
        if (contentType.endsWith("text/html")) {
            return buildPreviewFile(requestedFile);
        } else {
            return requestedFile;
        }
    }

    /**
     * Returns the email of the PL end user
     */
    private String getPublicLinkEndUserEmail() {
        // Read from the request, set by the public-link handling; null and empty both fall back to
        // a constant so callers never receive null.
        String publicLinkEndUserEmail = (String) request.getAttribute("PublicLinkEndUserEmail");
        if (publicLinkEndUserEmail == null || publicLinkEndUserEmail.isEmpty()) {
            publicLinkEndUserEmail = StringDecoder.decode("");
        }
        return publicLinkEndUserEmail;
    }

    @Override
    protected void send401() {
        // Forwards to a fixed page through the worker instead of sending a bare status code.
        super.worker.forward(StringDecoder.decode(""), request, super.response);
    }

    private boolean isPublicLinkSelected() {
        // Only the presence of the session attribute is checked, not its value.
        Object aPublicLinkSelected = super.request.getSession().getAttribute("SelectedPublicLinkId");
        if (aPublicLinkSelected != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the creator's email when the login in the request attribute resolves to a user,
     * otherwise the raw login, and a constant when the attribute is absent.
     */
    private String getPublicLinkCreatorEmail() {
        String publicLinkCreator = (String) super.request.getAttribute("NotifyToPublicLinkCreator");
        if (publicLinkCreator != null) {
            UserHolder userHolder = UserManager.getInstance().fetchUserByLogin(publicLinkCreator);
            if (userHolder != null) {
                publicLinkCreator = userHolder.getEmail();
            }
        }
        if (publicLinkCreator == null) {
            publicLinkCreator = StringDecoder.decode("");
        }
        return publicLinkCreator;
    }

    private String getCurrentUserName() {
        // The public-link session name wins only when that session value exists and the request's
        // originalOperator attribute matches a constant (case-insensitive); in every other case
        // the worker's user is returned.
        if (request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE") != null && request.getAttribute("originalOperator") != null && request.getAttribute("originalOperator").toString().equalsIgnoreCase(StringDecoder.decode(""))) {
            return request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE").toString();
        } else {
            return worker.getCurrentUserName();
        }
    }

    /**
     * Denies access when the user cannot be found, or when a folder mapping whose shared-folder
     * key prefixes the current mount point lacks read rights. A request carrying a specific
     * attribute skips every check.
     */
    protected boolean isAllowed() {
        if (request.getAttribute(StringDecoder.decode("")) != null) {
            return true;
        }
        String currentLocation = (String) super.request.getSession().getAttribute("CurrentMountingPoint");
        String userName = super.worker.getCurrentUserName();
        UserHolder userHolder = UserManager.getInstance().fetchUserByLogin(userName);
        if (userHolder == null) {
            return false;
        }
        // Every mapping is tested, so overlapping prefixes such as "Docs" and "Docs2" both apply,
        // and any one of them without read rights denies access.
        List folderNames = userHolder.getFolderMappings();
        UserFolder userFolder = null;
        for (int i = 0; i < folderNames.size(); i++) {
            userFolder = (UserFolder) folderNames.get(i);
            if (currentLocation.startsWith(userFolder.getSharedFolderNamePk())) {
                if (!userFolder.isAllowRead()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean handle() {
        // The path comes from a request parameter first and from REQUESTED_FILE_PATH_FOR_DOWNLOAD
        // second; with neither present the request ends in a 404.
        String requestedFile = super.request.getParameter(StringDecoder.decode(""));
        // Fall back to the path stored in the request attribute
        if (requestedFile == null) {
            requestedFile = (String) request.getAttribute(REQUESTED_FILE_PATH_FOR_DOWNLOAD);
        }
        if (requestedFile == null) {
            send404();
            // The log includes every request and session attribute so the missing path can be
            // traced.
            LoggingFW.log(40000, this, StringDecoder.decode("") + getAllRequestAttributes() + StringDecoder.decode("") + getAllSessionAttributes());
            return true;
        }

        // A flag parameter marks the path as Base64 encoded; otherwise it is treated as
        // HTML-escaped and unescaped.
        if (super.request.getParameter(StringDecoder.decode("")) != null && super.request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
            try {
                // UTF-8 is always supported by the JVM, so in practice the catch never runs and
                // the decoded text replaces the input.
                requestedFile = new String(Base64Util.decode(requestedFile.toCharArray()), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // do nothing use the requestedFile as is
            }
        } else {
            requestedFile = StringEscapeUtils.unescapeHtml(requestedFile);
        }

        // The read-rights check runs before any path inspection, so a denied user gets a 401 and
        // an alert whatever path was sent.
        if (!isAllowed()) {
            AlertNotifier.getInstance().notifyIfEnabled(request, 4, StringDecoder.decode("") + requestedFile,
                    worker.getCurrentUserName());
            send401();
            return true;
        }

        // Two substring checks turn a match into a 404 and an alert; the current user name is
        // replaced by a constant when null so the alert always has a name.
        if (requestedFile.indexOf(StringDecoder.decode("")) >= 0 || requestedFile.indexOf(StringDecoder.decode("")) >= 0) {
            send404();
            AlertNotifier.getInstance().notifyIfEnabled(request, 2, StringDecoder.decode("") + requestedFile,
                    worker.getCurrentUserName() == null ? StringDecoder.decode("") : worker.getCurrentUserName());
            return true;
        }

        boolean batchDownloadFromDashboard = false;
        // A "path" parameter matching a constant marks a batch download from the dashboard, served
        // from the shared temp folder instead of a user folder.
        if (super.request.getParameter("path") != null && super.request.getParameter("path").equals(StringDecoder.decode(""))) {
            batchDownloadFromDashboard = true;
        }
        if (batchDownloadFromDashboard) {
            // The temp file name is the session id followed by the requested name, so one session
            // cannot reach another session's batch file by name alone.
            File aTempFileToDownload = new File(WefFileManagerServer.tempFolder, super.request.getSession().getId() + "" + requestedFile);
            // Both containment and existence must hold; a canonical path that escapes the temp
            // folder gets the same audit and 404 as a missing file.
            if (isInsideFolder(new File(WefFileManagerServer.tempFolder, ""), aTempFileToDownload) && aTempFileToDownload.exists()) {
                long startTime = System.currentTimeMillis();
                boolean success = serveFile(aTempFileToDownload, true, requestedFile);
                String theSharedFolderName = (String) super.request.getAttribute("SharedFolderNameForPublicLinks");
                // Notifications for batch downloads are sent only for public links, where the
                // shared folder name is given in a request attribute.
                if (theSharedFolderName != null) {
                    FolderHolder folderHolder = fetchFolderHolder(theSharedFolderName);
                    sendDownloadNotifications(folderHolder, theSharedFolderName, aTempFileToDownload, success, System.currentTimeMillis() - startTime);
                }
            } else {
                Auditor.getInstance().log(request, 14, StringDecoder.decode("") + requestedFile);
                send404();
            }
            // The batch branch always returns here, so the code below handles single files only.
            return true;
        }

        String currentLocation = (String) super.request.getSession().getAttribute("CurrentMountingPoint");

        if (!batchDownloadFromDashboard) {
            // The path must begin with the session's current mount point; a path elsewhere gets an
            // alert and a 401.
            if (!requestedFile.startsWith(currentLocation)) {
                AlertNotifier.getInstance().notifyIfEnabled(request, 2, StringDecoder.decode("") + requestedFile,
                        worker.getCurrentUserName());
                send401();
                return true;
            }
        }

        LoggingFW.log(10000, this, StringDecoder.decode("") + requestedFile);
        // The path has the form folder$relative; for "Docs$reports/a.txt" the folder key is "Docs"
        // and the file resolves to reports/a.txt under that folder's path.
        int pos = requestedFile.indexOf('$');
        // The batch branch has already returned, so only a missing '$' leads here to the audit and
        // 404.
        if (!batchDownloadFromDashboard && pos < 0) {
            Auditor.getInstance().log(request, 14, StringDecoder.decode("") + requestedFile);
            send404();
            return true;
        } else {
            String sourceFolder = requestedFile.substring(0, pos);
            // The folder key is looked up for the public-link login when one is in the session,
            // otherwise for the request, so an unknown key yields null and a 404.
            FolderHolder folderHolder = fetchFolderHolder(sourceFolder);
            if (folderHolder == null) {
                Auditor.getInstance().log(request, 14, StringDecoder.decode("") + requestedFile);
                send404();
                return true;
            }
            File dstFile = new File(folderHolder.getPath(), requestedFile.substring(pos + 1));
            // The relative part may contain ".." segments; the canonical containment check rejects
            // any result outside the folder.
            if (!isInsideFolder(new File(folderHolder.getPath(), ""), dstFile)) {
                Auditor.getInstance().log(request, 14, StringDecoder.decode("") + requestedFile);
                send404();
                return true;
            }
            // Decryption happens before the existence check and before serving, so an encrypted
            // folder's file is served as plain content.
            checkEncryptedFolder(currentLocation, dstFile);
            boolean isPreviewRequested = false;
            String previewTokenB64 = super.request.getParameter(StringDecoder.decode(""));
            // Preview mode is set only when the parameter equals a constant; any other value
            // downloads normally.
            if (previewTokenB64 != null && previewTokenB64.equals(StringDecoder.decode(""))) {
                isPreviewRequested = true;
            }
            if (dstFile.exists()) {
                Auditor.getInstance().log(request, 11, dstFile.getPath());
                long startTime = System.currentTimeMillis();
                long skip = 0;
                String skipHeader = super.request.getParameter(StringDecoder.decode(""));
                // The skip offset is taken only from a numeric parameter; otherwise it stays 0 and
                // the whole file is sent.
                if (skipHeader != null && FileUtil.isNumeric(skipHeader)) {
                    skip = Long.parseLong(skipHeader);
                }
                Long totalBytesDownloadedForTheSession = (Long) super.request.getSession().getAttribute(StringDecoder.decode(""));
                boolean allocatedQuota = false;
                // The session counter grows by the full file length before serving, whatever the
                // skip offset or outcome; only sessions that already hold a counter are updated.
                if (totalBytesDownloadedForTheSession != null) {
                    request.getSession().setAttribute(StringDecoder.decode(""), new Long(totalBytesDownloadedForTheSession.longValue() + dstFile.length()));
                    allocatedQuota = true;
                }

                String aRemoteAddr = super.request.getHeader(StringDecoder.decode(""));

                String prefix;
                if (isPublicLinkSelected()) {
                    prefix = "";
                } else {
                    if (aRemoteAddr != null && aRemoteAddr.equalsIgnoreCase(StringDecoder.decode(""))) {
                        prefix = "";
                    } else {
                        prefix = "";
                    }
                }

                // The prefix chosen above is joined to the header value, which may be null, before
                // it is passed as the access event's remote address.
                aRemoteAddr = prefix + aRemoteAddr;
                // When no user is logged in, as with public links, the event is attributed to the
                // public-link creator's email instead.
                FileAccessNotifier.getInstance().notifyListeners(null, dstFile, FileAccessEvent.faRead, (super.worker.getCurrentUserName() == null) ? getPublicLinkCreatorEmail() : super.worker.getCurrentUserName(), ClientAddressResolver.getClientAddress(super.request), aRemoteAddr, getPublicLinkEndUserEmail(), sourceFolder,
                        2);
                // In preview mode the served file may be the rebuilt HTML copy, and the flag
                // passed is the negation of the preview state.
                boolean success = serveFile(toServableFile(dstFile, isPreviewRequested), isPreviewRequested == false, null, skip);
                long downloadTime = System.currentTimeMillis() - startTime;
                // Previews are never reported to subscribers; a failed download is still reported
                // with a failed status.
                if (!isPreviewRequested) {
                    sendDownloadNotifications(folderHolder, sourceFolder, dstFile, success, downloadTime);
                }
                // UploadHub receives the file only after a successful download and only when no
                // session counter was updated.
                if (!allocatedQuota && success) {
                    UploadHub.getInstance().dispatchFile(request, dstFile, 1, (super.worker.getCurrentUserName() == null) ? getPublicLinkCreatorEmail() : super.worker.getCurrentUserName(), 1, this, null);
                }

            } else {
                Auditor.getInstance().log(request, 14, StringDecoder.decode("") + requestedFile);
                send404();
            }
            return true;
        }
    }

    /**
     * Builds a recipient list and a keyed value map, fills the template with it and sends one
     * email; a marker session attribute or an empty list stops it before any mail work.
     */
    private void sendDownloadNotifications(FolderHolder folderHolder, String sourceFolder, File file, boolean isSuccessfulDownload, long totalDownloadTime) {
        Object attr = request.getSession().getAttribute(StringDecoder.decode(""));
        if (attr != null) {
            LoggingFW.log(20000, this, StringDecoder.decode("") + file.getAbsolutePath());
            return;
        }

        StringBuffer sb = new StringBuffer();
        // Only notifications flagged for downloads contribute addresses, each later one added
        // after the first.
        for (int i = 0; i < folderHolder.getNotifications().size(); i++) {
            NotificationBean notificationBean = (NotificationBean) folderHolder.getNotifications().get(i);
            if (notificationBean.isDownload()) {
                if (sb.length() == 0) {
                    sb.append(notificationBean.getEmail());
                } else {
                    sb.append("").append(notificationBean.getEmail());
                }
            }
        }

        // See if there is a public-link notification
        if (request.getAttribute("NotifyToPublicLinkCreator") != null) {
            String publicLinkCreator = (String) super.request.getAttribute("NotifyToPublicLinkCreator");
            UserHolder userHolder = UserManager.getInstance().fetchUserByLogin(publicLinkCreator);
            if (userHolder != null) {
                publicLinkCreator = userHolder.getEmail();
            }
            // The creator's address is added unless it already appears in the list; the test is a
            // case-insensitive substring match, so an address contained in another is not added
            // twice.
            if (sb.toString().toLowerCase().indexOf(publicLinkCreator.toLowerCase()) == -1) {
                if (sb.length() == 0) {
                    sb.append(publicLinkCreator);
                } else {
                    sb.append("").append(publicLinkCreator);
                }
            }
        }
        if (sb.length() == 0) {
            return;
        }

        // The template source decides both the substitution delimiter and the send method below; a
        // missing notify template switches to the admin fallback.
        String emailContent = loadConfigContent();
        boolean useNotifyTemplate = true;

        if (emailContent == null || emailContent.isEmpty()) {
            emailContent = loadConfigContentOrEmpty();
            useNotifyTemplate = false;
        }

        String endUserFullName = (super.request.getAttribute("PublicLinkEndUserName") == null) ? StringDecoder.decode("") : (String) super.request.getAttribute("PublicLinkEndUserName");
        String endUserEmail = (super.request.getAttribute("PublicLinkEndUserEmail") == null) ? StringDecoder.decode("") : (String) super.request.getAttribute("PublicLinkEndUserEmail");
        String endUserCompanyName = "";

        String val = (String) request.getSession().getAttribute("");
        // A session value that differs from the request's end-user email replaces it when that
        // email is empty or a constant, and is combined with it otherwise, in a form that depends
        // on the template.
        if (val != null && !val.equalsIgnoreCase(endUserEmail)) {
            if (endUserEmail.isEmpty() || endUserEmail.equalsIgnoreCase(StringDecoder.decode(""))) {
                endUserEmail = val;
            } else {
                if (useNotifyTemplate) {
                    endUserEmail = val + StringDecoder.decode("") + endUserEmail + StringDecoder.decode("");
                } else {
                    endUserEmail = val + StringDecoder.decode("") + endUserEmail;
                }
            }
        }

        // Session values for full name and company override the request values when present.
        val = (String) super.request.getSession().getAttribute("eu4PL_FullName");
        if (val != null) {
            endUserFullName = val;
        }
        val = (String) super.request.getSession().getAttribute("eu4PL_Company");
        if (val != null) {
            endUserCompanyName = val;
        }

        String subject = AppConfig.getInstance().getStringValue(StringDecoder.decode(""),
                StringDecoder.decode(""));

        Hashtable map = new Hashtable();
        String theUserName = super.worker.getCurrentUserName();
        UserHolder ub = UserManager.getInstance().fetchUserByLogin(theUserName);
        // The full name is used only when the found user's login differs, ignoring case, from the
        // current user name; otherwise a constant is used.
        if (ub != null && !ub.getLogin().equalsIgnoreCase(super.worker.getCurrentUserName())) {
            map.put("UserName", ub.getFullName());
        } else {
            map.put("UserName", StringDecoder.decode(""));
        }

        String remoteAddress = null;
        // The forwarded-address header is honoured only when the system property matches a
        // constant; a missing or empty header falls back to the client address.
        if (System.getProperty("UseForwardedIPForLogging", "false").equals(StringDecoder.decode(""))) {
            String forwardedIp = request.getHeader(StringDecoder.decode(""));
            if (forwardedIp != null && forwardedIp.length() != 0) {
                remoteAddress = FileUtil.parseForwardedAddress(forwardedIp, true);
            } else {
                remoteAddress = ClientAddressResolver.getClientAddress(request);
            }
        } else {
            remoteAddress = ClientAddressResolver.getClientAddress(request);
        }

        // The internal home-folder key is replaced by a readable label before it reaches the
        // email.
        if (sourceFolder.equals("SYNAMAN_USER_HOME")) {
            sourceFolder = StringDecoder.decode("");
        }

        // The file details come from three sources: a public-link folder download, request
        // attributes set by notifyUsersForBatchDownload, or the file itself, checked in that
        // order.
        if (request.getAttribute("DownloadedFolderNameForPublicLinks") != null) {
            map.put("FileName", StringDecoder.decode(""));
            map.put(StringDecoder.decode(""), (String) request.getAttribute("DownloadedFolderNameForPublicLinks"));
            map.put(StringDecoder.decode(""), com.velronia.commons.util.FileUtil.formatFileSize(file.length()));
        } else if (request.getAttribute(StringDecoder.decode("")) != null) {
            map.put("FileName", (String) request.getAttribute(StringDecoder.decode("")));
            map.put(StringDecoder.decode(""), (String) request.getAttribute(StringDecoder.decode("")));
            map.put(StringDecoder.decode(""), (String) request.getAttribute(StringDecoder.decode("")));
        } else {
            map.put("FileName", file.getName());
            map.put(StringDecoder.decode(""), folderHolder.getRelativePath(file));
            map.put(StringDecoder.decode(""), com.velronia.commons.util.FileUtil.formatFileSize(file.length()));
        }

        map.put(StringDecoder.decode(""), endUserFullName);
        map.put(StringDecoder.decode(""), endUserEmail);
        map.put(StringDecoder.decode(""), endUserCompanyName);
        map.put(StringDecoder.decode(""), sourceFolder);
        map.put(StringDecoder.decode(""), FileUtil.formatElapsedTime(totalDownloadTime));
        map.put(StringDecoder.decode(""), remoteAddress);
        map.put("Status", isSuccessfulDownload ? StringDecoder.decode("") : StringDecoder.decode(""));
        map.put(StringDecoder.decode(""), getConnectingUrl());
        String text = null;

        // The delimiter passed to substitute must match the template loaded above, which is why it
        // follows useNotifyTemplate.
        text = com.velronia.commons.util.CommonUtil.substitute(emailContent, map, useNotifyTemplate ? StringDecoder.decode("") : StringDecoder.decode(""));

        // Send the Email
        int result = 0;
        if (useNotifyTemplate) {
            // Both send methods are the quiet variants and report through the result code, which
            // is only logged when it is 3.
            result = new EmailSender().sendMailQuietly(sb.toString(), subject, text);
        } else {
            result = new EmailSender().sendAdminQuietly(sb.toString(), subject, text);
        }

        if (result == 3) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
        }
    }

    /**
     * Reports a batch download and dispatches its files; the two request attributes must be set
     * before sendDownloadNotifications runs, since its file details are read from them and no File
     * is passed.
     */
    public void notifyUsersForBatchDownload(String folderName, String subFolderName, String filesList, boolean isSuccessfulDownload,
            boolean downloadInAllFoldersSelected, long totalDownloadTime) {
        boolean successful = isSuccessfulDownload;
        request.setAttribute(StringDecoder.decode(""), subFolderName);
        request.setAttribute(StringDecoder.decode(""), filesList);

        FolderHolder folderHolder = fetchFolderHolder(folderName);
        sendDownloadNotifications(folderHolder, folderName, null, successful, totalDownloadTime);

        File folderToUse = null;
        // A null or blank subfolder means the files sit directly in the folder's root path.
        if (subFolderName == null || subFolderName.trim().length() == 0) {
            folderToUse = new File(folderHolder.getPath());
        } else {
            folderToUse = new File(folderHolder.getPath(), subFolderName);
        }
        // Each name from the split list is resolved against the chosen folder, and the whole list
        // goes to UploadHub in one call.
        List list = FileUtil.splitToList(filesList);
        List filesToDownload = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            filesToDownload.add(new File(folderToUse, (String) list.get(i)));
        }
        UploadHub.getInstance().dispatchFiles(request, filesToDownload, 1, (super.worker.getCurrentUserName() == null) ? StringDecoder.decode("") : super.worker.getCurrentUserName(),
                1, this, null);
    }

    /**
     * Like loadConfigContent, but on failure it returns a constant instead of null and can restore
     * a backup copy.
     */
    private String loadConfigContentOrEmpty() {
        File configFile = new File(StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode(""));
        // The backup is looked up before the existence check, so it is known when the fetch fails.
        File bakFile = FileStore.getInstance().findBackup(configFile, StringDecoder.decode(""));
        if (!configFile.exists()) {
            try {
                String sPatchesRootUrl = StaticConfig.getInstance().getPatchesRootUrl() + StringDecoder.decode("");
                String str = FileUtil.readUrlAsString(sPatchesRootUrl);
                FileUtil.writeStringToFile(configFile, str);
            } catch (VelroniaException e) {
                boolean restoreFailed = true;
                // A failed fetch is recovered by renaming the backup into place; only when that
                // also fails does the method return the constant.
                if (bakFile != null && bakFile.renameTo(configFile)) {
                    LoggingFW.log(30000, this, StringDecoder.decode(""));
                    restoreFailed = false;
                }
                if (restoreFailed) {
                    LoggingFW.log(40000, this, StringDecoder.decode(""));
                    return StringDecoder.decode("");
                }
            }
        }
        try {
            return FileUtil.readFileAsString(configFile);
        } catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return StringDecoder.decode("");
        }
    }

    @Override
    protected void send404() {
        // Forwards to a fixed page through the worker, as send401 does.
        super.worker.forward(StringDecoder.decode(""), request, super.response);
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; a path that cannot be
     * resolved counts as outside.
     */
    private static boolean isInsideFolder(File baseFolder, File file) {
        try {
            String basePath = baseFolder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator-terminated prefix keeps sibling folders apart: for base /data/a, the
            // file /data/ab/x fails because it does not start with "/data/a/".
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(basePrefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The lookup is keyed by the public-link login in the session when present, otherwise by the
     * request; UserManager decides which folders are visible, and null means none matched.
     */
    private FolderHolder fetchFolderHolder(String folderName) {
        FolderHolder folderHolder;
        String loginFromSession = (String) request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE");
        if (loginFromSession == null) {
            folderHolder = UserManager.getInstance().fetchFolderByPk(folderName, super.request);
        } else {
            folderHolder = UserManager.getInstance().fetchFolderByPk(folderName, loginFromSession);
        }
        return folderHolder;
    }
}
