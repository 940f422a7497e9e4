/*
 * Records a snapshot of a folder's entries in a status file and later checks the folder against
 * that snapshot. scan lists localRoot, turns each entry into a PendingEntry line through addEntry,
 * and saveStatus writes a header with the file count, directory count and root path, followed by
 * those lines. loadStatus reads the file back, rebuilds the live entries from folder through
 * collectEntries, and returns false only when the counts, the root and every line match.
 * getStatusFile picks the file location for both directions, so writing and reading must run under
 * the same settings to reach the same file.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FilterFactory;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashSet;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * This class scans a given local folder and saves the name, timestamp, size and type of each entry in a
 * status file. Later it can compare the folder to the saved content to tell whether anything changed.
 * Deriving classes may override isContentHashed.
 */
public class BaseSyncTask {
    /**
     * Used as the log source by the static clearStatusFor, where no instance exists to pass
     * instead.
     */
    protected static final String LOG_TAG = "LocalFolderStatus";

    // -------------------------------------------------------------
    // Static Fields
    // -------------------------------------------------------------
    public static final int MODE_FULL = 1;
    public static final int MODE_PARTIAL = 2;

    // -------------------------------------------------------------
    // Non-static Fields
    // -------------------------------------------------------------
    protected boolean initialized = true;
    protected String accountName;
    /**
     * addEntry fills fileCount and dirCount during scan. savedCount holds the saved file count and
     * is set only when loadStatus finds a full match.
     */
    protected int fileCount, dirCount, savedCount;
    protected String nameFilter; // Filter the directory's name
    protected File localRoot, folder;
    protected String name;
    /**
     * Holds the serialized entry lines between scan and saveStatus. It is cleared at the start of
     * each scan and reused, so two scans running at once on one instance would mix their lines.
     */
    protected StringBuffer buffer = new StringBuffer(32 * 1024);
    protected boolean enabled = true;

    // -------------------------------------------------------------
    // Methods
    // -------------------------------------------------------------

    public String getFolderPrefix() {
        // The result forms the first directory level under the base path in both getStatusFile and
        // deleteCacheFolderAsync.
        return StringDecoder.decode("");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    /**
     * Check if the checksum is enabled or not. Derived classes may override this method.
     */
    protected boolean isContentHashed() {
        // If this returns true, PendingEntry stamps directories with the current time instead of
        // their modification time, so a folder that holds any subdirectory will almost never match
        // its saved status.
        return false;
    }

    /**
     * Compare the local folder to the saved status and determine if there are any differences. This method
     * returns false if there are no differences, otherwise true
     */
    public boolean loadStatus() {
        // A disabled or uninitialized task is always reported as changed.
        if (!enabled || !initialized) {
            return true;
        }
        // getVersion may be overridden. Any value other than 1 aborts with an exception before the
        // file is read.
        final int version = getVersion();
        if (version != 1) {
            throw new RuntimeException(StringDecoder.decode(""));
        }
        // Unlike scan, a null or empty filter string leaves the filter null, so collectEntries
        // lists every entry.
        FileFilterRules filter = null;
        if (nameFilter != null && nameFilter.length() > 0) {
            filter = new FilterFactory().createFilter(nameFilter, 3);
        }
        // The new-name file is tried first. If only the old-name file exists, it is renamed to the
        // new name so that later calls find it directly.
        File statusFile = getStatusFile(true);
        if (!statusFile.exists()) {
            statusFile = getStatusFile(false);
            if (!statusFile.exists()) {
                return true; // no past entry, therfore, nothing to compare
            } else {
                File temp = getStatusFile(true);
                statusFile.renameTo(temp);
                statusFile = temp;
            }
        }
        // A file older than the configured number of days is deleted and treated as if it did not
        // exist.
        if (deleteIfExpired(statusFile)) {
            return true;
        }
        InputStreamReader isr;
        try {
            // UTF-8 matches the encoding that saveStatus writes with.
            isr = new InputStreamReader(new BufferedInputStream(new FileInputStream(statusFile)), "UTF-8");
        } catch (Exception e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return true;

        }
        try {
            final LineNumberReader reader = new LineNumberReader(isr);
            String cmdLine = reader.readLine(); // Read header
            // An empty file has no header and counts as changed.
            if (cmdLine == null) {
                return true;
            }
            final CommandLine command = new CommandLine(cmdLine, "");
            // The header must have exactly three tokens: file count, directory count and root
            // path. Any other shape deletes the file, so the next scan writes a fresh one.
            if (command.getTokenCount() != 3) {
                LoggingFW.log(30000, this, StringDecoder.decode("") + statusFile.getAbsolutePath() + StringDecoder.decode(""));
                statusFile.delete();
                return true;
            }
            // A file recorded for a different root is left in place but reported as changed.
            if (!command.getToken(2).equals(this.localRoot.getAbsolutePath())) {
                LoggingFW.log(30000, this, StringDecoder.decode("") + statusFile.getAbsolutePath() + StringDecoder.decode("") + command.getToken(2));
                return true;
            }
            // A non-numeric count throws NumberFormatException, which the outer catch logs and
            // turns into true.
            final int savedFileCount = Integer.parseInt(command.getToken(0));
            final int savedDirCount = Integer.parseInt(command.getToken(1));
            // collectEntries returns null when the counts differ, which proves a change before any
            // entry line is read.
            final Set<PendingEntry> set = this.collectEntries(filter, savedFileCount, savedDirCount);
            if (set == null) {
                return true;
            }
            int entryCount = 0;
            while (true) {
                cmdLine = reader.readLine();
                if (cmdLine == null) {
                    break;
                }
                try {
                    // Each saved line must equal a live entry in name, type, timestamp and size. A
                    // missing entry or an unparsable line ends the check as changed.
                    final PendingEntry entry = new PendingEntry(cmdLine);
                    if (!set.contains(entry)) {
                        return true;
                    }
                    entryCount++;
                } catch (InvalidInputException e) {
                    return true;
                }
            }
            // The number of saved lines must equal the number of distinct live entries. Example: 3
            // live entries and 2 saved lines that are both found gives 2 ≠ 3, so the folder counts
            // as changed.
            if (set.size() != entryCount) {
                return true;
            }
            // savedCount is updated only on this full-match path.
            savedCount = savedFileCount; // copy from local variable to class variable
            reader.close();
            return false;
        } catch (Exception e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return true;
        } finally {
            try {
                isr.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Deletes the new-name status file for a root without needing an existing task. If a file path
     * is passed, its parent folder is used instead.
     */
    public static void clearStatusFor(File localRoot, String name, String accountName) {
        if (localRoot == null || !localRoot.exists()) {
            LoggingFW.log(30000, LOG_TAG, StringDecoder.decode("") + (localRoot == null ? StringDecoder.decode("") : localRoot.getAbsolutePath()));
            return;
        }
        if (!localRoot.isDirectory()) {
            localRoot = localRoot.getParentFile();
        }
        // Builds a throwaway task only so that getStatusFile computes the same path a real task
        // with this name, account and root would use.
        final BaseSyncTask status = new BaseSyncTask(name, accountName, localRoot.getAbsolutePath(), localRoot.getAbsolutePath(), "");
        final File statusFile = status.getStatusFile(true);
        LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + statusFile.getAbsolutePath());
        statusFile.delete();
    }

    public boolean hasStatusFile() {
        // Only the new-name file is checked. An old-name file is found only by loadStatus.
        return this.getStatusFile(true).exists();
    }

    // ---------------------------------------------------------------------------------------------
    // deleteIfExpired
    // ---------------------------------------------------------------------------------------------
    protected boolean deleteIfExpired(File statusFile) {
        final ClientSettings2 clientSettings = ClientSettings2.getInstance();
        // getConnectTimeout is used here as a number of days, and 1000l keeps the product in long
        // arithmetic. Example: a value of 7 gives 604,800,000 ms, so a file last modified more
        // than a week ago is expired. A missing file reports lastModified 0, so it also counts as
        // expired.
        final long expiry = System.currentTimeMillis() - (1000l * 60 * 60 * 24 * clientSettings.getConnectTimeout());
        if (statusFile.lastModified() < expiry) {
            statusFile.delete();
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // getStatusFile
    // ---------------------------------------------------------------------------------------------
    protected File getStatusFile(boolean newName) {
        // In mirror mode the file sits inside the compared folder, named only by the suffix, and
        // newName has no effect.
        if (ClientSettings2.getInstance().isMirrorMode()) {
            return new File(folder, getCacheSuffix());
        }
        String path = null;
        // A non-blank proxy user value replaces the data directory as the base path.
        final String proxyUser = ClientSettings2.getInstance().getProxyUser();
        if (proxyUser != null && proxyUser.trim().length() > 0) {
            path = proxyUser;
        } else {
            path = DataDirectory.getInstance().getDataDir();
        }
        // One subdirectory per prefix, task name and account keeps the status files of different
        // tasks apart. The directory is created on demand.
        File dir = new File(path, this.getFolderPrefix() + FileUtil.PATH_SEPARATOR + this.name + FileUtil.PATH_SEPARATOR + this.accountName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // FileUtil.buildHashedName derives the file name from the root path. newName picks between
        // the two naming schemes that loadStatus migrates between.
        final String name = FileUtil.buildHashedName(localRoot, newName, getCacheSuffix());
        final File statusFile = new File(dir, name);
        return statusFile;
    }

    public BaseSyncTask(String name, String accountName, String localFolder, String rootFolder, String nameFilter) {
        // If either path is null the task stays uninitialized and all its other fields stay null.
        if (localFolder == null || rootFolder == null) {
            initialized = false;
            return;
        }
        // folder is the directory that loadStatus compares. localRoot is the one scan lists, and
        // it also goes into the status file name and the header.
        this.folder = new File(localFolder);
        this.localRoot = new File(rootFolder);
        this.name = name;
        this.accountName = accountName;
        this.nameFilter = nameFilter;
    }

    public void deleteCacheFolderAsync(final String accountName) {

        // The deletion runs on a new thread that is never joined, so the folder may still exist
        // when this method returns.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                String path = null;
                final String proxyUser = ClientSettings2.getInstance().getProxyUser();
                if (proxyUser == null || proxyUser.trim().length() == 0) { // Use default
                    path = DataDirectory.getInstance().getDataDir();
                } else { // use proxy
                    path = proxyUser;
                }
                // Deletes prefix/accountName under the passed account, using the base path chosen
                // the same way as in getStatusFile.
                final File dir = new File(path + FileUtil.PATH_SEPARATOR + getFolderPrefix() + FileUtil.PATH_SEPARATOR + accountName);
                if (dir.exists()) {
                    FileUtil.deleteRecursively(dir);
                }
            }
        };

        final Thread thread = new Thread(task);
        thread.start();
    }

    // ------------------------------------------------------------------
    // scan
    // ------------------------------------------------------------------
    /**
     * Scan the entire content of the local folder and store them in a file.
     */
    public void scan() {
        final FilterFactory factory = new FilterFactory();
        final FileFilterRules filter = factory.createFilter(this.nameFilter, 3);
        final File[] fList = localRoot.listFiles(filter);
        // If the root cannot be listed, nothing is written and any earlier status file stays as it
        // was.
        if (fList == null) {// no files, it is safe to ignore this incident
            return;
        }
        // Resetting the buffer and the counters lets one instance scan repeatedly without carrying
        // over old entries.
        buffer.setLength(0);
        fileCount = dirCount = 0;
        int nList = 0;
        while (nList < fList.length) {
            addEntry(fList[nList++]);
        }
        // saveStatus writes the header from the counts that the loop above just built.
        this.saveStatus();
    }

    /**
     * Scan the content of the given base folder and collect a set of pending entries. This set will be
     * compared to the entries in the saved status to determine if there are any mismatch or not. Returns
     * null if the folder cannot be listed or its counts differ from the saved ones.
     */
    protected Set<PendingEntry> collectEntries(FilenameFilter filter, int savedFileCount, int savedDirCount) {
        File[] fList = null;
        if (filter != null) {
            fList = folder.listFiles(filter);
        } else {
            fList = folder.listFiles();
        }
        if (fList == null) { // no files, it is safe to ignore this incident
            return null;
        }
        final Set<PendingEntry> entries = new HashSet<PendingEntry>();
        int nList = 0;
        int count1 = 0, count2 = 0;
        while (nList < fList.length) {
            // Anything that is not a regular file counts toward the directory total, the same way
            // addEntry counts.
            if (fList[nList].isFile()) {
                count1++;
            } else {
                count2++;
            }
            // Entries use the same hashing choice as addEntry, so equal items compare equal.
            entries.add(new PendingEntry(fList[nList++], isContentHashed()));
        }
        // Comparing the counts first skips line matching when an entry was added or removed.
        // Example: saved 10 files and 2 directories, now 11 files, returns null.
        if (count1 != savedFileCount || count2 != savedDirCount) {
            return null;
        }
        return entries;
    }

    public int getSavedCount() {
        return savedCount;
    }

    public void deleteStatusFile() {
        File statusFile = getStatusFile(true);
        if (statusFile == null || !statusFile.exists()) {
            return;
        }
        statusFile.delete();
    }

    @SuppressWarnings("static-method")
    public int getVersion() {
        return 1;
    }

    public void setIgnoredNames(Set<String> ignoredSet) {
        // Always throws in this class.
        throw new RuntimeException(StringDecoder.decode(""));
    }

    /**
     * Write the counts, the root folder and the buffered entries to the status file
     */
    public void saveStatus() {
        // Writes nothing for a disabled or uninitialized task.
        if (!enabled || !initialized) {
            return;
        }
        File file = getStatusFile(true);
        // The header holds file count, directory count and root path, which loadStatus reads back
        // as tokens 0, 1 and 2. Entry lines follow, each ending with CRLF.
        String data = fileCount + "" + dirCount + "" + localRoot.getAbsolutePath() + "\r\n";
        data += buffer.toString();
        // UTF-8 pairs with the reader in loadStatus.
        FileUtil.writeText(file, data, "UTF-8");
    }

    /**
     * Add the properties of an object (filename, timestamp, and size) to the buffer.
     */
    public void addEntry(File file) {
        if (!enabled || !initialized) {
            return;
        }
        // Each line is the PendingEntry serialization that loadStatus parses back with
        // PendingEntry(String).
        final PendingEntry entry = new PendingEntry(file, isContentHashed());
        buffer.append(entry.serialize()).append("\r\n");
        // Non-files count as directories, the same way collectEntries counts them.
        if (file.isFile()) {
            fileCount++;
        } else {
            dirCount++;
        }
    }

    protected String getCacheSuffix() {
        // Subclasses can override the suffix. It ends the hashed file name and, in mirror mode, is
        // the whole file name.
        return ".cache";
    }
}
