package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

import unnamed.StringDecoder;

/**
 * The abstract class for restoring and backing up a set of configuration
 * files.
 * <p>
 * The subclass provides these pieces of information:
 * <ul>
 * <li>the base directory holding the files
 * <li>a filter selecting the files to back up
 * </ul>
 * The backup is zipped into the backup directory below the base directory.
 * 
 */
abstract public class BackupManager {

    public BackupManager() {
        super();
    }

    /**
     * Extracts and verifies a file from a backup archive.
     * 
     * @param backupFile
     *            backup archive to extract the file from.
     * @param filename
     *            name of the file to restore
     * @param verify
     *            - true if the file should be verified, reading it as XML
     *            configuration.
     * @return boolean value indicating success/failure.
     */
    protected boolean copyAndVerify(File backupFile, String filename, boolean verify) {
        try {
            // extract the file from the backup archive into the base directory
            int copied = ZipUtils.extractByName(backupFile.getAbsolutePath(), getBaseDir().getAbsolutePath(), filename);
            if (copied != 1) {
                return false;
            }

            if (verify) {
                // If verify is enabled, read the file in
                File testFile = new File(getBaseDir(), filename);
                InputStream in = null;
                boolean successful = false;
                try {
                    in = new FileInputStream(testFile);
                    XmlConfig xmlConfig = new XmlConfig(in);
                    if (xmlConfig.isLoaded() == false) {
                        LoggingFW.log(20000, this, StringDecoder.decode("") + filename + StringDecoder.decode("") + backupFile.getName() + StringDecoder.decode(""));
                        in.close();
                        testFile.delete();
                    } else {
                        successful = true;
                        LoggingFW.log(20000, this, StringDecoder.decode("") + filename + StringDecoder.decode("") + backupFile.getName());
                        return true;
                    }
                } catch (FileNotFoundException e) {
                    LoggingFW.log(20000, this, StringDecoder.decode("") + filename + StringDecoder.decode("") + backupFile.getName() + StringDecoder.decode(""));
                } catch (Throwable e) {
                    LoggingFW.log(20000, this, StringDecoder.decode("") + filename + StringDecoder.decode("") + backupFile.getName() + StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // just close it
                        }
                        in = null;
                    }
                }
                
                return successful;
            } else {
                // no verify means successful
                LoggingFW.log(20000, this, StringDecoder.decode("") + filename + StringDecoder.decode("") + backupFile.getName());
                return true;
            }
        } catch (VelroniaException e) {
            LoggingFW.log(30000, this, StringDecoder.decode("") + filename + StringDecoder.decode("") + backupFile.getName() + StringDecoder.decode("") + e.getMessage());
        }
        return false;
    }

    /**
     * Returns the FilenameFilter
     * 
     * @return FilenameFilter object
     */
    abstract protected FilenameFilter getBackupFilter();

    /**
     * Creates backup of the files.
     * <p>
     * A backup is created only if the backup file does not exist yet or was
     * last modified more than a day ago.
     */
    public void archiveBackups() {
        try {
            File srcDir = getBaseDir();
            File backupDir = getBackupDir();

            File backupFile = new File(backupDir, IoUtil.getDateStamp() + StringDecoder.decode(""));
            if (isStale(backupFile) == false) {
                return;
            }
            // we need to archive
            try {
                ZipUtils.zipDirectoryFiltered(srcDir.getAbsolutePath(), backupFile.getAbsolutePath(), getBackupFilter());
            } catch (Exception e) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            }
        } catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * Creates a name for a backup file in the format
     * <prefix><timestamp><suffix>.
     * 
     * @param filename
     *            name of the file
     * @return String containing the backup name
     */
    protected String buildBackupName(String filename) {
        String prefix = IoUtil.getNameWithoutExtension(filename);
        String suffix = IoUtil.getExtension(filename, false);
        String ts = IoUtil.formatTimestamp(System.currentTimeMillis(), true);
        ts = ts.replace(':', '_');
        return prefix + "" + ts + suffix;
    }

    /**
     * Returns the base directory that the objects are located in.
     * 
     * @return File object of the base directory
     */
    abstract protected File getBaseDir();

    /**
     * Returns the directory where the backups are located.
     * <p>
     * Creates the directory if one does not exist.
     * 
     * @return File object of the backup directory
     */
    protected File getBackupDir() {
        File backupDir = new File(getBaseDir(), StringDecoder.decode(""));

        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }

        return backupDir;
    }

    /**
     * Restores the backup file.
     * <p>
     * Looks through the backups, starting with the most recent one.
     * <p>
     * Before the restore, the current file is renamed to a backup name.
     * 
     * @param filename
     *            name of the object to restore
     * @param verify
     *            - true if the restore file needs to be verified.
     * @return boolean value indicating success
     */
    public boolean restoreBackup(String filename, boolean verify) {
        PrefixFilter prefixFilter = new PrefixFilter(StringDecoder.decode(""));
        File files[] = getBackupDir().listFiles(prefixFilter);

        // Sort the files based on their modified timestamp, newest first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });

        // Rename the existing file.
        File dest = new File(getBaseDir(), filename);
        if (dest.exists()) {
            File bk = new File(getBaseDir(), buildBackupName(filename));
            if (!dest.renameTo(bk)) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + filename + StringDecoder.decode(""));
                return false;
            }
        }

        // Now loop through the backups and see if we can find the files to
        // restore
        for (File f : files) {
            if (copyAndVerify(f, filename, verify) == true) {
                // success, no need to test any further files
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if the backup file is outdated.
     * 
     * @param file
     *            backup File object to verify
     * @return boolean indicating whether the backup is outdated.
     */
    private boolean isStale(File file) {
        if (!file.exists()) {
            return true;
        }

        if (file.lastModified() < (System.currentTimeMillis() - 86400000L)) {
            // file was last modified at least a day ago
            return true;
        }
        return false;
    }

}
