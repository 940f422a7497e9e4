package com.velronia.syntail.session;

import com.velronia.ajaxtail.client.LogFileHolder;
import com.velronia.ajaxtail.contract.TailProvider;
import com.velronia.ajaxtail.server.DefaultTailProvider;
import com.velronia.ajaxtail.server.TailHolderInSession;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.syntail.bean.FileBundleHolder;
import com.velronia.syntail.bean.UserHolder;
import com.velronia.syntail.support.UserConfigStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public final class SessionTailProvider extends DefaultTailProvider implements TailProvider {

    /**
     * Tries to read the identifier of the current user from the session object.
     * @return e-mail of the current logged in user.
     */
    @Override
    protected final String extractUserIdFromSession(HttpServletRequest request) {

        // There will be an object of worker in the request. Get the name of the user
        AdminWorker worker = (AdminWorker) request.getSession().getAttribute("Worker");
        if (worker == null) {
            return null;
        }

        // Get the user name from that bean
        String userId = worker.getCurrentUserName();

        // Look up in the configuration to return the user's identifier
        UserHolder userHolder = UserConfigStore.getInstance().findUser(userId, null);
        if (userHolder == null) {
            return null;
        } else {
            return userHolder.getEmail();
        }
    }

    /**
     * Goes through the list of user's file bundles and pick
     * up only the files from those.
     *
     * @param request HttpServletRequest
     * @return Array of files that the user is associated with.
     */
    @Override
    public final LogFileHolder[] fetchFileList(HttpServletRequest request) {

        // Get the user name from that bean
        AdminWorker worker = (AdminWorker) request.getSession().getAttribute("Worker");
        if (worker == null) {
            return null; // No fetch no list!
        }

        // User name or user id are equivalent here
        String userId = worker.getCurrentUserName();

        // Look up in the configuration to return the list of files that are OK for this user
        UserHolder userHolder = UserConfigStore.getInstance().findUser(userId, null);
        if (userHolder == null) {
            return null; // No user no list!
        }

        List bundles = userHolder.getAssociatedFolders();

        // Now that we have the bundles available, read through the list and individual files
        // are read into the main file list.
        List fileList = new ArrayList(20);
        for (int i = 0; i < bundles.size(); i++) {

            // Collect the files
            List filesInTheBundle = ((FileBundleHolder) bundles.get(i)).getFilesForThePath();

            // Add files to the final list
            for (int j = 0; j < filesInTheBundle.size(); j++) {

                LogFileHolder fileObj = new LogFileHolder();
                fileObj.setFileDisplayName(((File)filesInTheBundle.get(j)).getName());
                fileObj.setFileKey(String.valueOf(((FileBundleHolder) bundles.get(i)).getPkNumber()) + getKeyDelimiter() + ((File)filesInTheBundle.get(j)).getName());

                fileList.add(fileObj);
            }
        }
        return (LogFileHolder[]) fileList.toArray(new LogFileHolder[0]);
    }

    /**
     * Return the file matching the provided file key.
     * @param fileKey File key to parse and locate the file in question.
     * @return File object represented by the fileKey
     */
    @Override
    protected final File getFileFromKeyValue(String fileKey) {
        if (fileKey == null) {
            return INVALID_FILE;
        }

        // File key represents concatenation of the file bundle and file name
        Tokenizer keyParser = new Tokenizer(fileKey, getKeyDelimiter());
        if (keyParser.count() != 2) {
            return INVALID_FILE;
        }

        // Both values are parsed. Now look up in the file bundles
        long bundleNumber = -1;
        try {
            bundleNumber = Long.parseLong(keyParser.getToken(0));
        } catch (Exception e) {
            LoggingFW.log(40000, this,
                    "Invalid file bundle key sent from the client. Value = " +
                    fileKey);
            return INVALID_FILE;
        }

        // Try getting the bundle for it
        FileBundleHolder bundle = UserConfigStore.getInstance().findFileBundle(bundleNumber);
        if (bundle == null) {
            return INVALID_FILE;
        }
        File result = bundle.getOneFile(keyParser.getToken(1));
        return (result != null ? result : INVALID_FILE);
    }

    /**
     * Sets the size and watching time thresholds configured in the
     * file bundle on the tail holder.
     *
     * @param tailManager Tail holder of the session.
     * @param fileKey Represents the bundle the file key is pulled from.
     */
    @Override
    protected final void updateThresholds(TailHolderInSession tailManager, String fileKey) {

        // Parse the file key
        if ((tailManager == null) || (fileKey == null)) {
            return;
        }

        // Parse the file bundle number
        Tokenizer keyParser = new Tokenizer(fileKey, getKeyDelimiter());
        if (keyParser.count() != 2) {
            return;
        }
        long bundleNumber = -1;
        try {
            bundleNumber = Long.parseLong(keyParser.getToken(0));
        } catch (Exception e) {
            // Ignore and return
            return;
        }

        // Try getting the bundle for it
        FileBundleHolder fileBundle = UserConfigStore.getInstance().findFileBundle(bundleNumber);
        if (fileBundle == null) {
            return;
        }

        // Thresholds are only applied when set to a positive value.
        String maxSizeInExpandedFormat = fileBundle.getMaxSizeThreshold();
        String maxSessionTimeInSeconds = fileBundle.getMaxTimeThreshold();

        // Pick up the max-size first
        if ((maxSizeInExpandedFormat != null) && (maxSizeInExpandedFormat.trim().length() > 0)) {
            long maxSizeInLong = TimeFormatter.parseSize(maxSizeInExpandedFormat);
            if (maxSizeInLong > 0) {
                tailManager.setMaxFileSize(maxSizeInLong);
            }
        }

        // Pick up the max-session time
        try {
            if ((maxSessionTimeInSeconds != null) && (maxSessionTimeInSeconds.trim().length() > 0)) {
                int maxSessionTimeInMinutes = Integer.parseInt(maxSessionTimeInSeconds);
                if (maxSessionTimeInMinutes > 0) {
                    tailManager.setMaxWatchingTime(maxSessionTimeInMinutes);
                }
            }
        } catch (Exception e) {
            // Do not allow exceptions to stop us from moving things ahead.
        }
    }

    /**
     * This method puts the session in the cache, so that stale entries can
     * be removed correctly.
     *
     * @param tailManager Session to be added in the cache.
     * @param fileKey File key acting as a key to the session in the cache.
     */
    @Override
    protected final void tailObjectIsCreated(TailHolderInSession tailManager, String fileKey) {
        SessionCache.getInstance().addSession(fileKey, tailManager);
    }

    /**
     * Validates the current session object. Picks up the current "Worker"
     * object and validates the user name against the list of users
     * currently available in the system.
     *
     * @param request Incoming request object.
     * @return Error message, or null if the session is valid.
     */
    @Override
    protected final String validateSession(HttpServletRequest request) {

        // There will be an object of worker in the request. Get the name of the user
        AdminWorker worker = (AdminWorker) request.getSession().getAttribute("Worker");
        if (worker == null) {
            return "Not authorized. Try logging in again";
        }

        // Get the user name from that bean
        String userName = worker.getCurrentUserName();

        // Look up in the configuration store and validate the user name.
        UserHolder userHolder = UserConfigStore.getInstance().findUser(userName, null);
        if (userHolder == null) {
            return "Not authorized. Try logging in again";
        }
        return null;
    }
}
