package com.velronia.syncrify.client;

import static unnamed.StringDecoder.decode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * This class describes the state of a folder: the number of changed, new,
 * deleted and total items, the names of the files and folders found by a scan
 * and, optionally, a state entry per item.
 * <br>
 * <br>
 * The constructor {@link #FolderSnapshot(String, String, boolean)} takes two
 * keys and a flag to indicate whether to maintain entries, {@link #entries}.
 * <br>
 * <br>
 * *** Note that both {@link #secondaryKey} and primaryKey must be set for the
 * comparison to be valid ****
 */
public class FolderSnapshot {
    /**
     * A list of error messages
     */
    public List<String> errors = new ArrayList<String>();

    /**
     * A list of log messages
     */
    public List<String> log = new ArrayList<String>();

    /**
     * The two keys that identify the snapshot
     */
    private String primaryKey, secondaryKey;

    /**
     * Total number of items
     */
    public int totalCount;

    /**
     * Number of deleted items
     */
    public int deletedCount;

    /**
     * Number of changed items
     */
    public int changedCount;

    /**
     * Flag indicating a change
     */
    public boolean changed;

    /**
     * Number of new items
     */
    public int newCount;

    /**
     * Files that are found during the current scan
     */
    public Set<String> files = new HashSet<String>();

    /**
     * Directories found during the current scan
     */
    public Set<String> directories = new HashSet<String>();

    /**
     * State of each scanned file and directory, keyed by name; only kept
     * when tracking is enabled.
     */
    public Hashtable<String, ClientState> entries;

    /**
     * Returns all the entries
     * @return A hashtable of entries including the directories and the files
     */
    public Hashtable<String, ClientState> getEntries() {
        return entries;
    }

    /**
     * Compares this object against another object. Two instances of this class
     * are equal if their primary and the secondary keys are equal
     * @param o The object to be compared against this object
     * @return {@code true} if the two objects are equal and false otherwise.
     */
    public boolean equals(Object o) {
        if (!(o instanceof FolderSnapshot)) {
            return false;
        }

        FolderSnapshot fs = (FolderSnapshot) o;
        if (primaryKey == null || secondaryKey == null || fs.primaryKey == null || fs.secondaryKey == null) {
            return false;
        }

        if (primaryKey.equals(fs.primaryKey) && secondaryKey.equals(fs.secondaryKey)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the count of the items that are neither changed, deleted nor new
     * @return Unchanged item count
     */
    public int getUnchangedCount() {
        return (totalCount - (changedCount + deletedCount + newCount));
    }

    /**
     * Returns the summary of the current counter members {@link #changedCount},
     * {@link #newCount}, {@link #deletedCount} and {@link #totalCount}
     * @return The summary
     */
    public String getSummary() {
        return (decode("") + changedCount + decode("") + newCount + decode("") + deletedCount + decode("") + totalCount);
    }

    /**
     * Returns the hashcode built using the {@link #primaryKey} and the
     * {@link #secondaryKey}
     * @return The calculated value of the hash code
     */
    public int hashCode() {
        if (primaryKey == null || secondaryKey == null) {
            return 0;
        }
        return (primaryKey + secondaryKey).hashCode();
    }

    /**
     * Applies {@code fileRecord} to this instance: creates or updates the
     * entry of the record and removes its name from the scanned files and
     * directories, decrementing {@link #newCount} for each removal.
     * @param fileRecord The file record to apply
     */
    public void applyChange(FileRecord fileRecord) {
        if (entries != null) {
            ClientState clientState = entries.get(fileRecord.getFileName());

            // No entry yet: add one, enabled when the record has a size
            if (clientState == null) {
                clientState = new com.velronia.syncrify.client.ClientState();
                clientState.setRetryCount(2);
                clientState.setEnabled(fileRecord.getSize() >= 0);
                entries.put(fileRecord.getFileName(), clientState);
            }
            // Existing entry: a size of -1 sets the retry count to 1
            else {
                if (clientState != null && fileRecord.getSize() == -1) {
                    clientState.setRetryCount(1);
                }
            }
        }
        if (files.remove(fileRecord.getFileName())) {
            newCount--;
        }
        if (directories.remove(fileRecord.getFileName())) {
            newCount--;
        }
    }

    /**
     * Constructs a snapshot using the two keys relevant for a match
     * @param primaryKey Primary key
     * @param secondaryKey Secondary key
     * @param trackEntries A flag indicating whether or not to track the
     * detailed entries
     */
    public FolderSnapshot(String primaryKey, String secondaryKey, boolean trackEntries) {
        super();
        this.primaryKey = primaryKey;
        this.secondaryKey = secondaryKey;
        if (trackEntries) {
            entries = new Hashtable<String, ClientState>();
        }
    }

    /**
     * Sets the retry count of the given file
     * @param fileName The file name that retry count is set
     * @param retryCount The actual retry count
     */
    public void setEntryState(String fileName, int retryCount) {
        if (entries == null) {
            return;
        }
        ClientState state = null;

        if ((state = entries.get(fileName)) != null) {
            state.setRetryCount(retryCount);
        }
    }

    /**
     * Scans the files under the {@code dir}. For each item, creates an instance of
     * the ClientState with default values and adds it to the list of entries.
     * @param dir The directory to be scanned
     * @param rwPrevention Object whose file name, if set, is skipped by the scan
     * @param initialBackup if {@code true} then it sets the retry count of
     * every new entry to 3
     */
    public void scanDirectory(File dir, RwPrevention rwPrevention, boolean initialBackup) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        int count = files.length;
        for (int i = 0; i < count; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                directories.add(file.getName());
                newCount++;
                if (entries != null) {
                    ClientState state = new ClientState();
                    state.setEnabled(false); // this gets enabled during file record
                                             // application
                    if (initialBackup) {
                        state.setRetryCount(3);
                    }
                    entries.put(file.getName(), state);
                }
            } else if (file.isFile()) {
                if (!(rwPrevention == null || rwPrevention.fileName == null || !rwPrevention.fileName.equals(file.getName()))) {
                    continue;
                }
                if (entries != null) {
                    ClientState state = new ClientState();
                    state.setEnabled(true);
                    if (initialBackup) {
                        state.setRetryCount(3);
                    }
                    entries.put(file.getName(), state);
                }

                newCount++;
                this.files.add(file.getName());
            }
        }
    }
}
