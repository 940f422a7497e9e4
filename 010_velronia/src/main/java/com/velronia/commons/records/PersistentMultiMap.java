/*
 * Maps string keys to sets of string values and keeps them in a text file: one key per line
 * followed by its values, all split by a separator the subclass chooses. The constructor loads the
 * file at once, so getFile and getSeparator run before any subclass field is set and must not
 * depend on them. add2 changes the map and marks it dirty; save rewrites the whole file only when
 * dirty.
 */
package com.velronia.commons.records;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public abstract class PersistentMultiMap {
    protected Hashtable<String, Set<String>> entries = new Hashtable<>();
    protected boolean dirty = false;
    /**
     * Holds lines from the file that had fewer than two fields, each followed by a line separator.
     */
    protected StringBuffer unparsed = new StringBuffer();

    protected abstract File getFile();
    protected abstract String getSeparator();

    protected boolean isCaseInsensitive() {
        return false;
    }

    public PersistentMultiMap() {
        load();
    }

    /**
     * Returns the stored set itself, or null when the key was never loaded or added.
     */
    public Set<String> getValues(String key) {
        return entries.get(key);
    }

    public void add2(String key, String value) throws InvalidInputException {
        if (value==null || key==null) {
            throw new InvalidInputException(StringDecoder.decode(""));
        }
        validate(key, value);

        // Only the value is lowercased; the key keeps its case.
        if (isCaseInsensitive()) {
            value = value.toLowerCase();
        }
        // A value already in the key's set is absorbed by the HashSet, yet dirty is still set.
        if (entries.containsKey(key)) {
            entries.get(key).add(value);
        } else {
            Set<String> items = new HashSet<>();
            items.add(value);
            entries.put(key, items);
        }

        dirty = true;
    }

    protected void validate(String key, String value) throws InvalidInputException {
    }

    public void load() {
        File f = getFile();
        if (!f.exists()) {
            return;
        }

        try {
            FileInputStream is = new FileInputStream(getFile());
            Reader ir = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            LineNumberReader reader = new LineNumberReader(ir);
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines with that decoded prefix are skipped entirely.
                if (line.startsWith(StringDecoder.decode(""))) {
                } else {
                    CommandLine cl = new CommandLine(line, getSeparator(), true);
                    int size = cl.size();
                    if (size < 2) {
                        unparsed.append(line).append(FileUtil.LINE_SEPARATOR);
                    } else {                        
                        String key = cl.get(0);
                        Set<String> items = new HashSet<>(5);
                        // Index 0 is the key, so values start at 1; blank fields are dropped, e.g.
                        // a line parsed into key, a, blank, b gives {a, b}.
                        for (int i=1; i<size; i++) {
                            String item = cl.get(i);
                            if (item.trim().length() > 0) {
                                items.add(item);
                            }
                        }
                        // A later line with the same key replaces the earlier set. load never
                        // clears entries, so calling it again overlays the file onto the current
                        // map.
                        entries.put(key, items);
                    }
                }
            }
            reader.close();
            ir.close();

        } catch (IOException ioe) {
            // Read failures are only logged; whatever lines were read before the error stay
            // loaded.
            LoggingFW.log(40000, this, StringDecoder.decode("") + f
                    + StringDecoder.decode("") + ioe.getMessage());
        }
    }

    /**
     * Saves the entries to disk if they have changed.
     */
    public synchronized void save() {
        if (!dirty) {
            return;
        }

        File f = getFile();

        try {
            // false opens for overwrite, so the file holds only the current entries, in Hashtable
            // enumeration order rather than the order they were loaded.
            FileOutputStream fos = new FileOutputStream(f, false);
            OutputStream os = new BufferedOutputStream(fos);
            Enumeration<String> e = entries.keys();

            while (e.hasMoreElements()) {
                String key = e.nextElement();
                Set<String> values = entries.get(key);
                StringBuffer line = new StringBuffer();
                line.append(key).append(getSeparator());
                line.append(FileUtil.joinSet(values, getSeparator()));
                line.append(FileUtil.LINE_SEPARATOR);
                os.write(line.toString().getBytes(StandardCharsets.UTF_8));
            }
            
            os.close();
            fos.close();
            // Cleared only after a full write; on an IOException dirty stays true so the next save
            // tries again.
            dirty = false;
            
        } catch (IOException ioe) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + f
                    + StringDecoder.decode("") + f);
        }
    }

    public int keyCount() {
        return entries.size();
    }
}
