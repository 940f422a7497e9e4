/*
 * Holds strings read from a file named by the subclass and reloads them when the file changes. The
 * constructor stores the flags and calls load. load may first create the file from getContent and
 * getFooter, then reads its lines into a HashSet when unique or an ArrayList otherwise.
 * reloadIfChanged compares the file's modification time with lastLoadTime.
 */
package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import unnamed.StringDecoder;

public abstract class FileBackedStringList {
	protected Collection<String> entries;
	protected long lastLoadTime = 0;
	protected boolean unique;
	protected boolean caseSensitive;
	protected boolean createIfMissing;

	
	/**
	 * Each getContent line gets a decoded prefix, followed by a blank line and the footer. Empty
	 * content yields just a newline, the footer and a newline.
	 */
	protected void writeFile(File file) {
		try {
			String cnt = getContent();
			LineNumberReader reader = new LineNumberReader(new StringReader(cnt));
			StringBuffer buff = new StringBuffer();
			String line = null;
			while((line = reader.readLine()) != null) {
				buff.append(StringDecoder.decode("")).append(line).append(FileUtils.NEWLINE);
			}
			buff.append(FileUtils.NEWLINE);
			buff.append(getFooter()).append(FileUtils.NEWLINE);
			cnt = buff.toString();
			FileUtils.writeString(file, cnt);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
		}
	}

	// Load the file if it has been updated
	protected boolean reloadIfChanged() {
		File file = getFile();
		// A missing file is not treated as unchanged; it falls through to load, which may create
		// it.
		if (file.exists() && file.lastModified() <= lastLoadTime) {
			return false;
		}

		load();
		return true;
	}
	
	protected String getFooter() {
		return "";
	}
	
	protected abstract File getFile();

	
	protected void load() {
		File file = getFile();
		// Writing the default file first lets the read below load that new file in the same call.
		if (!file.exists() && createIfMissing) {
			writeFile(file);
		}

		if (!file.exists()) {
			// Without a file, entries already loaded are kept. On the first call, entries start
			// empty and lastLoadTime stays 0.
			if (entries == null) {
				entries = new ArrayList<String>();
				lastLoadTime = 0;
			}
			// Nothing to read; keep the entries already loaded
			return;
		}

		Collection<String> lst = null;

		// Create a collection to hold the list of entries
		if (unique) {
			lst = new HashSet<String>();
		} else {
			lst = new ArrayList<String>();
		}

		// The third argument is true when matching ignores case; contains then looks up the
		// lowercased query.
		FileUtils.readLines(lst, file, !caseSensitive);

		entries = lst;
		// Taken after reading, so a later edit that gives the file a newer modification time
		// triggers the next reload.
		lastLoadTime = System.currentTimeMillis();
	}



	/**
	 * Default file content, written as a header when the file is created
	 */
	protected String getContent() {
		return StringDecoder.decode("");
	}

	
	public FileBackedStringList(boolean unique, boolean caseSensitive, boolean createIfMissing) {
		super();

		this.unique = unique;
		this.caseSensitive = caseSensitive;
		this.createIfMissing = createIfMissing;
		load();
	}
	

	public boolean contains(String str) {
		if (entries == null){
			return false;
		}

		if (caseSensitive) {
			return entries.contains(str);
		}
		return entries.contains(str.toLowerCase());
	}

	
	/**
	 * Returns a fresh copy, so callers may change it freely. Unsorted results from a HashSet come
	 * in no fixed order.
	 */
	public List<String> getEntries(boolean sorted) {
		List<String> lst = new ArrayList<String>();
		if (entries != null) {
			lst.addAll(entries);
		}
		if (sorted)
			Collections.sort(lst);
		return lst;
	}
}
