/*
 * Keeps a single in-memory set of suffix entries, filled on first use from a list file under the
 * configuration path, or from built-in defaults when that file does not exist. Callers change the
 * set through the validated methods and check addresses with isBlocked. Changes last only until
 * save writes them back. Failures are reported through lastError rather than by exceptions.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.config.AppConfig;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlockList {
	/**
	 * addEntry trims and lowercases before inserting, while removeEntry and containsEntry compare
	 * the argument exactly as given.
	 */
	private Set<String> entries = new HashSet<String>();
	/**
	 * Set by most failing paths of addEntry and save and never cleared on success. A duplicate
	 * rejected by entries.add returns false without touching it.
	 */
	private String lastError;
	private static BlockList instance = null;
	
	public boolean removeEntry(String str) {
		return entries.remove(str);
	}
	
	public boolean containsEntry(String str) {
		return entries.contains(str);
	}
	
	private File getListFile() {
		return new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
	}
	
	private void load() {
		File file = getListFile();
		if (!file.exists()) {
			addDefaults();
			return;
		}
		// Cool. Fill it
		TGlob.fillSetWithFileEntries(entries, file);
	}
	
	/**
	 * Returns a sorted copy, so callers can iterate or change it without affecting the set.
	 */
	public List<String> getEntries() {
		List<String>tmp;
		tmp = new ArrayList<String>();
		tmp.addAll(entries);
		Collections.sort(tmp);
		return tmp;
	}
	
	/**
	 * Created lazily on the first call; the constructor loads the list at that moment.
	 */
	public static BlockList getInstance() {
		if (instance == null)
			instance = new BlockList();
		return instance;
	}
	
	public boolean addEntry(String str) {
		if (str == null || str.trim().isEmpty()) {
			lastError = "";
			return false;
		}
		
		str = str.trim().toLowerCase();
		
		if (!str.startsWith("")) {
			lastError = "";
			return false;
		}
		// The entry must hold exactly one dot, so a value like "example.co.uk" (three dots) is
		// rejected with a message built around it.
		if (TGlob.getCharCount(str, '.') != 1) {
			lastError = StringDecoder.decode("") + str + StringDecoder.decode("");
			return false;
		}
		return entries.add(str);
	}
	public String getLastError() {
		return lastError;
	}
	public boolean save() {
		try {
			TGlob.setToFile(entries, getListFile(), true);
			return true;
		}
		catch (IOException ioe) {
			lastError = StringDecoder.decode("") + ioe.getMessage();
			return false;
		}
	}
	private BlockList() {
		load();
	}
	
	public boolean isBlocked(String ipAddress) {
		if (ipAddress == null || ipAddress.isEmpty())
			return false;
		
		// Takes the text from the last dot, dot included, and lowercases it: "Mail.Example.COM"
		// gives ".com", which must match a stored entry. A value with no dot, or whose only dot is
		// at index 0, is never blocked.
		int i = ipAddress.lastIndexOf('.');
		if (i > 0) {
			ipAddress = ipAddress.substring(i).toLowerCase();
			return containsEntry(ipAddress);
		}
		return false;
	}
	
	// Default entries, used when no list file exists yet
	private void addDefaults() {
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
	}
}
