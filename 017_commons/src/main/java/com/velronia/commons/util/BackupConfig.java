package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.config.SimpleXMLReader;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * BackupConfig
 * <p/>
 * The idea here is that our configuration folder gets backed up, say once a day
 * and is restored in case of a corruption. This poses another dilemma. How do
 * we know for sure that the initial XML config files that existed prior to
 * storing the corrupted files are good.
 */
public abstract class BackupConfig {

    /**
     * createBackup
     * <p/>
     * Backup prior versions of the configuration file(s).
     * <p/>
     */
    public void createBackup() {

        try {

            File configFolder = getConfigFolder();
            File archivesFolder = getArchivesFolder();
            // The archive is named after TGlob.calculateWeekday(), so the same zip name comes back
            // whenever that value repeats, and isBackupRequired decides whether that zip is old
            // enough to be written again.
            File targetFile = new File(archivesFolder, TGlob.calculateWeekday() + ".zip");

            // A zip with this name that was written in the last 24 hours is kept as it is, so
            // calling this several times within that window zips only once.
            if (!isBackupRequired(targetFile)) return;

            // Zip failures are logged here, and anything else is caught by the outer Throwable
            // handler, so createBackup never throws to its caller.
            try {
                Zipper.zipFolder(configFolder.getAbsolutePath(), targetFile.getAbsolutePath(), createFileFilter());
            } catch (Exception e) {
                LoggingFW.log(40000, this, "Unable to backup config folder. " + e.getMessage());
            }

        } catch (Throwable t) {

            LoggingFW.log(40000,
                          this,
                          "Unable to create backup of the config folder due to " + t.getClass().getName() + " exception. Error: " + t.getMessage());

        }

    }

    /**
     * createBadFileName
     * <p/>
     * If the configuration file is bad, we want to create a name so that we can
     * keep the bad file separate from the new backup files.
     * <p/>
     * Location: BackupConfig
     *
     * @param sourceFileName
     * @return the generated file name
     */
    protected String createBadFileName(String sourceFileName) {

        String fileName = TGlob.stripFileNameWithoutExtension(sourceFileName);
        String ext = TGlob.getFileExtension(sourceFileName, false);
        String extra = TGlob.formatDateYYYY_MM_DD(System.currentTimeMillis(), true);
        // Any ':' in the formatted date becomes '_', so the name stays valid on file systems that
        // forbid ':' in file names.
        extra = extra.replace(':', '_');
        return fileName + "-" + extra + ext;
    }

    /**
     * createFileFilter
     * <p/>
     * Should return an instance of the relevant FilenameFilter depending upon
     * what files should be backed up.
     * <p/>
     * Location: BackupConfig
     * </p>
     *
     * @return
     */
    abstract protected FilenameFilter createFileFilter();

    /**
     * getArchivesFolder
     * <p/>
     * Returns sub-folder within the configuration folder where backups are to
     * be stored
     * <p/>
     * Location: BackupConfig
     * </p>
     *
     * @return
     */
    protected File getArchivesFolder() {

        // The archives folder sits inside the config folder and is created on first use. The
        // result of mkdirs is not checked, so the File is returned whether or not the folder
        // exists.
        File archives = new File(getConfigFolder(), "archives");
        if (!archives.exists()) archives.mkdirs();
        return archives;
    }

    /**
     * getConfigFolder
     * <p/>
     * Should return the folder that contains the XML and binary files that
     * needs to be backed up
     * <p/>
     * Location: BackupConfig
     * </p>
     *
     * @return
     */
    abstract protected File getConfigFolder();

    /**
     * isBackupRequired
     * <p/>
     * Returns true if the backup is needed.
     * <p/>
     * Location: BackupConfig
     * </p>
     *
     * @param targetFile
     * @return
     */
    private boolean isBackupRequired(File targetFile) {

        if (!targetFile.exists()) return true;

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. A zip older than one day is
        // rebuilt.
        if (targetFile.lastModified() < System.currentTimeMillis() - (24 * 60 * 60 * 1000)) return true;

        return false;
    }

    /**
     * restoreFile
     * <p/>
     * Restores the given file from the given backup archive.
     * <p/>
     * Location: BackupConfig
     * </p>
     *
     * @param zippedArchive
     * @param fileName
     * @param isXML
     * @return true if it was successfully restored and false otherwise.
     */
    protected boolean restoreFile(File zippedArchive, String fileName, boolean isXML) {

        try {
            // Exactly one extracted file counts as a hit. Zero (the name is not in this archive)
            // or any other count returns false, so the caller tries the next archive.
            int extracted = Zipper.extractZipFile(zippedArchive.getAbsolutePath(), getConfigFolder().getAbsolutePath(), fileName);
            if (extracted != 1) return false;

            // Only XML files are checked after extraction. Any other file counts as restored once
            // it has been extracted.
            if (isXML) {
                File file = new File(getConfigFolder(), fileName);
                InputStream is = null;
                try {
                    is = new FileInputStream(file);
                    SimpleXMLReader xmlReader = new SimpleXMLReader(is);
                    if (xmlReader.isValid()) {
                        LoggingFW.log(20000,
                                      this,
                                      "Successfully restored " + fileName + " from " + zippedArchive.getName());
                        return true;
                    } else {
                        LoggingFW.log(20000,
                                      this,
                                      "Wanted to restore " + fileName + " from " + zippedArchive.getName() + " but that appears corrupted.");
                        // The stream is closed before the delete because an open handle can block
                        // deletion on some platforms. The second close in finally does no harm.
                        is.close();
                        // Removing the corrupt copy lets the caller try the next, older archive on
                        // an empty slot.
                        file.delete();
                        return false;
                    }
                } catch (FileNotFoundException e) {
                    LoggingFW.log(20000, this, "Wanted to restore " + fileName + " from " + zippedArchive.getName() + " but was not found.");
                    return false;
                } catch (Throwable e) {
                    LoggingFW.log(20000,
                                  this,
                                  "Wanted to restore " + fileName + " from " + zippedArchive.getName() + " but that appears corrupted due to " + e.getClass().getName() + ": " + e.getMessage());
                    return false;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) { /**/ }
                    }
                }
            } else {
                LoggingFW.log(20000,
                              this,
                              "Successfully restored " + fileName + " from " + zippedArchive.getName());
            }

            return true;
        } catch (VelroniaException e) {
            // A VelroniaException from extraction means this archive failed, so false sends the
            // caller on to the next one.
            LoggingFW.log(30000,
                          this,
                          "Unable to extract " + fileName + " from " + zippedArchive.getName() + ". Error: " + e.getMessage());
            return false;
        }

    }

    /**
     * restoreFile
     * <p/>
     * Retrieves the given XML file from the backup archive(s). The most current
     * archive that contains this file is used for restoration.
     * <p/>
     * Location: BackupConfig
     * </p>
     *
     * @param fileName
     * @param xml      Use true for XML files
     * @return true if a file was retrieved. False otherwise.
     */
    public boolean restoreFile(String fileName, boolean xml) {

        FilenameFilter filter = new FilenameFilterAdapter(".zip");
        File[] files = getArchivesFolder().listFiles(filter);
        // Sorting newest first by modification time means the most recent archive that holds a
        // usable copy is the one restored.
        Arrays.sort(files, new Comparator<File>() {

            @Override
            public int compare(File o1, File o2) {

                return Long.compare(o2.lastModified(), o1.lastModified());
            }

        });

        // Before we restore the file, move the file that already
        // exists aside.
        File configFile = new File(getConfigFolder(), fileName);

        // The current file is renamed aside with a date suffix before any extraction. If the
        // rename fails, nothing is restored and the existing file stays in place.
        if (configFile.exists()) {
            File bakFile = new File(getConfigFolder(), createBadFileName(fileName));
            if (!configFile.renameTo(bakFile)) {
                LoggingFW.log(40000, this, "Wanted to restore " + fileName + " but could not create a backup");
                return false;
            }
        }

        // The first archive that succeeds stops the loop. If none succeeds, the original keeps
        // only its renamed copy.
        for (File aFile : files) {
            if (restoreFile(aFile, fileName, xml)) return true;
        }

        return false;
    }
}
