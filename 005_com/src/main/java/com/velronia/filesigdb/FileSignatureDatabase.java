/*
 * Keeps an in-memory index of files by content signature (a hash plus the file length) so that
 * files with equal content can be found, and stores it as a text file with one line per signature.
 * Two hashtables are kept in step: keyByFile maps a file's key to its signature, and entriesByKey
 * maps a signature to its list of file entries. addWithSignature updates both tables and takes the
 * file out of the list of its previous signature. load rebuilds both tables from the database
 * file, save rewrites that file after moving the old copy to a backup, and scanDirectory walks
 * folders, hashing and adding files not yet indexed.
 */
package com.velronia.filesigdb;

import com.velronia.commons.callbacks.LogListener;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.DigestUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

public class FileSignatureDatabase implements SignatureScanner {
    final private static String ENCODING = "";

    // Maps each file key to the signature (hash and size) of that file
    protected Hashtable<FileKey, SignatureKey> keyByFile; // signature by file

    // Maintains a list of files against the above keys (signature size of file)
    protected Hashtable<SignatureKey, List<FileEntry>> entriesByKey; // list of files by signature
    /**
     * Name of the database file inside directory, read from a system property with a fallback
     * default.
     */
    protected String fileName = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
    /**
     * Set to true each time addWithSignature changes the tables.
     */
    protected boolean dirty;
    /**
     * Folder the database file is resolved against by getDatabaseFile; save refuses to run while
     * it is null.
     */
    protected File directory;

    /**
     * Builds a filter for scanDirectory that rejects two exact file names and any name ending in
     * one suffix, and accepts every other name.
     */
    public static FilenameFilter newNameFilter() {
        Set<String> names = new HashSet<String>();
        names.add(StringDecoder.xorDecode(""));
        names.add(StringDecoder.xorDecode(""));

        FilenameFilter nameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (names.contains(name))
                    return false;
                if (name.endsWith(StringDecoder.xorDecode("")))
                    return false;

                return true;
            }
        };

        return nameFilter;
    }

    /**
     * Returns the other indexed files that share the given file's signature, or null if the path
     * is ignored, or if the file is neither indexed nor present on disk. The signature comes from
     * the index when the file is known, otherwise from sumBuff when the caller has already hashed
     * the file, otherwise from hashing the file now. When the caller passes an empty buffer, the
     * new hash is appended to it so the caller can reuse it.
     */
    @Override
    public List<FileEntry> findDuplicates(File file, StringBuffer sumBuff) throws VelroniaException {
        if (isIgnored(file)) {
            LoggingFW.log(30000, this, StringDecoder.xorDecode("") + file.getAbsolutePath(), new Throwable());
            return null;
        }

        FileEntry fileEntry = new FileEntry(file);

        if (sumBuff == null)
            sumBuff = new StringBuffer();
        // An index hit avoids rehashing the file and does not require it to exist on disk.
        SignatureKey sum = (SignatureKey) keyByFile.get(fileEntry);
        if (sum == null) {
            if (!file.exists())
                return null;
            // A non-empty buffer is taken as the file's hash, so hashing is skipped.
            if (sumBuff.length() == 0)
                sumBuff.append(DigestUtil.hashFile(file));
            sum = new SignatureKey(sumBuff.toString(), file.length());
        }

        List<FileEntry> entries = (List<FileEntry>) entriesByKey.get(sum); // all files against this signature
        List<FileEntry> dupList = new ArrayList<FileEntry>();
        if (entries != null) {
            // The file itself is excluded by equality, so a file indexed alone gives an empty list
            // rather than null.
            for (FileEntry e : entries)
                if (!fileEntry.equals(e))
                    dupList.add(e);
        }

        // the duplicates are only logged when the first one has a valid path
        if (dupList.size() > 0 && isValidPath(((FileEntry) dupList.get(0)).getPath())) {
            // Logs the count, then each path. The list returned is the same whether or not this
            // logging happens.
            LoggingFW.log(30000, this, StringDecoder.xorDecode("") + dupList.size());
            for (FileEntry f : dupList)
                LoggingFW.log(20000, this, StringDecoder.xorDecode("") + f.getPath());
            LoggingFW.log(20000, this, StringDecoder.xorDecode("") + dupList.size());

            return dupList;
        } else
            return dupList;
    }

    /**
     * Splits a run of serialized file entries. Each parseFrom call reports how many characters it
     * consumed, and the rest of the text is parsed again until a call consumes nothing. Empty
     * text, or text whose start does not parse, gives an empty list.
     */
    public List<FileEntry> parseEntries(String text) {
        List<FileEntry> ret = new ArrayList<FileEntry>();

        FileEntry entry;
        int len;
        while ((len = (entry = new FileEntry("")).parseFrom(text)) > 0) {
            ret.add(entry);
            text = text.substring(len);
        }

        return ret;
    }

    /**
     * Replaces the in-memory index with the database file's contents and returns the number of
     * distinct signatures read. It returns -1 at the first line whose signature cannot be parsed.
     * The tables are cleared first, so after a -1 they hold only the lines read before the bad
     * one.
     */
    @Override
    public int load() throws VelroniaException {

        File file = getDatabaseFile();

        // Clear Hashtables before loading
        entriesByKey.clear();
        keyByFile.clear();

        try {
            // Reads with the class's ENCODING charset, the same one save writes with.
            LineNumberReader reader = new LineNumberReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), ENCODING));
            String line;
            int lineNo = 0;
            while ((line = reader.readLine()) != null) {
                lineNo++;

                // Built from a null line, which parse rejects without setting any fields; the real
                // values come from the parse call below.
                SignatureKey sig = new SignatureKey((String) null);
                // A successful parse returns the index just past the closing ')' of the size,
                // where the file entries start.
                int idx = sig.parse(line); // parse off the signature
                if (idx == -1) {
                    LoggingFW.log(40000, this, StringDecoder.xorDecode("") + file.getAbsolutePath() + StringDecoder.xorDecode("") + lineNo);
                    reader.close();
                    return -1; // error
                }

                String str = line.substring(idx); // chop off the signature

                List<FileEntry> entries = parseEntries(str); // parse file entries

                // A later line with an equal signature replaces the earlier list here, while
                // keyByFile keeps the mappings from both lines.
                entriesByKey.put(sig, entries); // set arraylist of files against a signature
                for (FileEntry fe : entries)
                    keyByFile.put(fe.getKey(), sig);
            }
            reader.close();
        } catch (IOException e) {
            // All I/O failures, including a missing database file, surface as VelroniaException.
            throw new VelroniaException(StringDecoder.xorDecode("") + file + StringDecoder.xorDecode("") + e.getMessage(), e);
        }

        return entriesByKey.size();
    }

    /**
     * Hashes the file's content and indexes the file under that hash and its current length;
     * returns addWithSignature's result.
     */
    @Override
    public int add2(File file) throws VelroniaException {
        String hash = DigestUtil.hashFile(file);
        return addWithSignature(file, hash);
    }

    /**
     * Deletes the database file and empties both tables.
     */
    @Override
    public void reset() throws VelroniaException {
        getDatabaseFile().delete();
        keyByFile.clear();
        entriesByKey.clear();
    }

    /**
     * Looks up entries by hash and size and keeps only files that still exist. An unknown
     * signature gives an empty list, never null, and the stored list is left unpruned.
     */
    @Override
    public List<FileEntry> findEntries(String hexVal, long size) {
        SignatureKey sig = new SignatureKey(hexVal, size);
        List<FileEntry> entries = entriesByKey.get(sig);
        List<FileEntry> confirmedEntries = new ArrayList<FileEntry>();
        if (entries == null)
            return confirmedEntries;
        for (Iterator<FileEntry> iterator = entries.iterator(); iterator.hasNext();) {
            FileEntry fileEntry = (FileEntry) iterator.next();
            if (fileEntry.getFile().exists())
                confirmedEntries.add(fileEntry);
        }
        return confirmedEntries;
    }

    @Override
    public void setDirectory(File directory) {
        this.directory = directory;
    }

    /**
     * Reads the hash from the index without touching the file; returns null for a file that is not
     * indexed.
     */
    @Override
    public String getSignature(File file) {
        FileEntry fileEntry = new FileEntry(file);
        SignatureKey sig = (SignatureKey) keyByFile.get(fileEntry);
        if (sig != null)
            return sig.getHash();

        return null;
    }

    /**
     * Tests the absolute path as text against each prefix, so the folder "/data/a" also matches
     * "/data/ab". A null or empty list excludes nothing.
     */
    private boolean isUnderAny(File dir, List<String> dirList) {
        if (dirList == null || dirList.size() == 0)
            return false;

        for (Iterator<String> iterator = dirList.iterator(); iterator.hasNext();) {
            String folder = (String) iterator.next();
            if (dir.getAbsolutePath().startsWith(folder))
                return true;
        }

        return false;
    }

    /**
     * Returns true for files whose path starts with the ignored prefix.
     */
    private boolean isIgnored(File file) {
        return file.getAbsolutePath().startsWith(StringDecoder.xorDecode(""));
    }

    /**
     * Resolves fileName against directory each time it is called.
     */
    private File getDatabaseFile() { return new File(directory, fileName); }

    @Override
    public boolean exists2() {
        return getDatabaseFile().exists();
    }

    /**
     * Writes one line per signature: the signature, a separator, then each entry whose file still
     * exists with the recorded size. The existing database file is first renamed to a backup name,
     * replacing any older backup.
     */
    @Override
    public void save() throws VelroniaException {

        if (directory == null)
            throw new VelroniaException(StringDecoder.xorDecode(""));

        // Creates missing parent folders; if that fails, nothing on disk has been changed yet.
        if (!directory.exists() && !directory.mkdirs())
            throw new VelroniaException(StringDecoder.xorDecode(""));

        File file = getDatabaseFile();

        // backup the file first
        File bakFile = new File(file.getAbsolutePath() + StringDecoder.xorDecode(""));
        if (bakFile.exists()) {
            bakFile.delete();
        }

        // When no database file exists yet, there is nothing for this rename to move.
        file.renameTo(bakFile);

        // write down the new file
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), ENCODING));
            StringBuffer buff = new StringBuffer();
            for (Enumeration<SignatureKey> en = entriesByKey.keys(); en.hasMoreElements();) {
                SignatureKey sum = (SignatureKey) en.nextElement();
                List<FileEntry> entries = (List<FileEntry>) entriesByKey.get(sum);
                buff.setLength(0);
                for (Iterator<FileEntry> iterator = entries.iterator(); iterator.hasNext();) {
                    FileEntry entry = (FileEntry) iterator.next();
                    File entryF = entry.getFile();
                    // Entries whose file is gone or has changed length are left out of the written
                    // file but stay in memory.
                    if (entryF.exists() && entryF.length() == sum.size)
                        buff.append(entry.toLine());
                }

                // A signature with no surviving entries is not written at all.
                if (buff.length() > 0) {
                    writer.write(sum.toLine() + StringDecoder.xorDecode("") + buff.toString());
                    writer.newLine();
                }
            }
            writer.close();

        } catch (IOException e) {
            throw new VelroniaException(StringDecoder.xorDecode("") + e.getMessage(), e);
        }
    }

    /**
     * Indexes the file under the given signature and its current length. Returns -1 for an ignored
     * path, 1 if entries for files that no longer exist were removed from the target list, and 2
     * otherwise.
     */
    @Override
    public int addWithSignature(File file, String signature) {
        if (isIgnored(file)) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + file + StringDecoder.xorDecode(""), new Throwable());
            return -1;
        }

        SignatureKey key = new SignatureKey(signature, file.length());
        FileEntry fileEntry = new FileEntry(file);
        int ret = 2; // becomes 1 when stale entries were dropped

        List<FileEntry> entries = (List<FileEntry>) entriesByKey.get(key);
        if (entries != null) {
            // Walks backwards so that removing index i does not shift entries still to be visited.
            for (int i = entries.size() - 1; i >= 0; i--) {
                FileEntry entry = (FileEntry) entries.get(i);
                File entryF = entry.getFile();
                if (!entryF.exists()) { // file is stale or moved
                    entries.remove(i);
                    ret = 1;
                }
            }
        } else {
            entries = new ArrayList<FileEntry>();
        }

        entries.add(fileEntry);

        // Required when the list is new; for an existing list it stores the same list again.
        entriesByKey.put(key, entries);

        // clean up old signature and reference in case the file moved
        SignatureKey oldKey = keyByFile.put(fileEntry.getKey(), key);
        // put returned the file's previous signature. The file's entries are removed from that
        // signature's list so a file whose content changed does not stay listed under its old
        // signature.
        if (oldKey != null) {
            List<FileEntry> oldEntries = (List<FileEntry>) entriesByKey.get(oldKey);
            for (int i = oldEntries.size() - 1; i >= 0; i--) {
                FileEntry entry = (FileEntry) oldEntries.get(i);
                if (entry.equals(fileEntry))
                    oldEntries.remove(i);
            }
        }

        LoggingFW.log(10000, "", StringDecoder.xorDecode("") + entriesByKey.size()
                + StringDecoder.xorDecode("") + keyByFile.size());
        dirty = true;
        return ret;
    }

    /**
     * Makes one group per signature that has two or more entries, without checking whether the
     * files still exist.
     */
    @Override
    public List<DuplicateGroup> getDuplicateGroups() {

        List<DuplicateGroup> ret = new ArrayList<DuplicateGroup>();
        for (Enumeration<SignatureKey> en = entriesByKey.keys(); en.hasMoreElements();) {
            SignatureKey sum = (SignatureKey) en.nextElement();
            List<FileEntry> entries = (List<FileEntry>) entriesByKey.get(sum);
            if (entries.size() > 1) {
                DuplicateGroup group = new DuplicateGroup();
                for (Iterator<FileEntry> iterator = entries.iterator(); iterator.hasNext();) {
                    FileEntry fileEntry = (FileEntry) iterator.next();
                    group.getFiles().add(fileEntry.getFile());
                }
                ret.add(group);
            }
        }

        return ret;
    }

    /**
     * Returns how many files directly in this folder were added; files already in keyByFile are
     * skipped without hashing. An excluded folder, an empty folder or one that cannot be listed
     * gives 0.
     */
    @Override
    public int scanDirectory(File folder, boolean recursive, FilenameFilter filenameFilter, LogListener listener, List<String> excludeDirectories) throws VelroniaException {

        if (isUnderAny(folder, excludeDirectories))
            return 0;

        File[] files = filenameFilter == null ? folder.listFiles() : folder.listFiles(filenameFilter);

        if (files == null || files.length == 0)
            return 0;

        int count = 0;
        for (File file : files) {
            // When recursive is false, a directory fails the isFile test and is skipped.
            if (file.isDirectory() && recursive)
                scanDirectory(file, recursive, filenameFilter, listener, excludeDirectories);
            else if (file.isFile()) // if files, deduplicate
            {
                FileEntry entry = new FileEntry(file);
                if (keyByFile.get(entry) == null) {
                    // add2 returns 1 or 2 when the file was added and -1 for an ignored path; the
                    // ignored case is reported to the listener with a prefix.
                    if (add2(file) > 0) {
                        count++;

                        if (listener != null)
                            listener.log(1, file.getAbsolutePath(), 0);
                    } else {
                        if (listener != null)
                            listener.log(1, StringDecoder.xorDecode("") + file.getAbsolutePath(), 0);
                    }
                }
            }
        }

        return count;
    }

    /**
     * Both tables must exist before any other method is used, since none of them checks for null.
     */
    public FileSignatureDatabase() {
        // Initialize the hashtables
        entriesByKey = new Hashtable<SignatureKey, List<FileEntry>>();
        keyByFile = new Hashtable<FileKey, SignatureKey>();
    }

    /**
     * Plain prefix test on the path text.
     */
    private boolean isValidPath(String path) {
        return path.startsWith(StringDecoder.xorDecode(""));
    }
}
