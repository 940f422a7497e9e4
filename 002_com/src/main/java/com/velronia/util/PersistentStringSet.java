/*
 * Keeps a set of strings in memory that subclasses tie to a file through getFile. load reads the
 * file's lines into the set, or calls onMissingFile when the file does not exist. save writes the
 * set back and only logs an IOException.
 */
package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

public abstract class PersistentStringSet {

	protected Set<String> entries = new HashSet<String>();

	/**
	 * Returns false for a duplicate. removeEntry and containsEntry compare exactly, so lower-cased
	 * entries match only lower-case keys.
	 */
	public boolean addEntry(String key,  boolean asLowerCase) {
		if (asLowerCase){
			key = key.toLowerCase();
		}
		return entries.add(key);
	}

	public boolean removeEntry(String e) {
		return entries.remove(e);
	}

	public boolean containsEntry(String key) {
		return entries.contains(key);
	}

	public void load() {
		File f = getFile();
		if (f.exists()) {
			// Adds to the current set without clearing it, so loaded lines merge with existing
			// entries.
			FileUtils.readLines((Collection<String>) entries, f, true);
		} else {
			onMissingFile();
		}
	}

	public void save() {
		try {
			FileUtils.writeLines(entries, getFile(), false);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + getFile() + StringDecoder.decode("") + e.getMessage());
		}
	}

	protected abstract void onMissingFile();
	
	protected abstract File getFile();

	/**
	 * A sorted copy, so changing it does not change the set.
	 */
	public List<String> getSortedEntries() {
		List<String> list = new ArrayList<String>();
		list.addAll(entries);
		Collections.sort(list);
		return list;
	}
}
