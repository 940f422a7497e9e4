/*
 * Deletes a file or folder in a user's backup area after a series of checks. The checks run in
 * this order: the request tracker check, the user holder lookup, resolving the path, checking that
 * it exists, and the read-only flag. Each failed check sends a text reply and ends the request.
 * Once the checks pass, the deletion is logged with the client IP. After a successful delete, the
 * reply is sent and the deleted file is passed to BackupManager.backupFileAsync.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.ReadOnlyFlag;
import com.velronia.syncrify.util.SyncManagerFactory;

import java.io.File;

import unnamed.StringDecoder;

public class RemoveTopLevelFolder extends SyncrifyHandler {

    @Override
    protected void dealWithIt() {
        String uid = request.getParameter("uid");
        String profId = request.getParameter("");
        String backupName = request.getParameter("");
        String token = request.getParameter(StringDecoder.decode(""));
        String userFolder = request.getParameter(StringDecoder.decode(""));

        // A true result from checkHandlers rejects the request.
        if (RequestTracker.getInstance().checkHandlers(request, uid, profId)) {
            LoggingFW.log(30000, this, StringDecoder.decode("") + uid
                    + StringDecoder.decode(""));
            displayText(StringDecoder.decode(""));
            return;
        }

        DefaultUserHolder holder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(uid, profId);
        if (holder == null) {
            displayText(StringDecoder.decode(""));
            // This is the only rejection that records a failed access with the request tracker.
            RequestTracker.getInstance().logAccess(request, uid, profId, false);
            return;
        }

        // The path is resolved as a regular file from the user id, backup name, token and folder;
        // a null result means it could not be resolved.
        File f = SyncManagerFactory.createSyncManager()
                .getAbsoluteFile(uid, backupName, token, userFolder, SyncManager.SMFileType.regular);
        if (f == null) {
            displayText(StringDecoder.decode(""));
            return;
        }
        if (!f.exists()) {
            displayText(StringDecoder.decode(""));
            return;
        }

        ReadOnlyFlag readOnlyFlag = new ReadOnlyFlag(holder, backupName);
        // The read-only check runs after the existence check, so a denied request for a missing
        // path gets the "not found" reply.
        if (readOnlyFlag.isDenied(request)) {
            LoggingFW.log(30000, this, StringDecoder.decode("")
                            + ClientIpResolver.getClientIp(request)
                            + StringDecoder.decode(""));

            displayText(StringDecoder.decode(""));
            return;
        }

        LoggingFW.log(20000, this, StringDecoder.decode("") + f + StringDecoder
                        .decode("") + ClientIpResolver
                .getClientIp(request));

        boolean success = false;
        // Folders are deleted recursively because File.delete fails on a folder that is not empty.
        if (f.isDirectory()) success = CommonUtil.deleteRecursively(f);
        else success = f.delete();

        if (success) {
            // The reply is sent before the asynchronous backup call is started.
            displayText(StringDecoder.decode(""));
            BackupManager.getInstance().backupFileAsync(f);
        } else {
            LoggingFW.log(40000, this, StringDecoder.decode("") + f
                    .getAbsolutePath());
            displayText(StringDecoder.decode(""));
        }
    }

}
