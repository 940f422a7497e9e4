/*
 * Keeps a map from names to sets of values, read from text lines of the form "name","value" taken
 * from a data file or a string. Unless case sensitivity is on, names and values are lowercased on
 * load and in search, and pairs the validator rejects are dropped. save writes every pair back as
 * one line, first renaming the data file to a .nvbak backup and deleting that backup only after
 * the write finishes. Every file load first calls restoreFromBackupIfNecessary, so a missing or
 * shorter data file is replaced by the backup. reload swaps in a freshly read map.
 */
package com.velronia.commons.service;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.fileio.FileIOFactory;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NameValuesService {
    private static final String NVBAKUP_EXTENSION = ".nvbak";
    private static final String LOG_STR = "NameValuesService";

    private File dataFile;

    private boolean nameIsCaseSensitive;

    private boolean valuesAreCaseSensitive;

    private String lastError;

    private NameValuesValidator validator;

    /**
     * Hashtable rejects null keys, so getValues, getValuesForOneName or removeAllEntries with a
     * null name throw NullPointerException.
     */
    private Map<String, Set<String>> data = new Hashtable<String, Set<String>>();

    public NameValuesService(File dataFile) throws InvalidInputException {
        // Case-insensitive names and values, and a validator that accepts every pair.
        this(dataFile, new DummyNameValuesValidator(), false, false);
    }

    public NameValuesService(File dataFile, NameValuesValidator validator, boolean nameIsCaseSensitive, boolean valuesAreCaseSensitive) throws InvalidInputException {
        if (dataFile == null) {
            throw new InvalidInputException("Data file cannot be null when using NameValueService.");
        }
        this.dataFile = dataFile;
        this.nameIsCaseSensitive = nameIsCaseSensitive;
        this.valuesAreCaseSensitive = valuesAreCaseSensitive;
        this.validator = validator;
        // A missing file leaves the map empty, and a read error is kept in lastError rather than
        // thrown.
        inflate(data);
    }

    /**
     * dataFile stays null here, so save and reload do nothing; a null validator skips validation.
     */
    public NameValuesService(String rawData, NameValuesValidator validator, boolean nameIsCaseSensitive, boolean valuesAreCaseSensitive) throws IOException {
        this.nameIsCaseSensitive = nameIsCaseSensitive;
        this.valuesAreCaseSensitive = valuesAreCaseSensitive;
        this.validator = validator;
        inflate(data, new StringReader(rawData));

    }

    /**
     * Stores the pair exactly as given, with no lowercasing or validation, so without case
     * sensitivity search finds it only if it was passed in lowercase.
     */
    public Set<String> add(String aName, String aValue) {
        return add(aName, aValue, data);
    }

    /**
     * Returns the live set held in target; a value already present is logged at level 10000 and
     * not added again.
     */
    private Set<String> add(String aName, String aValue, Map<String, Set<String>> target) {
        Set<String> existingValues = target.get(aName);
        if (existingValues == null) {
            existingValues = new HashSet<String>();
            existingValues.add(aValue);
            target.put(aName, existingValues);
        } else {
            if (existingValues.contains(aValue)) {
                LoggingFW.log(10000, LOG_STR, aValue + " already exists - skipping.");
            } else {
                existingValues.add(aValue);
            }
        }
        return existingValues;
    }

    private void createBackup(File actualFile) {
        if (!isBackupEnabled()) {
            return;
        }
        // First, delete the previous backup file
        removeBackupFile(actualFile);
        // The old backup is removed first so the rename target is free; afterwards the data file
        // is gone until save recreates it, and the backup is the only copy.
        File previousBackup = getBackupFile(actualFile);
        // Now, move the actual to backup
        if (FileIOFactory.createFileIO().renameFile(actualFile, previousBackup) == false) {
            LoggingFW.log(40000, this, "Unable to rename " + actualFile + " to " + previousBackup);
        }
    }

    /**
     * Package-private so the test can reach it; data/list.csv maps to data/list.csv.nvbak.
     */
    File getBackupFile(File actualFile) {
        return new File(actualFile.getParentFile(), actualFile.getName() + NVBAKUP_EXTENSION);
    }

    public String getLastError() {
        return lastError;
    }

    public int getNamesCount() {
        return data.size();
    }

    public Set<String> getValues(String oneName) {
        // The returned set is the stored one, so changes to it alter the service; an unknown name
        // gets a new empty set that is not stored.
        Set<String> answer = data.get(oneName);
        if (answer == null) {
            return new HashSet<String>();
        }
        return answer;
    }

    /**
     * Unlike getValues, this returns a sorted copy.
     */
    public List<String> getValuesForOneName(String oneName) {
        List<String> answer = new ArrayList<String>();
        Set<String> values = data.get(oneName);
        if (values != null && values.size() > 0) {
            answer.addAll(values);
            Collections.sort(answer);
        }
        return answer;
    }

    /**
     * Returns false only when no data file exists after the restore attempt; an IOException still
     * yields true, with the message in lastError.
     */
    private boolean inflate(Map<String, Set<String>> target) {
        restoreFromBackupIfNecessary(dataFile);
        if (!dataFile.exists()) {
            return false;
        }
        try {
            Reader fReader = new FileReader(dataFile);
            inflate(target, fReader);
            fReader.close();
        } catch (IOException e) {
            lastError = e.getMessage();
        }
        return true;
    }

    private void inflate(Map<String, Set<String>> target, Reader fReader) throws IOException {
        LineNumberReader reader = new LineNumberReader(fReader);
        // Counts every line read, blank ones included, so logged numbers match the 1-based line in
        // the source.
        int currentLine = 0;
        String oneLine;
        while (true) {
            oneLine = reader.readLine();
            if (oneLine == null) {
                break;
            }
            currentLine++;
            if (oneLine.isEmpty()) {
                continue;
            }
            TokenHolder tokens = new TokenHolder(oneLine, ",", '"', false);
            // Lines with fewer than two tokens are logged at 30000 and skipped; tokens after the
            // second are ignored.
            if (tokens.getTokenCount() < 2) {
                LoggingFW.log(30000, LOG_STR, "Line number " + currentLine + " does not have two tokens");
                continue;
            }
            // Folding happens before validation, so the validator and the map both see the
            // lowercased text.
            String aName = nameIsCaseSensitive ? tokens.getTokenAt(0) : tokens.getTokenAt(0).toLowerCase();
            String aValue = valuesAreCaseSensitive ? tokens.getTokenAt(1) : tokens.getTokenAt(1).toLowerCase();
            if (validator != null) {
                String validationError = validator.isValid(aName, aValue);
                if (validationError != null) {
                    LoggingFW.log(40000, LOG_STR, validationError);
                    continue;
                }
            }
            add(aName, aValue, target);
        }
    }

    private boolean isBackupEnabled() {
        // Defaults to "true"; any other value, compared ignoring case, turns backups off.
        return System.getProperty("backup.datafile.for.nameValueService", "true").equalsIgnoreCase("true");
    }

    public boolean isNameIsCaseSensitive() {
        return nameIsCaseSensitive;
    }

    public boolean isValuesAreCaseSensitive() {
        return valuesAreCaseSensitive;
    }

    /**
     * Copies the other service's values into this map without case folding; new names get their
     * own set, so later changes to the other service are not shared. In the test, {one:[a,b]}
     * merged with {one:[a,c], two:[a,b]} gives one {a,b,c} and two {a,b}.
     */
    public void mergeFrom(NameValuesService another) {
        Set<String> oneOtherValues;
        Iterator<String> otherNames = another.data.keySet().iterator();
        while (otherNames.hasNext()) {
            String oneOtherName = otherNames.next();
            oneOtherValues = another.data.get(oneOtherName);
            if (data.containsKey(oneOtherName)) { // This name already exists - add values to it
                data.get(oneOtherName).addAll(oneOtherValues);
            } else {
                Set<String> newSet = new HashSet<String>();
                newSet.addAll(oneOtherValues);
                data.put(oneOtherName, newSet);
            }
        }
    }

    public void reload() {
        if (dataFile == null) {
            return;
        }
        // Reads into a separate map and swaps it in only afterwards; if the file is gone the
        // service ends up empty.
        Map<String, Set<String>> tempData = new Hashtable<String, Set<String>>();
        inflate(tempData);
        data = tempData;
    }

    public int removeAllEntries(String givenName) {
        Set<String> removedEntries = data.remove(givenName);
        if (removedEntries == null) {
            return 0;
        }
        return removedEntries.size();
    }

    private boolean removeBackupFile(File dataFile) {
        File backupFile = getBackupFile(dataFile);
        if (!backupFile.exists()) {
            return true;
        }
        if (backupFile.delete() == false) {
            LoggingFW.log(40000, this, "Unable to delete " + backupFile + ", while saving NVService data file.");
            return false;
        }
        return true;
    }

    /**
     * If a backup exists and the data file is missing, the backup is renamed into place. If the
     * data file is smaller than the backup, say 0 bytes against 512, it is taken as an unfinished
     * save: the data file is deleted and the backup renamed over it. An equal or larger data file
     * is read as it is, and the backup is deleted by the next completed save.
     */
    private void restoreFromBackupIfNecessary(File dataFile) {
        File backupFile = getBackupFile(dataFile);
        if (!backupFile.exists()) {
            return;
        }
        if (!dataFile.exists()) {
            LoggingFW.log(30000, this, "A backup copy of " + dataFile + " was found. Will read from backup.");
            if (FileIOFactory.createFileIO().renameFile(backupFile, dataFile)) {
                return;
            }
            LoggingFW.log(40000, this, "Unable to rename " + backupFile + " to " + dataFile);
        }
        if (dataFile.length() < backupFile.length()) {
            LoggingFW.log(30000, this, "A backup copy of " + dataFile + " was found with a larger size. Will read from backup.");
            if (dataFile.delete() == false) {
                LoggingFW.log(40000, this, "Unable to delete " + dataFile + ", while trying to rename backup to original. Will skip restoring from backup. ");
                return;
            }
            if (FileIOFactory.createFileIO().renameFile(backupFile, dataFile)) {
                return;
            }
            LoggingFW.log(40000, this, "Unable to rename " + backupFile + " to " + dataFile);
        }
    }

    public void save() {
        if (dataFile == null) {
            return;
        }
        // Lines end in CRLF, and each pair is written as "name","value" in the platform default
        // charset.
        String NL = "\r\n";
        try {
            // Debug limit, default 0 meaning none. userCount is checked after a name's values are
            // written, so a limit of 20 writes 21 names and then stops, leaving the backup in
            // place.
            int maxusersToSave = Integer.parseInt(System.getProperty("debug.max.users.to.save.for.NVS", "0"));
            boolean abortPrematurely = false;

            createBackup(dataFile);
            FileOutputStream output = new FileOutputStream(dataFile);
            String oneLine;
            Iterator<String> values;
            Iterator<String> keys = data.keySet().iterator();
            String oneName;
            Set<String> valueSet;
            int userCount = 0;
            while (keys.hasNext()) {
                oneName = keys.next();
                userCount++;
                valueSet = data.get(oneName);
                if (valueSet != null) {
                    values = valueSet.iterator();
                    while (values.hasNext()) {
                        String oneValue = values.next();
                        oneLine = "\"" + oneName + "\",\"" + oneValue + "\"" + NL;
                        output.write(oneLine.getBytes());
                    }
                }
                if (maxusersToSave > 0 && userCount > maxusersToSave) {
                    abortPrematurely = true;
                    break;
                }
            }
            output.close();
            if (abortPrematurely) {
                LoggingFW.log(30000, this, "Prematurely aborted save operation...");
                return;
            }
            // Reached only after a full write, so an aborted or failed save keeps the backup for
            // the next load to restore.
            removeBackupFile(dataFile);
        } catch (IOException e) {
            LoggingFW.log(40000, this, "Unable to save to " + dataFile);
        }
    }

    /**
     * Applies the same case folding as loading before looking the pair up.
     */
    public boolean search(String name, String value) {
        if (!nameIsCaseSensitive) {
            name = name.toLowerCase();
        }
        if (!valuesAreCaseSensitive) {
            value = value.toLowerCase();
        }
        Set<String> values = data.get(name);
        if (values == null) {
            return false;
        }
        return values.contains(value);
    }
}
