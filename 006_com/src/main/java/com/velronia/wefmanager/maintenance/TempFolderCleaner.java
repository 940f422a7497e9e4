package com.velronia.wefmanager.maintenance;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.IoUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.wefmanager.util.AppPaths;

import java.io.File;

import unnamed.StringDecoder;

/**
 * This class is responsible for cleaning up the folders that are stored in the
 * temp folder and whose expiry date (time stamp) has been exceeded.
 *
 */
public class TempFolderCleaner implements ScheduledTask {

    private static TempFolderCleaner instance = null;

    @Override
    public String getScheduledTaskName() {
        return StringDecoder.decode("");
    }

    @Override
    public void runScheduledTask(boolean testOnly) {

        if (testOnly) {
            return;
        }

        deleteExpiredFolders();
    }

    /**
     * This method loops through all the subfolders in the temp folder and
     * deletes ones whose expiry date has been exceeded. Folder names are time
     * stamps. As soon as the time stamp of the folder is lower than the current
     * time stamp, we know that the folder has expired.
     */
    private void deleteExpiredFolders() {
        final File rootFolder = new File(AppPaths.getInstance().getPath(1));
        File files[] = null;
        long expiryTime;
        StringBuilder errorMessage;

        if ((files = rootFolder.listFiles()) == null) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            try {
                expiryTime = IoUtil.parseLong(files[i].getName());
                if (expiryTime < System.currentTimeMillis()) {
                    if (files[i].isDirectory()) {
                        IoUtil.deleteFolder(files[i]);
                    }
                }
            } catch (NumberFormatException | VelroniaException ex) {
                // Not a valid time stamp or the folder could not be deleted
                errorMessage = new StringBuilder();
                errorMessage.append(StringDecoder.decode("")).append(files[i].getAbsolutePath());
                LoggingFW.log(30000, this, errorMessage.toString());
            }
        }
    }

    /**
     * This is a singleton call. We need just one instance.
     *
     * @return The instance of this class.
     */
    public static TempFolderCleaner getInstance() {
        if (instance == null) {
            instance = new TempFolderCleaner();
        }
        return instance;
    }

    private TempFolderCleaner() {
        TaskScheduler.getInstance().addTask(this);
    }
}
